package com.veldano.server.stream.rtsp.handlers;

// Stands in for a key-part lookup (a string decoder) whose texts were removed.
class KeyPartsLookup {
	static final String lookup(Object s) {
		return (String) s;
	}
}
