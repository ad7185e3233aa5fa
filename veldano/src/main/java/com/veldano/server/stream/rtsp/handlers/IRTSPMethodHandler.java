package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.stream.rtsp.RTSPMessage;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * RTSP Method Handlers interface
 *
 */
public interface IRTSPMethodHandler {
	/**
	 * Handles request
	 * @param server instance
	 * @param connection connection
	 * @param request request
	 * @return response
	 */
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request);
}
