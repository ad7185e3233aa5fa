/*
 * Removes a session from its handler's set once the session's close future completes. After that,
 * SessionTask's contains check no longer finds it, so the handshake time-out leaves it alone.
 */
package com.veldano.server.secondscreen.net;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFutureListener;

/**
 * Drops a closed session from the handler's sessions.
 */
class CloseListener implements IoFutureListener<CloseFuture> {

	private final MultiScreenMinaIOHandler handler;

	CloseListener(MultiScreenMinaIOHandler handler) {
		this.handler = handler;
	}

	@Override
	public void operationComplete(CloseFuture future) {
		handler.getConnections().remove(future.getSession());
	}

}
