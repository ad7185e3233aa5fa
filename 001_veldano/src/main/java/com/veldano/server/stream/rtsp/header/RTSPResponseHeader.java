package com.veldano.server.stream.rtsp.header;

/**
 * RTSP response header fields.
 * Each constant carries its header name; toString() returns it.
 */
public enum RTSPResponseHeader {
	UNSUPPORTED(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	PUBLIC(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	RANGE(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	SESSION(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	RTP_INFO(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	TRANSPORT(RTSPRequestHeader$RTSPEntityHeader.decrypt(""));

	private final String name;

	private RTSPResponseHeader(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
