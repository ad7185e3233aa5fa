package com.veldano.server.so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtsp.RTSPHandler;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.scope.Scope;
import org.junit.Test;

public class SharedObjectMessageWrapperTest {

	@Test
	public void rtspClientConnectsToASharedObjectAndGetsItsState() throws Exception {
		final Scope appScope = new Scope(new Scope(null, ScopeType.GLOBAL, "default", false), ScopeType.APPLICATION, "live", false);
		MultiThreadedApplicationAdapter app = new MultiThreadedApplicationAdapter();
		appScope.setHandler(app);
		final List<Object> written = new ArrayList<Object>();
		DummySession session = new DummySession();
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				written.add(message);
			}
		});
		// as RTSPMinaIOHandler.sessionCreated builds them after the licence gate
		RTSPMinaConnection conn = new RTSPMinaConnection() {
			@Override
			public IScope getScope() {
				return appScope;
			}
		};
		conn.setHandler(new RTSPHandler());
		conn.setIoSession(session);
		ClientSessionAttributes.get(conn);

		SharedObjectMessageWrapper wrapper = new SharedObjectMessageWrapper(conn, app, "chat");
		assertSame(wrapper, conn.getSharedObjectWrapper("chat"));
		assertTrue(wrapper.getSharedObject());
		ISharedObject so = wrapper.connect();

		assertNotNull(so);
		assertSame(so, app.getSharedObject(appScope, "chat"));
		assertTrue(so.isAcquired());
		// the connect notification goes out as one interleaved frame on channel 4
		assertEquals(1, written.size());
		IoBuffer frame = (IoBuffer) written.get(0);
		assertEquals('$', frame.get(0));
		assertEquals(4, frame.get(1));
		assertEquals(frame.remaining() - 4, frame.getUnsignedShort(2));

		wrapper.close();
		assertTrue(!so.isAcquired());
	}

	@Test
	public void attributesAreWrittenInOrderAfterNameVersionAndPersistence() {
		Map<String, Object> attrs = new LinkedHashMap<String, Object>();
		attrs.put("color", "red");
		attrs.put("count", 3);
		String json = JSONConverter.toJson("chat", 5, true, attrs);

		int name = json.indexOf("chat");
		int version = json.indexOf("5", name);
		int persistent = json.indexOf("2", version);
		int color = json.indexOf("color", persistent);
		int red = json.indexOf("red", color);
		int count = json.indexOf("count", red);
		assertTrue(name >= 0 && version > name && persistent > version);
		assertTrue(color > persistent && red > color && count > red && json.indexOf("3", count) > count);
	}

	@Test
	public void jsonFromTheClientBecomesMapsListsAndValues() {
		Object value = JSONConverter.get(new JsonParser().parse("{\"so\":{\"name\":\"chat\",\"args\":[1,\"x\",true]}}"));
		Map<?, ?> transaction = (Map<?, ?>) ((Map<?, ?>) value).get("so");
		assertEquals("chat", transaction.get("name"));
		List<?> args = (List<?>) transaction.get("args");
		assertEquals(1, ((Number) args.get(0)).intValue());
		assertEquals(Arrays.asList("x", true), args.subList(1, 3));
	}

}
