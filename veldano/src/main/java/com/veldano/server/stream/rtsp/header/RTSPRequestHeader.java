/*
 * Lists RTSP request header fields. Each name is decoded once, while the enum class initializes.
 */
package com.veldano.server.stream.rtsp.header;

/**
 * RTSP request header fields.
 * Each constant carries its header name; toString() returns it.
 */
public enum RTSPRequestHeader {
	/**
	 * decrypt keys its output to its caller, here this enum's static initializer, so each argument
	 * yields its name only when passed from here.
	 */
	ACCEPT(RTSPHeaderStrings.decrypt("")),
	ACCEPT_LANGUAGE(RTSPHeaderStrings.decrypt("")),
	AUTHORIZATION(RTSPHeaderStrings.decrypt("")),
	FROM(RTSPHeaderStrings.decrypt("")),
	PROXY_REQUIRE(RTSPHeaderStrings.decrypt("")),
	REFERER(RTSPHeaderStrings.decrypt("")),
	REQUIRE(RTSPHeaderStrings.decrypt("")),
	USER_AGENT(RTSPHeaderStrings.decrypt("")),
	TOKEN_REQUEST(RTSPHeaderStrings.decrypt("")),
	TRANSPORT(RTSPHeaderStrings.decrypt(""));

	private final String name;

	private RTSPRequestHeader(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
