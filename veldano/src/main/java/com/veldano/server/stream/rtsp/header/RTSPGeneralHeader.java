package com.veldano.server.stream.rtsp.header;

/**
 * RTSP general header fields.
 * Each constant carries its header name; toString() returns it.
 */
public enum RTSPGeneralHeader {
	CSEQ(RTSPHeaderStrings.decrypt(""));

	private final String name;

	private RTSPGeneralHeader(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
