package com.veldano.server.secondscreen.net;

// Stands in for a string decoder whose texts were removed.
class MultiScreenHandlerStrings {

	static final String decodeString(Object s) {
		return (String) s;
	}

}
