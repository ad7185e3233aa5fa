package com.veldano.server.html5.websockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.server.stream.VeldaNoConnManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class WebsocketsTest {

	@Test
	public void startedPluginRefusesAnUpgradeRequestWhenNoLicenceIsPresent() throws Exception {
		// the connection manager as the launcher's config provides it
		VeldaNoConnManager manager = new VeldaNoConnManager();
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("rtmpConnManager", manager);
		context.refresh();
		manager.setApplicationContext(context);

		Websockets plugin = new Websockets();
		plugin.setPort(0);
		plugin.doStartProPlugin(null);
		try {
			assertTrue(plugin.getBoundPort() > 0);
			try (Socket client = new Socket("127.0.0.1", plugin.getBoundPort())) {
				client.setSoTimeout(5000);
				OutputStream os = client.getOutputStream();
				os.write(("GET /chat HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
						+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				os.flush();
				InputStream in = client.getInputStream();
				int first;
				try {
					first = in.read();
				} catch (SocketException reset) {
					// closed while the request was still unread
					first = -1;
				}
				// the licence gate closed the session: no 101 answer
				assertEquals(-1, first);
			}
		} finally {
			plugin.doStopProPlugin();
			manager.destroy();
			context.close();
		}
	}

}
