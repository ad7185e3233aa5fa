package com.veldano.server.stream.rtp.handlers;

// Stands in for a string decoder whose texts were removed.
final class KeyPartsLookup {
	static final String R(Object s) {
		return (String) s;
	}
}
