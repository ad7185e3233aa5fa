package com.veldano.server.stream.rtsp;

/**
 * RTSP request methods; the constant names are the method tokens of the request line.
 */
public enum RTSPMethod {
	LICENSE, DESCRIBE, ANNOUNCE, GET_PARAMETER, OPTIONS, PAUSE, PLAY, RECORD, REDIRECT, SETUP, SET_PARAMETER, TEARDOWN
}
