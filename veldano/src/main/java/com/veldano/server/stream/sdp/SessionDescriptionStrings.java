package com.veldano.server.stream.sdp;

// Stands in for a string decoder whose texts were removed.
final class SessionDescriptionStrings {
	static final String decrypt(Object s) {
		return (String) s;
	}
}
