package com.veldano.server.stream.rtsp;

// Stands in for a string decoder whose texts were removed.
class RTSPSideStreamStrings {
	static final String decrypt(Object s) {
		return (String) s;
	}
	static final String decryptString(Object s) {
		return (String) s;
	}
}
