package com.veldano.server.stream.dump;

// Stands in for a string decoder whose texts were removed.
final class GroupOfPicturesStrings {
	static final String message(Object s) {
		return (String) s;
	}
}
