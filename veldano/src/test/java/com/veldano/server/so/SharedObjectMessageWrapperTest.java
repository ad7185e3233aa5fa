/*
 * Runs SharedObjectMessageWrapper against a real Red5 application adapter and scope, through an
 * RTSP connection that reports that scope and captures each outgoing shared-object message in a
 * list instead of framing it. Setup builds the scope pair, makes the adapter its handler, gives
 * the connection a dummy IO session and creates its session attributes, in that order, before any
 * wrapper exists. Each test then builds a wrapper for "chat", creates the shared object, and
 * connects, writes or is refused. Checks fall on the captured JSON text, the object's acquired
 * flag and what a security hook was asked; the last test converts parsed client JSON with
 * JSONConverter.
 */
package com.veldano.server.so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtsp.RTSPHandler;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.DummySession;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectSecurity;
import org.red5.server.scope.Scope;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SharedObjectMessageWrapperTest {

	/**
	 * Security hook that allows everything except connecting, and records each shared object whose
	 * connection it refused, so a test can check the hook ran once and for the right object.
	 */
	static class Refusal implements ISharedObjectSecurity {
		final List<ISharedObject> asked = new ArrayList<ISharedObject>();
		public boolean isCreationAllowed(IScope scope, String name, boolean persistent) { return true; }
		public boolean isConnectionAllowed(ISharedObject so) { asked.add(so); return false; }
		public boolean isWriteAllowed(ISharedObject so, String key, Object value) { return true; }
		public boolean isDeleteAllowed(ISharedObject so, String key) { return true; }
		public boolean isSendAllowed(ISharedObject so, String message, List<?> arguments) { return true; }
	}

	/**
	 * Application scope "live" under a global parent; the overridden getScope returns it, so the
	 * wrapper finds its shared objects here.
	 */
	Scope appScope;
	MultiThreadedApplicationAdapter app;
	RTSPMinaConnection conn;
	/**
	 * Data strings handed to sendSharedObjectMessage, in call order; the key argument is dropped.
	 */
	final List<String> sent = new ArrayList<String>();

	@Before
	public void connect() {
		appScope = new Scope(new Scope(null, ScopeType.GLOBAL, "default", false), ScopeType.APPLICATION, "live", false);
		app = new MultiThreadedApplicationAdapter();
		// The adapter becomes the scope's handler, so app.getSharedObject(appScope, ...) in the
		// tests reaches the objects the wrapper creates.
		appScope.setHandler(app);
		DummySession session = new DummySession();
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
		// as RTSPMinaIOHandler.sessionCreated builds them after the licence gate; the SO message is caught
		// before it is framed for the interleaved channel
		conn = new RTSPMinaConnection() {
			@Override
			public IScope getScope() {
				return appScope;
			}

			@Override
			public void sendSharedObjectMessage(String key, String data) {
				sent.add(data);
			}
		};
		conn.setHandler(new RTSPHandler());
		conn.setIoSession(session);
		// Creates the attributes on the connection ahead of the tests; the returned object is not
		// needed.
		ClientSessionAttributes.get(conn);
	}

	@After
	public void shutdown() {
		// Closes the dummy IO session after each test.
		conn.getIOSession().closeNow();
	}

	@Test
	public void rtspClientConnectsToASharedObjectAndGetsItsAttributes() {
		// Building the wrapper registers it on the connection under its name, as the next
		// assertion checks.
		SharedObjectMessageWrapper wrapper = new SharedObjectMessageWrapper(conn, app, "chat");
		assertSame(wrapper, conn.getSharedObjectWrapper("chat"));
		assertTrue(wrapper.createSharedObject());
		// The attribute is set before connect, so it has to appear in the one message that connect
		// sends.
		app.getSharedObject(appScope, "chat").setAttribute("color", "red");

		ISharedObject so = wrapper.connect();

		assertNotNull(so);
		assertSame(so, app.getSharedObject(appScope, "chat"));
		assertTrue(so.isAcquired());
		assertEquals(1, sent.size());
		// name, version and persistence, then the attributes
		String json = sent.get(0);
		int color = json.indexOf("color");
		// Order check: "chat" comes before "color", and "red" comes after "color", so the
		// attributes follow the header fields.
		assertTrue(json.indexOf("chat") >= 0 && color > json.indexOf("chat") && json.indexOf("red", color) > color);

	}

	@Test
	public void nullEntriesAndQuotedTextReachTheClientEscaped() {
		SharedObjectMessageWrapper wrapper = new SharedObjectMessageWrapper(conn, app, "chat");
		assertTrue(wrapper.createSharedObject());
		Map<String, Object> profile = new HashMap<String, Object>();
		// A null map value and a key containing quotes test how nested values are written.
		profile.put("nick", null);
		profile.put("say \"hi\"", "a \\ b\n");
		app.getSharedObject(appScope, "chat").setAttribute("profile", profile);

		assertNotNull(wrapper.connect());
		assertEquals(1, sent.size());
		// the JSON punctuation is hidden, so each key runs into its value
		String json = sent.get(0);
		assertTrue(json, json.contains("nicknull"));
		// The Java literal stands for the text say \"hi\"a \\ b\n: each quote gains a backslash,
		// the backslash is doubled and the newline becomes backslash-n.
		assertTrue(json, json.contains("say \\\"hi\\\"a \\\\ b\\n"));
	}

	@Test
	public void setPropertyBeforeConnectIsRefused() {
		SharedObjectMessageWrapper wrapper = new SharedObjectMessageWrapper(conn, app, "chat");
		assertTrue(wrapper.createSharedObject());
		// the property name and value are read under the same (hidden) key
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("", "red");

		// setProperty is called before any connect and must return false.
		assertFalse(wrapper.setProperty(message));
		// Nothing was stored under the name "red" either.
		assertNull(app.getSharedObject(appScope, "chat").getAttribute("red"));
	}

	@Test
	public void refusedConnectionLeavesTheSharedObjectUnacquired() {
		Refusal refusal = new Refusal();
		// Registered on the adapter, so the wrapper's connect has to ask this hook.
		app.registerSharedObjectSecurity(refusal);
		SharedObjectMessageWrapper wrapper = new SharedObjectMessageWrapper(conn, app, "chat");
		assertTrue(wrapper.createSharedObject());

		// A refused connect returns null instead of the shared object.
		assertNull(wrapper.connect());
		ISharedObject so = app.getSharedObject(appScope, "chat");
		// The hook was asked exactly once, with the object from the scope.
		assertEquals(Arrays.asList(so), refusal.asked);
		assertFalse(so.isAcquired());
		// A refused client gets no initial message.
		assertTrue(sent.isEmpty());
		wrapper.close();
	}

	@Test
	public void jsonFromTheClientBecomesMapsListsAndValues() {
		// JSONConverter.get turns the Gson tree into plain Java maps, lists and values.
		Object value = JSONConverter.get(new JsonParser().parse("{\"so\":{\"name\":\"chat\",\"args\":[1,\"x\",true]}}"));
		Map<?, ?> transaction = (Map<?, ?>) ((Map<?, ?>) value).get("so");
		assertEquals("chat", transaction.get("name"));
		List<?> args = (List<?>) transaction.get("args");
		// The converted number is read through Number, because its exact boxed type is not fixed
		// here.
		assertEquals(1, ((Number) args.get(0)).intValue());
		// The string and the boolean come back as String and Boolean.
		assertEquals(Arrays.asList("x", true), args.subList(1, 3));
	}

}
