/*
 * Waits on the close future of a MINA session and, once it completes, writes a single debug line;
 * it changes no state of the session or the handler.
 */
package com.veldano.server.stream.rtsp;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;

/**
 * Logs the end of a session close started by the IO handler.
 */
class CloseFutureListener implements IoFutureListener<CloseFuture> {

	private final RTSPMinaIOHandler handler;

	private final String sessionId;

	private final IoSession session;

	/**
	 * Only echoed in the log; the listener itself does not decide how the session is closed.
	 */
	private final boolean immediately;

	CloseFutureListener(RTSPMinaIOHandler handler, String sessionId, IoSession session, boolean immediately) {
		this.handler = handler;
		this.sessionId = sessionId;
		this.session = session;
		this.immediately = immediately;
	}

	public void operationComplete(CloseFuture future) {
		RTSPMinaIOHandler.log.debug("Session {} ({}) closed, immediately: {}, closed: {}", new Object[] { session.getId(), sessionId, immediately, future.isClosed() });
	}

}
