package com.veldano.server.secondscreen.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.server.stream.VeldaNoConnManager;

import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class SecondScreenTest {

	@Test
	public void startedPluginRefusesATcpClientWhenNoLicenceIsPresent() throws Exception {
		// the connection manager as the launcher's config provides it
		VeldaNoConnManager manager = new VeldaNoConnManager();
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("rtmpConnManager", manager);
		context.refresh();
		manager.setApplicationContext(context);

		SecondScreen plugin = new SecondScreen();
		plugin.setPort(0);
		plugin.doStartProPlugin(null);
		try {
			assertTrue(plugin.getBoundPort() > 0);
			try (Socket client = new Socket("127.0.0.1", plugin.getBoundPort())) {
				client.setSoTimeout(5000);
				InputStream in = client.getInputStream();
				// the licence gate closes the new session before any byte is read
				assertEquals(-1, in.read());
			}
		} finally {
			plugin.doStopProPlugin();
			manager.destroy();
			context.close();
		}
	}

}
