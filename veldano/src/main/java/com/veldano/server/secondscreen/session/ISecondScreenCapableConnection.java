/*
 * Declares what the server needs from a second screen device connection: its attribute store,
 * method invocation, message sending, its MINA session and remote address, and a connection check.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.io.BMExternalisable;

import java.net.SocketAddress;

import org.apache.mina.core.session.IoSession;

/**
 * A connection of a second screen device (binary or websockets).
 */
public interface ISecondScreenCapableConnection {

	ISecondScreenSessionAttributeStore getSecondScreenSessionAttributes();

	void invoke(String method, Object[] args);

	void sendMessage(BMExternalisable message);

	IoSession getSession();

	SocketAddress getRemoteSocketAddress();

	String getRemoteAddress();

	void checkConnection();

}
