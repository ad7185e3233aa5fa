package com.veldano.io.id3;

// Stands in for a string decoder whose texts were removed.
final class ID3CreatorStrings {
	static final String text(Object s) {
		return (String) s;
	}
}
