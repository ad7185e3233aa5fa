package com.veldano.server.stream.rtsp;

// Stands in for a string decoder whose texts were removed.
class RTSPAnnouncementStrings {
	static final String decrypt(Object s) {
		return (String) s;
	}
}
