package com.veldano.server.secondscreen.net;

// Stands in for a string decoder whose texts were removed.
class NetStrings {

	static final String decode(Object s) {
		return (String) s;
	}

	static final String get(Object s) {
		return (String) s;
	}

}
