package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import org.apache.mina.core.session.IoSession;

/**
 * Closes a session that has not sent its protocol version within the handshake time-out.
 */
class SessionTask implements Runnable {

	// milliseconds a new session has for its handshake
	private static final long HANDSHAKE_TIMEOUT = 5000L;

	private final MultiScreenMinaIOHandler handler;

	private final IoSession session;

	SessionTask(MultiScreenMinaIOHandler handler, IoSession session) {
		this.handler = handler;
		this.session = session;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(HANDSHAKE_TIMEOUT);
		} catch (InterruptedException e) {
			return;
		}
		if (handler.getConnections().contains(session) && !SecondScreenSessionAttributes.hasReadProtocolVersion(session)) {
			MultiScreenMinaIOHandler.LOG.debug("Handshake time-out on session {}", session.getId());
			session.closeNow();
		}
	}

}
