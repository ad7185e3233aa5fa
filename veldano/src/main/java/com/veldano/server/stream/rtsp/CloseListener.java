/*
 * Writes one debug line with the connection's RTSP session id when its session's close future
 * completes, along with whether the future reports the session closed.
 */
package com.veldano.server.stream.rtsp;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFutureListener;

/**
 * Logs the end of the close of a connection's session.
 */
class CloseListener implements IoFutureListener<CloseFuture> {

	private final RTSPMinaConnection connection;

	CloseListener(RTSPMinaConnection connection) {
		this.connection = connection;
	}

	public void operationComplete(CloseFuture future) {
		RTSPMinaConnection.log.debug("Session of {} closed: {}", connection.getSessionId(), future.isClosed());
	}

}
