package com.veldano.media.storage.servlet;

// Stands in for a string decoder whose texts were removed.
final class jc {
	static final String I(Object s) {
		return (String) s;
	}
}
