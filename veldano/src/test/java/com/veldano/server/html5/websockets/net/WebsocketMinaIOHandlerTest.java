/*
 * Drives WebsocketMinaIOHandler directly with a MINA DummySession. A filter on the session copies
 * every written buffer as ASCII text into written, so the tests can check exactly what the handler
 * sends. The tests cover the upgrade answer and the session attributes it records, a request
 * without a key, a pong on a metadata session, JSON output of a device list, metadata and audio
 * packets reaching a metadata session, and closing paths. Session state is kept in
 * WebsocketsSessionAttributes, which the tests set up by hand to reach a given phase.
 */
package com.veldano.server.html5.websockets.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.server.html5.websockets.net.handshake.WebsocketProtocolHandshake6455;
import com.veldano.server.html5.websockets.net.response.PingAppDataResponse;
import com.veldano.server.html5.websockets.session.WebSocketSessionType;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.html5.websockets.session.apps.MetaDataHandler;
import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.junit.Before;
import org.junit.Test;
import org.red5.io.amf.Output;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;

public class WebsocketMinaIOHandlerTest {

	private DummySession session;

	/**
	 * JUnit creates a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> written = new ArrayList<>();

	private final WebsocketMinaIOHandler handler = new WebsocketMinaIOHandler();

	@Before
	public void captureWrites() {
		session = new DummySession();
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
		session.getFilterChain().addLast("capture", new IoFilterAdapter() {
			@Override
			public void filterWrite(NextFilter next, IoSession s, WriteRequest request) {
				// The buffer is duplicated before reading so the original keeps its position for
				// the filters after this one and for the actual write.
				IoBuffer buf = ((IoBuffer) request.getMessage()).duplicate();
				byte[] bytes = new byte[buf.remaining()];
				buf.get(bytes);
				written.add(new String(bytes, StandardCharsets.US_ASCII));
				next.filterWrite(s, request);
			}
		});
	}

	/**
	 * The Sec-WebSocket-Key header is left out so that each test decides whether to add it.
	 */
	private static Map<String, String> upgradeHeaders() {
		// the headers of the sample request of RFC 6455, section 1.2
		Map<String, String> headers = new HashMap<>();
		headers.put("Host", "localhost");
		headers.put("Upgrade", "websocket");
		headers.put("Connection", "Upgrade");
		headers.put("Origin", "http://localhost");
		headers.put("Sec-WebSocket-Version", "13");
		return headers;
	}

	@Test
	public void upgradeRequestIsAnsweredWith101AndTheAcceptKey() throws Exception {
		Map<String, String> headers = upgradeHeaders();
		headers.put("Sec-WebSocket-Key", "dGhlIHNhbXBsZSBub25jZQ==");
		// "chat" is the context path, which the handler is expected to store in the session
		// attributes.
		handler.messageReceived(session, new WebsocketProtocolHandshake6455(headers, "chat"));
		assertEquals(1, written.size());
		// The written text is used as the assertion message, so a failure shows the full response.
		assertTrue(written.get(0), written.get(0).startsWith("HTTP/1.1 101 "));
		assertTrue(written.get(0), written.get(0).contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		assertTrue(written.get(0).endsWith("\r\n\r\n"));
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		// After a successful upgrade the session records version 13 and the context path. The
		// decoder relies on these values to treat later bytes as frames.
		assertEquals(13, attributes.getVersion());
		assertEquals("chat", attributes.getWebsocketsContextPath());
	}

	@Test
	public void requestWithoutKeyGetsNoAnswerAndStaysInTheHandshake() throws Exception {
		// Without the key no response is written and the version stays 0, so the session remains
		// in the handshake phase.
		handler.messageReceived(session, new WebsocketProtocolHandshake6455(upgradeHeaders(), "chat"));
		assertTrue(written.isEmpty());
		assertEquals(0, WebsocketsSessionAttributes.getSessionAttributes(session).getVersion());
	}

	@Test
	public void pongOnAMetadataSessionStartsNoFurtherMetadataPush() throws Exception {
		// a metadata session after its handshake
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		attributes.setVersion(13);
		attributes.setType(WebSocketSessionType.MetaData);
		// A snapshot of the threads that exist before the call, so only threads started by the
		// handler are checked afterwards.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		// A two-byte frame: 0x8a is a final pong and the second byte is a zero payload length. The
		// assertion that follows requires exactly one write in response.
		handler.messageReceived(session, new PingAppDataResponse(new byte[] { (byte) 0x8a, 0 }));
		assertEquals(1, written.size());
		// a push thread waits 100 ms before it starts
		Thread.sleep(50);
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (!before.contains(thread.getKey())) {
				// A new thread whose stack mentions MetaDataStarter would mean a metadata push
				// started.
				assertFalse(Arrays.toString(thread.getValue()).contains(MetaDataStarter.class.getName()));
			}
		}
	}

	@Test
	public void deviceListIsWrittenAsTheDevicesInfos() {
		// the device list as the connection's invoke gets it: one parameter, the array of registry infos
		BMRegistryInfo info = new BMRegistryInfo();
		info.setDevice(AbstractDevice.build("phone-1", "phone", BMDeviceType.WEBSOCKET));
		// The address carries two ports, 40123 and 40124, and the assertion looks for the first in
		// the JSON.
		info.setDeviceAddress(new BMAddress("192.0.2.7", 40123, 40124));
		String json = WebsocketsMinaConnection.writeValue(new Object[] { info }, true).toString();
		// with the hidden keys each info keeps only its last entry, the address's unreliable port
		assertTrue(json, json.contains("40123"));
	}

	@Test
	public void metadataNotifyIsPushedToTheSessionAndAudioIsNot() throws Exception {
		// a metadata session's connection as sessionCreated sets it after the gate
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		WebsocketsMinaConnection conn = new WebsocketsMinaConnection();
		conn.setIOSession(session);
		// The connection is linked both ways, to the session and in the attributes, so that
		// MetaDataHandler can find where to write.
		attributes.setConnection(conn);
		MetaDataHandler metaHandler = new MetaDataHandler(attributes);
		// The buffer starts at 64 bytes and grows automatically as the AMF string and map are
		// written.
		Output amf = new Output(IoBuffer.allocate(64).setAutoExpand(true));
		amf.writeString("onMetaData");
		amf.writeMap(new HashMap<Object, Object>());
		// flip makes the written AMF readable from the start. No connection argument is passed.
		metaHandler.packetReceived(null, new Notify(amf.buf().flip()));
		metaHandler.packetReceived(null, new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xaf, 1, 0 })));
		// Only the notify causes a write; the audio packet is dropped for a metadata session.
		assertEquals(1, written.size());
		// one text frame; with the hidden keys the metadata carries only the notify's name
		assertTrue(written.get(0), written.get(0).contains("\"onMetaData\""));
	}

	@Test
	public void clientClosingItsSideClosesTheSession() throws Exception {
		handler.inputClosed(session);
		// When the client closes its side, the handler must start closing the session.
		assertTrue(session.isClosing());
	}

	/**
	 * This test has no assertions. It passes as long as sessionClosed does not throw on a session
	 * that has no connection attribute.
	 */
	@Test
	public void sessionRefusedByTheGateClosesQuietly() throws Exception {
		// the gate closes the session before it gets a connection
		handler.sessionClosed(session);
	}

}
