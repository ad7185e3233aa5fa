package com.veldano.server.so;

// Stands in for a string decoder whose texts were removed.
class SharedObjectStrings {
	static final String text(Object s) {
		return (String) s;
	}
}
