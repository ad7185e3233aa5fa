package com.veldano.server.stream.rtsp.header;

/**
 * RTSP entity header fields.
 * Each constant carries its header name; toString() returns it.
 */
public enum RTSPEntityHeader {
	CONTENT_BASE(RTSPHeaderStrings.decrypt("")),
	CONTENT_TYPE(RTSPHeaderStrings.decrypt("")),
	CONTENT_LENGTH(RTSPHeaderStrings.decrypt(""));

	private final String name;

	private RTSPEntityHeader(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
