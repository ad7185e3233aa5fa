package com.veldano.server.stream.rtsp;

/**
 * Kind of an RTSP message.
 */
public enum MessageType {
	REQUEST, RESPONSE
}
