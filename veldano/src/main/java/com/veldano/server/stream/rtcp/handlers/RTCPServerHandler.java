/*
 * Logs every MINA event of an RTCP session at debug level and does nothing else: no reply is
 * written, no session state is kept, and input closing is ignored.
 */
package com.veldano.server.stream.rtcp.handlers;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Handles the RTCP sessions of the UDP control acceptor; it only logs their life cycle, as the decoder discards
 * what clients send.
 */
public class RTCPServerHandler implements IoHandler {

	/**
	 * One static logger serves every handler instance.
	 */
	private static Logger log = Red5LoggerFactory.getLogger(RTCPServerHandler.class);

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		log.debug("RTCP session created: {}", session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		log.debug("RTCP session opened: {}", session);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		log.debug("RTCP session closed: {}", session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.debug("RTCP session idle: {}", session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// With one placeholder and the throwable passed last, SLF4J prints the cause's stack trace
		// as well as the session.
		log.debug("RTCP session exception: {}", session, cause);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		log.debug("RTCP message received: {}", message);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		log.debug("RTCP message sent: {}", message);
	}

	/**
	 * Left empty, so nothing here closes the session when its input ends.
	 */
	@Override
	public void inputClosed(IoSession session) throws Exception {
	}

}
