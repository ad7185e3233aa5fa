/*
 * Tests the connection manager bean as RTMPConnManager.getInstance() resolves it: one static
 * instance is shared by all tests, so each test reads counts first and checks only deltas.
 * Connections go straight into the manager's map, as they would after the licence gate, then are
 * counted, removed, or closed by one synchronous pass of ConnectionCleanupTask.
 */
package com.veldano.server.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldano.license.LicenseManager;

import org.apache.mina.core.session.DummySession;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Connection registry and licence gate. Connections are put in directly, as sessionCreated does after the gate.
 */
public class VeldaNoConnManagerTest {

	/**
	 * Shared by every test method; counts are therefore compared with values read at the start of
	 * each test.
	 */
	static VeldaNoConnManager manager;

	@BeforeClass
	public static void setUp() {
		manager = manager();
	}

	/** The manager bean that RTMPConnManager.getInstance() resolves through the application context. */
	static VeldaNoConnManager manager() {
		StaticApplicationContext context = new StaticApplicationContext();
		VeldaNoConnManager bean = new VeldaNoConnManager();
		// The bean is registered under the name "rtmpConnManager" before refresh.
		context.getBeanFactory().registerSingleton("rtmpConnManager", bean);
		context.refresh();
		// The context is handed to the bean after refresh and before getInstance is called; the
		// cast checks that getInstance returns this subclass.
		bean.setApplicationContext(context);
		return (VeldaNoConnManager) RTMPConnManager.getInstance();
	}

	@Test
	public void refusesWithoutLicence() {
		// Precondition: no valid licence exists in the test environment.
		assertFalse(LicenseManager.getInstance().isValid());
		int before = manager.getAllConnections().size();
		// Without a licence createProConnection returns null and registers nothing, so the map
		// size stays at its starting value.
		assertNull(VeldaNoConnManager.createProConnection(RTMPMinaConnection.class));
		assertEquals(before, manager.getAllConnections().size());
	}

	@Test
	public void countsAndRemovesConnections() {
		int count = VeldaNoConnManager.getConnectionCount();
		int closed = VeldaNoConnManager.closedCount.get();
		RTMPMinaConnection conn = new RTMPMinaConnection();
		// Put straight into the map, skipping the gate, keyed by session id.
		manager.getConnMap().put(conn.getSessionId(), conn);
		assertEquals(count + 1, VeldaNoConnManager.getConnectionCount());
		// Removal must both drop the entry and add exactly one to closedCount.
		VeldaNoConnManager.removeConnection(conn);
		assertEquals(count, VeldaNoConnManager.getConnectionCount());
		assertNull(manager.getConnectionBySessionId(conn.getSessionId()));
		assertEquals(closed + 1, VeldaNoConnManager.closedCount.get());
	}

	@Test
	public void cleanupClosesIdleConnection() {
		DummySession session = new DummySession();
		// Both byte counters are stamped 60 s in the past, so the session looks idle; the second
		// session keeps the fresh times from its creation.
		long past = System.currentTimeMillis() - 60000L;
		session.increaseReadBytes(1, past);
		session.increaseWrittenBytes(1, past);
		RTMPMinaConnection idle = new RTMPMinaConnection();
		idle.setIoSession(session);
		manager.getConnMap().put(idle.getSessionId(), idle);
		RTMPMinaConnection active = new RTMPMinaConnection();
		active.setIoSession(new DummySession());
		manager.getConnMap().put(active.getSessionId(), active);

		// One cleanup pass, run on the test thread.
		new ConnectionCleanupTask(manager).run();

		// The idle session is closed and unregistered; the active connection stays.
		assertTrue(session.isClosing());
		assertNull(manager.getConnectionBySessionId(idle.getSessionId()));
		assertSame(active, manager.getConnectionBySessionId(active.getSessionId()));
		// Unregisters the active connection so it does not change the counts other tests read.
		VeldaNoConnManager.removeConnection(active);
	}

}
