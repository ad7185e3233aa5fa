package com.veldano.server.html5.websockets.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.server.html5.websockets.net.handshake.WebsocketProtocolHandshake6455;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.html5.websockets.session.apps.MetaDataHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	private final List<String> written = new ArrayList<>();

	private final WebsocketMinaIOHandler handler = new WebsocketMinaIOHandler();

	@Before
	public void captureWrites() {
		session = new DummySession();
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
		session.getFilterChain().addLast("capture", new IoFilterAdapter() {
			@Override
			public void filterWrite(NextFilter next, IoSession s, WriteRequest request) {
				IoBuffer buf = ((IoBuffer) request.getMessage()).duplicate();
				byte[] bytes = new byte[buf.remaining()];
				buf.get(bytes);
				written.add(new String(bytes, StandardCharsets.US_ASCII));
				next.filterWrite(s, request);
			}
		});
	}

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
		handler.messageReceived(session, new WebsocketProtocolHandshake6455(headers, "chat"));
		assertEquals(1, written.size());
		assertTrue(written.get(0), written.get(0).startsWith("HTTP/1.1 101 "));
		assertTrue(written.get(0), written.get(0).contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		assertTrue(written.get(0).endsWith("\r\n\r\n"));
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		assertEquals(13, attributes.getVersion());
		assertEquals("chat", attributes.getWebsocketsContextPath());
	}

	@Test
	public void requestWithoutKeyGetsNoAnswerAndStaysInTheHandshake() throws Exception {
		handler.messageReceived(session, new WebsocketProtocolHandshake6455(upgradeHeaders(), "chat"));
		assertTrue(written.isEmpty());
		assertEquals(0, WebsocketsSessionAttributes.getSessionAttributes(session).getVersion());
	}

	@Test
	public void metadataNotifyIsPushedToTheSessionAndAudioIsNot() throws Exception {
		// a metadata session's connection as sessionCreated sets it after the gate
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		WebsocketsMinaConnection conn = new WebsocketsMinaConnection();
		conn.setIOSession(session);
		attributes.setConnection(conn);
		MetaDataHandler metaHandler = new MetaDataHandler(attributes);
		Output amf = new Output(IoBuffer.allocate(64).setAutoExpand(true));
		amf.writeString("onMetaData");
		amf.writeMap(new HashMap<Object, Object>());
		metaHandler.packetReceived(null, new Notify(amf.buf().flip()));
		metaHandler.packetReceived(null, new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xaf, 1, 0 })));
		assertEquals(1, written.size());
		// one text frame; with the hidden keys the metadata carries only the notify's name
		assertTrue(written.get(0), written.get(0).contains("\"onMetaData\""));
	}

	@Test
	public void sessionRefusedByTheGateClosesQuietly() throws Exception {
		// the gate closes the session before it gets a connection
		handler.sessionClosed(session);
	}

}
