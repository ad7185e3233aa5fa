package com.veldano.server.session;

// Stands in for a string decoder whose texts were removed.
class StringDecoder {
	static final String decode(Object s) {
		return (String) s;
	}
}
