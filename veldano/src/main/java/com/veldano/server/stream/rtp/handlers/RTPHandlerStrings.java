package com.veldano.server.stream.rtp.handlers;

// Stands in for a string decoder whose texts were removed.
final class RTPHandlerStrings {
	static final String decrypt(Object s) {
		return (String) s;
	}
}
