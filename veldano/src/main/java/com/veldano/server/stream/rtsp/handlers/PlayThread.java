/*
 * Thread that runs one play start for a connection off the caller's thread, passing its saved
 * request, response and pending limit straight to the handler's startPlay.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;

import org.red5.server.net.rtmp.RTMPConnection;

/**
 * Starts the play of a file (VOD) stream once the PLAY reply has been written.
 */
public class PlayThread extends Thread {

	private final PlayHandler handler;

	private final RTMPConnection connection;

	private final RTSPMessage request;

	private final RTSPMessage response;

	private final int maxPending;

	public PlayThread(PlayHandler handler, RTMPConnection connection, RTSPMessage request, RTSPMessage response, int maxPending) {
		this.handler = handler;
		this.connection = connection;
		this.request = request;
		this.response = response;
		this.maxPending = maxPending;
	}

	@Override
	public void run() {
		// The cast assumes the connection is an RTSPMinaConnection; any other type throws
		// ClassCastException and ends this thread.
		handler.startPlay((RTSPMinaConnection) connection, request, response, maxPending);
	}

}
