package com.veldano.server.stream.rtsp;

// Stands in for a string decoder whose texts were removed.
class RTSPFeatureStringDecoder {
	static final String decrypt(Object s) {
		return (String) s;
	}
	static final String decode(Object s) {
		return (String) s;
	}
}
