/*
 * Acts as the MINA event handler for an RTCP connection: the lifecycle and message callbacks only
 * log, except sessionOpened, which keeps the session so that write can later send RTCPPacket
 * objects through it. Those writes go down the session's filter chain, where an encoder turns each
 * packet into bytes. Received messages are logged and otherwise dropped.
 */
package com.veldano.server.stream.rtcp.handlers;

import com.veldano.server.stream.rtcp.RTCPPacket;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Simple IOHandler class that stores its IOSession for later use.
 */
public class RTCPHandler implements IoHandler {
	
	/**
	 * The second argument is the Red5 logging context name, decoded once when the class loads.
	 */
	private static Logger log = Red5LoggerFactory.getLogger(RTCPHandler.class, StringDecryptor.decryptString(""));
	/**
	 * Null until sessionOpened or setSession runs; write dereferences it, so calling write before
	 * then throws NullPointerException.
	 */
	private IoSession session;

	
	public IoSession getSession() {
		log.debug(StringDecryptor.decryptString(""));
		return session;
	}

	
	public void setSession(IoSession session) {
		log.debug(StringDecryptor.decryptString(""));
		this.session = session;
	}

	public void sessionCreated(IoSession session) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
	}

	public void sessionOpened(IoSession session) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
		
		// Replaces any session given earlier through setSession, so write uses the session opened
		// most recently.
		this.session = session;
	}

	public void sessionClosed(IoSession session) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
	}

	public void exceptionCaught(IoSession session, Throwable ex)
			throws Exception {
		log.debug(StringDecryptor.decryptString(""));
	}

	public void messageReceived(IoSession session, Object messageObject)
			throws Exception {
		log.debug(StringDecryptor.decryptString(""));
	}

	public void messageSent(IoSession session, Object message)
			throws Exception {
		log.debug(StringDecryptor.decryptString("") + message);
	}

	/**
	 * The packet is passed on as an object; the encoder in the session's filter chain serializes
	 * it.
	 */
	public void write(RTCPPacket packet) {
		session.write(packet);
	}

	@Override
	public void inputClosed(IoSession session) throws Exception {
	}

}
