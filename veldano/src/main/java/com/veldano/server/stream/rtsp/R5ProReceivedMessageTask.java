/*
 * Runnable that hands one received RTSP message to the handler on a worker thread. For the length
 * of that call it renames the thread after the client's address and port and binds the connection
 * as Red5's thread-local connection. It restores both in finally, whether or not the handler
 * throws.
 */
package com.veldano.server.stream.rtsp;

import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.IRTMPHandler;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands a received RTSP message to the RTSP handler
 */
public class R5ProReceivedMessageTask implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(R5ProReceivedMessageTask.class);

	/**
	 * Connection
	 */
	private RTMPConnection connection;

	/**
	 * Session id
	 */
	private final String sessionId;

	/**
	 * RTSP handler
	 */
	private final IRTMPHandler handler;

	/**
	 * Packet from client
	 */
	private RTSPMarker message;

	/**
	 * Create task for handling a received message
	 * 
	 * @param sessionId
	 * @param message
	 * @param handler
	 * @param connection
	 */
	public R5ProReceivedMessageTask(String sessionId, RTSPMarker message, IRTMPHandler handler, RTSPMinaConnection connection) {
		this.sessionId = sessionId;
		this.message = message;
		this.handler = handler;
		this.connection = connection;
	}

	
	/**
	 * A handler that is not an RTSPHandler fails the cast inside the try and is logged like any
	 * other failure, so no exception leaves run.
	 */
	public void run() {
		String tname = Thread.currentThread().getName();
		Thread.currentThread().setName(RTSPCodecStrings.decrypt("") + connection.getRemoteAddress() + RTSPCodecStrings.decrypt("") + connection.getRemotePort());
		long startTime = System.currentTimeMillis();
		// Lets code reached from messageReceived find the current connection through Red5; it is
		// cleared in finally so a reused thread does not keep it.
		Red5.setConnectionLocal(connection);
		try {
			((RTSPHandler) handler).messageReceived(connection, message);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			log.warn(RTSPCodecStrings.decrypt(""), connection.getRemoteAddress(), e);
		} finally {
			Thread.currentThread().setName(tname);
			Red5.setConnectionLocal(null);
			long elapsedTime = System.currentTimeMillis() - startTime;
			log.debug(RTSPCodecStrings.decrypt("") + Double.valueOf(elapsedTime / 1000.0));
		}
	}

	public String getSessionId() {
		return sessionId;
	}

}
