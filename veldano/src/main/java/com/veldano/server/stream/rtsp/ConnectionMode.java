package com.veldano.server.stream.rtsp;

/**
 * Side of the connection the decoder works for.
 */
public enum ConnectionMode {
	Server
}
