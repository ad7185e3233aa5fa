package com.veldano.server.stream.rtsp.response;

// Stands in for a string decoder whose texts were removed.
class RTSPStringDecryptor {
	static final String decryptString(Object s) {
		return (String) s;
	}
}
