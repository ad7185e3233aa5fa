package com.veldano.server.stream.rtsp;

// Stands in for a string decoder whose texts were removed.
class RTSPFeatures$d {
	static final String e(Object s) {
		return (String) s;
	}
}
