package com.veldano.server.stream.rtsp.handlers;

// Stands in for a string decoder whose texts were removed.
class MobileLiveWrapper$PlayHandler {
	static final String decrypt(Object s) {
		return (String) s;
	}

	static final String decode(Object s) {
		return decrypt(s);
	}

	static final String H(Object s) {
		return decrypt(s);
	}
}
