package com.veldano.server.stream.parser;

// Stands in for a string decoder whose texts were removed.
final class StringDecoder {
	static final String decode(Object s) {
		return (String) s;
	}
}
