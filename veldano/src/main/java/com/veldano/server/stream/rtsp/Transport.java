package com.veldano.server.stream.rtsp;

/**
 * How RTP is carried for a session: over UDP, over TCP, or interleaved in the RTSP connection.
 */
public enum Transport {
	UNKNOWN, UDP, TCP, RTSP
}
