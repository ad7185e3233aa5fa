/*
 * Checks that ClientSessionAttributes.get, called twice on one fresh RTMP connection, returns the
 * same attributes object, and that its getConnection is null.
 */
package com.veldano.server.session;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.red5.server.net.rtmp.RTMPMinaConnection;

public class ClientSessionAttributesTest {

	@Test
	public void rtmpClientGetsAttributesKeptOnItsConnection() {
		RTMPMinaConnection conn = new RTMPMinaConnection();
		ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);

		assertNull(attributes.getConnection());
		assertSame(attributes, ClientSessionAttributes.get(conn));
	}

}
