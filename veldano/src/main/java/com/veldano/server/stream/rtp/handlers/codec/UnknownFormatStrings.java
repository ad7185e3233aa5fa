package com.veldano.server.stream.rtp.handlers.codec;

// Stands in for a string decoder whose texts were removed.
final class UnknownFormatStrings {
	static final String decrypt(Object s) {
		return (String) s;
	}
}
