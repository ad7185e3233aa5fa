package com.veldano.server.secondscreen.net;

// Stands in for a string decoder whose texts were removed.
class StringDecoder {

	static final String decode(Object s) {
		return (String) s;
	}

}
