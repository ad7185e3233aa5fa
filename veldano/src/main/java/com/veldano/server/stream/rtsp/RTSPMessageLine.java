package com.veldano.server.stream.rtsp;

import com.veldano.server.stream.rtsp.request.RTSPRequestException;

/**
 * The first line of an RTSP message: a request line or a status line.
 */
public interface RTSPMessageLine {

	void parse(String line, int offset) throws RTSPRequestException;

}
