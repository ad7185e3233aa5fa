/*
 * Feeds raw bytes to WebsocketsProtocolDecoder through RecordingDecoder, which keeps the last JSON
 * handed to processPacket. The session is marked as a fragmenting transport with version 13, so
 * the decoder reads frames instead of a handshake. Data frames end up in seen, while pongs and
 * completed handshakes go into out's message queue. The tests cover masked text, ping to pong, a
 * 16-bit extended length produced by encodeFrame, frames and handshakes split across reads, and
 * two frames in one read.
 */
package com.veldano.server.html5.websockets.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.veldano.server.html5.websockets.net.handshake.WebsocketProtocolHandshake6455;
import com.veldano.server.html5.websockets.net.response.IAppDataResponse;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.secondscreen.io.BMPacket;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Before;
import org.junit.Test;

public class WebsocketsProtocolDecoderTest {

	/**
	 * maskedFrame XORs payload byte i with MASK[i % 4], as the decoder must undo.
	 */
	private static final byte[] MASK = { 0x37, (byte) 0xfa, 0x21, 0x3d };

	/** Notes the JSON each data frame is read as. */
	static class RecordingDecoder extends WebsocketsProtocolDecoder {
		/**
		 * Stays null until a data frame has been fully received and parsed.
		 */
		JsonObject seen;

		@Override
		public BMPacket processPacket(JsonObject json) {
			seen = json;
			return super.processPacket(json);
		}
	}

	private DummySession session;

	private RecordingDecoder decoder;

	private AbstractProtocolDecoderOutput out;

	@Before
	public void handshakeDone() {
		session = new DummySession();
		// fragmenting like TCP, so the decoder keeps what is incomplete
		session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true, InetSocketAddress.class, IoSessionConfig.class, Object.class));
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
		// a session whose handshake is done, as the IO handler leaves it
		WebsocketsSessionAttributes.getSessionAttributes(session).setVersion(13);
		decoder = new RecordingDecoder();
		// flush does nothing, so decoded messages stay in the queue where the tests can read them.
		out = new AbstractProtocolDecoderOutput() {
			@Override
			public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter, org.apache.mina.core.session.IoSession s) {
			}
		};
	}

	/** A client frame as RFC 6455 wants it: final, masked, payload under 126 bytes. */
	static byte[] maskedFrame(int opCode, byte[] data) {
		// Two header bytes plus four mask bytes come before the payload. A 13-byte payload gives a
		// 19-byte frame.
		byte[] frame = new byte[6 + data.length];
		frame[0] = (byte) (0x80 | opCode);
		// The mask bit is set, and the length fits in seven bits only below 126.
		frame[1] = (byte) (0x80 | data.length);
		System.arraycopy(MASK, 0, frame, 2, 4);
		for (int i = 0; i < data.length; i++) {
			frame[6 + i] = (byte) (data[i] ^ MASK[i % 4]);
		}
		return frame;
	}

	private void decode(byte[] bytes) throws Exception {
		decoder.decode(session, IoBuffer.wrap(bytes), out);
	}

	@Test
	public void maskedTextFrameDecodesToItsPayload() throws Exception {
		decode(maskedFrame(1, "{\"greeting\":\"hello\",\"n\":7}".getBytes(StandardCharsets.UTF_8)));
		assertEquals("hello", decoder.seen.get("greeting").getAsString());
		assertEquals(7, decoder.seen.get("n").getAsInt());
	}

	@Test
	public void maskedPingIsAnsweredWithAPongCarryingItsData() throws Exception {
		byte[] data = "are you there".getBytes(StandardCharsets.US_ASCII);
		// Opcode 9 is a ping. The decoder is expected to put an answering pong in the output
		// queue.
		decode(maskedFrame(9, data));
		assertEquals(1, out.getMessageQueue().size());
		IoBuffer pong = ((IAppDataResponse) out.getMessageQueue().poll()).getResponse();
		byte[] bytes = new byte[pong.remaining()];
		pong.get(bytes);
		assertEquals((byte) 0x8a, bytes[0]); // final pong
		// A second byte equal to the data length, 13, means the mask bit is clear and the short
		// length form is used.
		assertEquals(data.length, bytes[1]); // unmasked, short length
		assertArrayEquals(data, Arrays.copyOfRange(bytes, 2, bytes.length));
	}

	@Test
	public void encodedFrameWithExtendedLengthDecodesBack() throws Exception {
		JsonObject json = new JsonObject();
		char[] text = new char[300];
		Arrays.fill(text, 'x');
		json.addProperty("text", new String(text));
		// The JSON {"text":"x..."} is 311 bytes, more than 125, so encodeFrame must write the 126
		// marker followed by a two-byte length. The frame is unmasked, and the decoder still
		// accepts it.
		byte[] frame = WebsocketsMinaConnection.encodeFrame(0x1, json.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(126, frame[1]); // 16-bit extended length
		decode(frame);
		// JsonObject equality compares content, so this checks that the whole payload came
		// through.
		assertEquals(json, decoder.seen);
	}

	@Test
	public void frameSplitOverReadsIsDecodedOnceComplete() throws Exception {
		byte[] frame = maskedFrame(1, "{\"part\":true}".getBytes(StandardCharsets.UTF_8));
		// the first read ends inside the mask, the second inside the payload
		decode(Arrays.copyOfRange(frame, 0, 3));
		decode(Arrays.copyOfRange(frame, 3, 9));
		assertNull(decoder.seen);
		decode(Arrays.copyOfRange(frame, 9, frame.length));
		assertTrue(decoder.seen.get("part").getAsBoolean());
	}

	@Test
	public void handshakeSplitOverTwoReadsIsDecodedOnceComplete() throws Exception {
		// a session before its handshake
		WebsocketsSessionAttributes.getSessionAttributes(session).setVersion(0);
		String request = "GET /chat HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n";
		// The request has no blank line at its end yet, so it must be held back.
		decode(request.getBytes(StandardCharsets.US_ASCII));
		assertTrue(out.getMessageQueue().isEmpty());
		// the empty line that ends the request comes in the next read
		decode("\r\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals(1, out.getMessageQueue().size());
		assertTrue(out.getMessageQueue().poll() instanceof WebsocketProtocolHandshake6455);
	}

	@Test
	public void textFrameAndPingInOneReadAreEachDecodedOnce() throws Exception {
		byte[] text = maskedFrame(1, "{\"first\":true}".getBytes(StandardCharsets.UTF_8));
		// An empty ping is six bytes, header plus mask.
		byte[] ping = maskedFrame(9, new byte[0]);
		byte[] both = Arrays.copyOf(text, text.length + ping.length);
		System.arraycopy(ping, 0, both, text.length, ping.length);
		decode(both);
		assertTrue(decoder.seen.get("first").getAsBoolean());
		// Only the pong appears in the queue, because the text frame went to processPacket and not
		// to the output.
		assertEquals(1, out.getMessageQueue().size());
		assertTrue(out.getMessageQueue().poll() instanceof IAppDataResponse);
	}

}
