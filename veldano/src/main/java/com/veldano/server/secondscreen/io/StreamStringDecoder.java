package com.veldano.server.secondscreen.io;

// Stands in for a string decoder whose texts were removed.
class StreamStringDecoder {

	static final String decode(Object s) {
		return (String) s;
	}

}
