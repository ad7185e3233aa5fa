/*
 * Sets up a MultiscreenMinaConnection on a DummySession, whose messageSent callback collects every
 * written message, and links it to SecondScreenSessionAttributes as a real session would have it.
 * The first test sends a BMInvoke to MultiScreenHandler and checks that the named method runs on
 * the scope's handler and that its result is written back. The second sends an outbound invoke
 * without arguments to the device. Each connection is shut down in a finally block. The last test
 * closes a session that never got a connection.
 */
package com.veldano.server.secondscreen.net;

import static org.junit.Assert.assertEquals;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.red5.server.adapter.AbstractScopeAdapter;
import org.red5.server.api.scope.IScope;
import org.red5.server.scope.Scope;
import org.junit.Test;

public class MultiScreenHandlerTest {

	/**
	 * Records each argument and returns n + 1, so the test can see both the call (41) and the
	 * returned result (42).
	 */
	public static class CounterApp extends AbstractScopeAdapter {

		final List<Integer> calls = new ArrayList<Integer>();

		public Integer next(Integer n) {
			calls.add(n);
			return n + 1;
		}

	}

	@Test
	public void invokeInAPacketReachesTheScopeHandlerAndItsResultIsSentBack() throws Exception {
		// A Scope with no parent, used only as the target that the overridden getScope returns.
		final Scope appScope = new Scope();
		CounterApp app = new CounterApp();
		appScope.setHandler(app);
		final List<Object> written = new ArrayList<Object>();
		DummySession session = new DummySession();
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
		// A DummySession completes writes immediately, so this handler receives each message the
		// connection sends.
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				written.add(message);
			}
		});
		// as sessionCreated builds it after the licence gate
		MultiscreenMinaConnection conn = new MultiscreenMinaConnection() {
			@Override
			public IScope getScope() {
				return appScope;
			}
		};
		try {
			SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
			SecondScreenSessionAttributes.setSessionConnection(conn, sa);
			conn.setIoSession(session);
			sa.setRemoteAddress(session.getRemoteAddress());
			BMRegistryInfo info = new BMRegistryInfo();
			info.setDevice(AbstractDevice.build("dev1", "phone", BMDeviceType.ANDROID));
			sa.setBMRegistryInfo(info);

			BMPacket packet = new BMPacket();
			// The invoke names "next" with the argument 41. The name must match a public method on
			// the scope's handler.
			packet.setMessage(new BMInvoke("next", new BMParameter[] { new BMParameter(41) }));
			new MultiScreenHandler().messageReceived(conn, packet);

			assertEquals(1, app.calls.size());
			assertEquals(Integer.valueOf(41), app.calls.get(0));
			assertEquals(1, written.size());
			// the reply closes with the result's value
			IoBuffer reply = ((IoBuffer) written.get(0)).order(ByteOrder.LITTLE_ENDIAN);
			// The reply is little-endian, and its last four bytes hold the returned 42.
			assertEquals(42, reply.getInt(reply.limit() - 4));
		} finally {
			// shutdown is in a finally block so the connection is released even when an assertion
			// fails.
			conn.shutdown();
		}
	}

	@Test
	public void invokeWithoutArgumentsIsSentToTheDevice() throws Exception {
		final List<Object> written = new ArrayList<Object>();
		DummySession session = new DummySession();
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				written.add(message);
			}
		});
		MultiscreenMinaConnection conn = new MultiscreenMinaConnection();
		try {
			SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
			SecondScreenSessionAttributes.setSessionConnection(conn, sa);
			conn.setIoSession(session);
			BMRegistryInfo info = new BMRegistryInfo();
			info.setDevice(AbstractDevice.build("dev1", "phone", BMDeviceType.ANDROID));
			sa.setBMRegistryInfo(info);

			// An invoke with an empty argument array must still produce exactly one written
			// message.
			conn.invoke("refresh", new Object[0]);

			assertEquals(1, written.size());
		} finally {
			conn.shutdown();
		}
	}

	/**
	 * This test passes as long as sessionClosed does not throw on a bare session.
	 */
	@Test
	public void sessionRefusedByTheGateClosesQuietly() throws Exception {
		// the gate closes the session before it gets a connection
		new MultiScreenMinaIOHandler().sessionClosed(new DummySession());
	}

}
