package com.veldano.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veldano.license.LicenseManager;
import com.veldano.server.html5.websockets.Websockets;
import com.veldano.server.secondscreen.plugin.SecondScreen;

import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.ScopeType;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class LauncherTest {

    @Test
    public void startsThePluginsOfTheConfigBehindTheLicenceCheck() throws Exception {
        System.setProperty("rtsp.port", "0");
        System.setProperty("websockets.port", "0");
        System.setProperty("secondscreen.port", "0");
        FileSystemXmlApplicationContext context = Launcher.start("classpath:veldano.xml");
        try {
            IGlobalScope global = context.getBean("global.scope", IGlobalScope.class);
            assertNotNull(global.getBasicScope(ScopeType.APPLICATION, "live"));
            LicenseManager licenseManager = LicenseManager.getInstance();
            // every plug-in registered (under its name) and was told the licence state: none without a key
            for (VeldaNoPlugin plugin : context.getBeansOfType(VeldaNoPlugin.class).values()) {
                assertTrue(licenseManager.checkPlugin(licenseManager.getPlugin(plugin.getName())));
                assertEquals(String.valueOf(false), plugin.valid);
            }
            assertFalse(licenseManager.isValid());
            assertEquals(0, licenseManager.getConnections());
            assertTrue(VeldaNoPlugin.isReady());
            // the plug-ins that bind are up, and the gate closes each new session: no answer to a websocket upgrade
            // request, nothing to a second-screen client
            assertEquals(-1, firstByteAnswered(context.getBean(Websockets.class).getBoundPort(), "GET /live HTTP/1.1\r\nHost: localhost\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n"));
            assertEquals(-1, firstByteAnswered(context.getBean(SecondScreen.class).getBoundPort(), ""));
        } finally {
            Launcher.stop(context);
        }
    }

    private static int firstByteAnswered(int port, String request) throws Exception {
        assertTrue(port > 0);
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(5000);
            client.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            return client.getInputStream().read();
        } catch (SocketException reset) {
            // closed while the request was still unread
            return -1;
        }
    }

}
