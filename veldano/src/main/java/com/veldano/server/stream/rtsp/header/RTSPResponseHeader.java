package com.veldano.server.stream.rtsp.header;

/**
 * RTSP response header fields.
 * Each constant carries its header name; toString() returns it.
 */
public enum RTSPResponseHeader {
	UNSUPPORTED(RTSPHeaderStrings.decrypt("")),
	PUBLIC(RTSPHeaderStrings.decrypt("")),
	RANGE(RTSPHeaderStrings.decrypt("")),
	SESSION(RTSPHeaderStrings.decrypt("")),
	RTP_INFO(RTSPHeaderStrings.decrypt("")),
	TRANSPORT(RTSPHeaderStrings.decrypt(""));

	private final String name;

	private RTSPResponseHeader(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
