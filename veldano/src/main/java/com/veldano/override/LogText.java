package com.veldano.override;

// Stands in for a string decoder whose texts were removed.
final class LogText {
	static final String decode(Object s) {
		return (String) s;
	}
}
