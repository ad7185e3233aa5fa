package com.veldano.server.stream.rtsp.header;

/**
 * RTSP request header fields.
 * Each constant carries its header name; toString() returns it.
 */
public enum RTSPRequestHeader {
	ACCEPT(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	ACCEPT_LANGUAGE(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	AUTHORIZATION(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	FROM(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	PROXY_REQUIRE(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	REFERER(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	REQUIRE(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	USER_AGENT(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	TOKEN_REQUEST(RTSPRequestHeader$RTSPEntityHeader.decrypt("")),
	TRANSPORT(RTSPRequestHeader$RTSPEntityHeader.decrypt(""));

	private final String name;

	private RTSPRequestHeader(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
