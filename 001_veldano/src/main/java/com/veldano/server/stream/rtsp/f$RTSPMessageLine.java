package com.veldano.server.stream.rtsp;

// Stands in for a string decoder whose texts were removed.
class f$RTSPMessageLine {
	static final String B(Object s) {
		return (String) s;
	}
}
