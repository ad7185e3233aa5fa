package com.veldano.server.stream.rtsp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldano.license.LicenseManager;
import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.VeldaNoConnManager;

import org.apache.mina.core.session.DummySession;
import org.junit.Test;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.springframework.context.support.StaticApplicationContext;

public class RTSPMinaIOHandlerTest {

	@Test
	public void sessionIsClosedWhenTheLicenceGateRefusesTheConnection() throws Exception {
		// the connection manager bean, as the launcher configures it
		StaticApplicationContext context = new StaticApplicationContext();
		VeldaNoConnManager manager = new VeldaNoConnManager();
		context.getBeanFactory().registerSingleton("rtmpConnManager", manager);
		context.refresh();
		manager.setApplicationContext(context);
		int before = RTMPConnManager.getInstance().getAllConnections().size();
		assertFalse(LicenseManager.getInstance().isValid());

		DummySession session = new DummySession();
		new RTSPMinaIOHandler().sessionCreated(session);

		assertTrue(session.isClosing());
		assertNull(ClientSessionAttributes.get(session));
		assertTrue(RTMPConnManager.getInstance().getAllConnections().size() == before);
	}

}
