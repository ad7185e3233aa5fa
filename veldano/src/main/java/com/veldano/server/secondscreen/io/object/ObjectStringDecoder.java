package com.veldano.server.secondscreen.io.object;

// Stands in for a string decoder whose texts were removed.
class ObjectStringDecoder {

	static final String decode(Object s) {
		return (String) s;
	}

}
