package com.veldano.server.stream.rtsp;

/**
 * Kind of an RTSP message.
 */
public enum RTSPMessage$MessageType {
	REQUEST, RESPONSE
}
