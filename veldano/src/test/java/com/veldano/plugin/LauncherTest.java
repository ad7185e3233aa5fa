/*
 * Boots the whole Spring context through Launcher.start, with listener ports passed in as system
 * properties, then checks the running server end to end. It checks that Red5 resolves the "live"
 * application scope and that a shared-object change reaches a listener connection. It checks that
 * every VeldaNoPlugin bean registered with the LicenseManager and was told the licence is invalid.
 * Finally it checks that the websocket and second-screen listeners accept TCP connections but
 * close them without answering. The context is stopped in a finally block, so the listeners shut
 * down even when an assertion fails.
 */
package com.veldano.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.license.LicenseManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;

import org.junit.Test;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.so.ISharedObjectEvent;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class LauncherTest {

    @Test
    public void startsThePluginsOfTheConfigBehindTheLicenceCheck() throws Exception {
        // These properties are set before Launcher.start so the config can read them when it
        // builds the listeners.
        System.setProperty("rtsp.port", "0");
        // The test connects to these two ports later, so it must know them in advance. freePort
        // finds an unused one for each.
        int websocketsPort = freePort(), secondScreenPort = freePort();
        System.setProperty("websockets.port", String.valueOf(websocketsPort));
        System.setProperty("secondscreen.port", String.valueOf(secondScreenPort));
        FileSystemXmlApplicationContext context = Launcher.start("classpath:veldano.xml");
        try {
            // the application is in the server's mapping, and Red5's resolver finds it
            IGlobalScope global = context.getBean(IServer.class).lookupGlobal("", "live");
            IScope app = global.getContext().resolveScope(global, "live");
            assertEquals(ScopeType.APPLICATION, app.getType());
            // a server-side change of a shared object reaches its clients through the host's shared-object service
            MultiThreadedApplicationAdapter handler = (MultiThreadedApplicationAdapter) app.getHandler();
            assertTrue(handler.createSharedObject(app, "chat", false));
            final CountDownLatch sent = new CountDownLatch(1);
            handler.getSharedObject(app, "chat").addEventListener(new RTMPConnection("persistent") {
                public boolean isConnected() {
                    return true;
                }

                public void sendSharedObjectMessage(String name, int version, boolean persistent, Set<ISharedObjectEvent> events) {
                    sent.countDown();
                }

                public void write(Packet out) {
                }

                public void writeRaw(IoBuffer out) {
                }

                protected void onInactive() {
                }
            });
            // Setting an attribute from the server side is what sends the update to the registered
            // listener.
            handler.getSharedObject(app, "chat").setAttribute("topic", "news");
            // Delivery may happen on another thread. await returns false after 5 seconds without a
            // send, which fails the assertion.
            assertTrue(sent.await(5, TimeUnit.SECONDS));
            LicenseManager licenseManager = LicenseManager.getInstance();
            // every plug-in registered (under its name) and was told the licence state: none without a key
            for (VeldaNoPlugin plugin : context.getBeansOfType(VeldaNoPlugin.class).values()) {
                // Each plug-in bean must be findable in the licence manager under its getName()
                // value and pass checkPlugin.
                assertTrue(licenseManager.checkPlugin(licenseManager.getPlugin(plugin.getName())));
                // valid is a string field, so the expected value is the text "false".
                assertEquals(String.valueOf(false), plugin.valid);
            }
            assertFalse(licenseManager.isValid());
            assertEquals(0, licenseManager.getConnections());
            assertTrue(VeldaNoPlugin.isReady());
            // the plug-ins that bind are up, and the gate closes each new session: no answer to a websocket upgrade
            // request, nothing to a second-screen client
            assertEquals(-1, firstByteAnswered(websocketsPort, "GET /live HTTP/1.1\r\nHost: localhost\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n"));
            // The second-screen client sends nothing and only waits to see whether the server
            // writes or closes.
            assertEquals(-1, firstByteAnswered(secondScreenPort, ""));
        } finally {
            Launcher.stop(context);
        }
    }

    /**
     * Binding to port 0 makes the system choose a free port. The socket is closed right away, so
     * the port is free again for the server.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes the request and reads one byte. read returns -1 when the server closes the
     * connection, and a reset is mapped to -1 as well. A socket that neither answers nor closes
     * raises SocketTimeoutException after 5 seconds. That exception is not a SocketException, so
     * it escapes and fails the test.
     */
    private static int firstByteAnswered(int port, String request) throws Exception {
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
