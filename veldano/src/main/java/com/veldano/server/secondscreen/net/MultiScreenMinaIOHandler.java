/*
 * Handles MINA session events for binary second screen devices. sessionCreated gets a connection
 * from the connection manager, ties it to the session attributes, records the session in a shared
 * set and starts a SessionTask that closes the session if no protocol version arrives in time.
 * messageReceived passes each BMPacket, with the session's connection, to the MultiScreenHandler.
 * sessionClosed takes the connection out of its scope and the manager, then removes the device
 * from the registry and announces the disconnect. setHandler must be called before sessions
 * arrive.
 */
package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;
import com.veldano.server.stream.VeldaNoConnManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.InboundHandshake;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.slf4j.Logger;

public class MultiScreenMinaIOHandler extends IoHandlerAdapter {

	static Logger LOG = Red5LoggerFactory.getLogger(MultiScreenMinaIOHandler.class);
		
	private MultiScreenHandler handler;			
	/**
	 * Synchronised because MINA threads add and remove sessions while SessionTask threads and
	 * close listeners read or remove them.
	 */
	private final Set<IoSession> connections = Collections.synchronizedSet(new HashSet<IoSession>());

	static {
		// Runs once when the class loads, so the connection class is registered before any
		// createProConnection call asks for it.
		VeldaNoConnManager.add(MultiscreenMinaConnection.class);
	}
	
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		
		LOG.debug(StringDecoder.decode("") + session.getId());
		
		MultiscreenMinaConnection conn = (MultiscreenMinaConnection) VeldaNoConnManager.createProConnection(MultiscreenMinaConnection.class);
				
		// For a refused session nothing is registered, no attributes are set and no time-out
		// thread starts.
		if (conn == null) {
			LOG.info(StringDecoder.decode(""));
			session.closeNow();
			return;
		}
		
		SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
		SecondScreenSessionAttributes.setSessionConnection(conn, sa);
		conn.setAttribute(SecondScreenSessionAttributes.ATTRIBUTE_ORIGIN_MULTISCREEN, true);
		conn.setIoSession(session);
		conn.setHandler(handler);
		sa.setRemoteAddress(session.getRemoteAddress());
		LOG.debug(StringDecoder.decode("") + session.getRemoteAddress());
		// Stores the connection's session id and a new InboundHandshake on the session, under
		// decoded keys.
		session.setAttribute(StringDecoder.decode(""), conn.getSessionId());
		session.setAttribute(StringDecoder.decode(""), new InboundHandshake());
			this.connections.add(session);
			session.getCloseFuture().addListener(new CloseListener(this));		
			// A daemon thread, so a pending time-out never keeps the JVM from exiting.
			Thread handshakeTimeout = new Thread(new SessionTask(this, session));
			handshakeTimeout.setDaemon(true);
			handshakeTimeout.start();
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		LOG.trace(StringDecoder.decode(""), message.getClass().getName());
		if (message instanceof SecondScreenProtocolVersion) {
				LOG.debug(StringDecoder.decode(""));
				LOG.debug(StringDecoder.decode("") + message);
		} else if (message instanceof BMPacket) {
				RTMPConnection conn = SecondScreenSessionAttributes.getSessionAttributes(session).getConnection();
				// Only BMPacket messages reach the handler. A protocol version is only logged, and
				// any other message type is ignored.
				handler.messageReceived(conn, (BMPacket) message);
			
			LOG.trace(StringDecoder.decode(""));
			
		}
	}
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		cause.printStackTrace();
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		LOG.debug(StringDecoder.decode(""));
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		super.sessionIdle(session, status);
		LOG.debug(StringDecoder.decode(""));
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		super.messageSent(session, message);
		LOG.trace(MultiScreenStrings.decodeString(""), message.getClass().getName());
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		LOG.debug(MultiScreenStrings.decodeString(""));
		this.connections.remove(session);
		SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
		// Scope disconnect and shutdown run only when the connection has joined a scope. The cast
		// relies on sessionCreated having made every connection as a MultiscreenMinaConnection.
		if( sa.getConnection() != null && sa.getConnection().getScope() != null) {
			LOG.debug(MultiScreenStrings.decodeString(""));
			sa.getConnection().getScope().disconnect(sa.getConnection());
			MultiscreenMinaConnection conn = (MultiscreenMinaConnection) sa.getConnection();
			conn.setStateCode(RTMP.STATE_DISCONNECTED);
			conn.shutdown();
		}
		if (sa.getConnection() != null) {	// a session refused in sessionCreated has no connection
			VeldaNoConnManager.removeConnection(sa.getConnection());
		}
		if(sa.getBMRegistryInfo() != null &&
				sa.getBMRegistryInfo().getDevice() != null) {
			String id = sa.getBMRegistryInfo().getDevice().getDeviceId();
			
			// Without a remote socket address, the method returns before the device is removed
			// from the registry and before any disconnect notice goes out.
			if (sa.getRemoteSocketAddress() == null) {
				return;
			}
			// The address text becomes the registry's scope name. One leading character is dropped
			// when the text starts with the decoded prefix, and only the first piece of the split
			// is kept. A private network address is replaced by one shared decoded name.
			String scopeName = sa.getRemoteSocketAddress().toString();
			if (scopeName.startsWith(MultiScreenStrings.decodeString(""))) {
				scopeName = scopeName.substring(1);
			}
			scopeName = scopeName.split(MultiScreenStrings.decodeString(""))[0];
			if (NetworkUtil.isPrivate(scopeName)) {
				scopeName = MultiScreenStrings.decodeString("");
			}
			LOG.debug(MultiScreenStrings.decodeString(""), scopeName, sa.getBMRegistryInfo().getDevice().getDeviceName());
			// A host device's slot is cleared before the device is removed, both under the same id
			// and scope name.
			if(sa.getBMRegistryInfo().isHost()) {
				LOG.debug(MultiScreenStrings.decodeString(""));
				SecondScreen.getDataManager().clearSlotId(sa.getBMRegistryInfo().getDevice().getDeviceId(), scopeName);			
			}
			SecondScreen.getDataManager().removeDeviceById(id, scopeName);
			if( sa.getConnection() != null && sa.getConnection().getScope() != null) {
				SecondScreen.getClientNotificationService().onClientDisconnect(sa.getConnection().getScope(), sa.getBMRegistryInfo());
			}
			return;
			
		}
	}
	
	Set<IoSession> getConnections() {
		return connections;
	}

	public MultiScreenHandler getHandler() {
		return handler;
	}

	public void setHandler(MultiScreenHandler handler) {
		this.handler = handler;
	}
}
