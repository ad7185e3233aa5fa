/*
 * Round-trips one RTP packet through RTPProtocolEncoder and RTPProtocolDecoder, with stand-alone
 * MINA outputs and a null session. The marker, payload type 97, sequence 65000, timestamp
 * 0xFFFFFF00 and SSRC 0xCAFEBABE all have the top bit of their field set, so any signed reading
 * would break the equality checks; the 5 payload bytes must come back unchanged.
 */
package com.veldano.server.stream.rtp.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.server.stream.rtp.RTPHeader;
import com.veldano.server.stream.rtp.RTPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.filter.codec.AbstractProtocolEncoderOutput;
import org.junit.Test;

public class RTPProtocolCodecTest {

	@Test
	public void packetEncodedAndDecodedKeepsHeaderAndPayload() throws Exception {
		RTPPacket packet = new RTPPacket();
		RTPHeader header = packet.getHeader();
		header.setMarkerFlag(true);
		header.setPayloadType((byte) 97);
		header.setSequenceNumber(65000);
		header.setTimestamp(0xFFFFFF00L);
		header.setSsrc(0xCAFEBABEL);
		packet.setPayLoad(new byte[] { 1, 2, 3, 4, 5 });

		// Queues each encoded buffer; flush is not needed, because the test polls the queue
		// directly.
		AbstractProtocolEncoderOutput encoded = new AbstractProtocolEncoderOutput() {
			public WriteFuture flush() {
				return null;
			}
		};
		// A null session is enough for the encoder.
		new RTPProtocolEncoder().encode(null, packet, encoded);
		IoBuffer wire = (IoBuffer) encoded.getMessageQueue().poll();
		// A 12-byte fixed header plus 5 payload bytes, so no CSRC or extension was written.
		assertEquals(12 + 5, wire.remaining());

		AbstractProtocolDecoderOutput decoded = new AbstractProtocolDecoderOutput() {
			public void flush(NextFilter nextFilter, IoSession session) {
			}
		};
		// doDecode returns true when it has decoded a complete packet from the buffer.
		assertTrue(new RTPProtocolDecoder().doDecode(null, wire, decoded));
		RTPPacket read = (RTPPacket) decoded.getMessageQueue().poll();
		RTPHeader h = read.getHeader();
		// The version was never set; 2 comes from the packet's defaults.
		assertEquals(2, h.getVersion());
		assertTrue(h.hasMarkerFlag());
		assertEquals(97, h.getPayloadType());
		assertEquals(65000, h.getSequenceNumber());
		assertEquals(0xFFFFFF00L, h.getTimestamp());
		assertEquals(0xCAFEBABEL, h.getSsrc());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, read.getPayLoad());
	}

}
