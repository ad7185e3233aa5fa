package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.session.IoSession;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * State of a binary second screen session, kept on the MINA session and on its connection.
 */
public class SecondScreenSessionAttributes implements ISecondScreenSessionAttributeStore {

	// key under which the session and the connection hold their attributes
	private static final String ATTRIBUTE_NAME = SecondScreenSessionAttributes.class.getName();

	/**
	 * Connection attribute that marks a connection of a binary second screen device.
	 */
	public static final String ATTRIBUTE_ORIGIN_MULTISCREEN = ISecondScreenCapableConnection.class.getName();

	private final IoSession session;

	private RTMPConnection connection;

	private SocketAddress remoteAddress;

	private volatile BMRegistryInfo bmRegistryInfo;

	private volatile SecondScreenProtocolVersion protocolVersion;

	private final AtomicInteger sequence = new AtomicInteger();

	private SecondScreenSessionAttributes(IoSession session) {
		this.session = session;
	}

	/**
	 * Returns the attributes of the session, creating them on first use.
	 */
	public static SecondScreenSessionAttributes getSessionAttributes(IoSession session) {
		SecondScreenSessionAttributes attrs = (SecondScreenSessionAttributes) session.getAttribute(ATTRIBUTE_NAME);
		if (attrs == null) {
			attrs = new SecondScreenSessionAttributes(session);
			SecondScreenSessionAttributes prior = (SecondScreenSessionAttributes) session.setAttributeIfAbsent(ATTRIBUTE_NAME, attrs);
			if (prior != null) {
				attrs = prior;
			}
		}
		return attrs;
	}

	/**
	 * Returns the attributes linked to the connection, or null.
	 */
	public static SecondScreenSessionAttributes getSessionAttributes(RTMPConnection conn) {
		return (SecondScreenSessionAttributes) conn.getAttribute(ATTRIBUTE_NAME);
	}

	/**
	 * Links the attributes and the connection both ways.
	 */
	public static void setSessionConnection(RTMPConnection conn, SecondScreenSessionAttributes attrs) {
		attrs.connection = conn;
		conn.setAttribute(ATTRIBUTE_NAME, attrs);
	}

	public static boolean hasReadProtocolVersion(IoSession session) {
		return getSessionAttributes(session).getProtocolVersion() != null;
	}

	public IoSession getSession() {
		return session;
	}

	public RTMPConnection getConnection() {
		return connection;
	}

	public SocketAddress getRemoteSocketAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	public BMRegistryInfo getBMRegistryInfo() {
		return bmRegistryInfo;
	}

	public void setBMRegistryInfo(BMRegistryInfo bmRegistryInfo) {
		this.bmRegistryInfo = bmRegistryInfo;
	}

	public SecondScreenProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(SecondScreenProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public int getNextSequenceNumber() {
		return sequence.incrementAndGet();
	}

}
