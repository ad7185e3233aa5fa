package com.veldano.server.secondscreen.net;

// Stands in for a string decoder whose texts were removed.
class TextCodec {

	static class LogMessages {

		static final String decodeString(Object s) {
			return (String) s;
		}

	}

}
