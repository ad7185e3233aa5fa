/*
 * Feeds PacketReader.readPacket hand-built byte arrays. One is an RTP packet using every optional
 * header part, and it must yield an RTPStreamPacket whose payload excludes the CSRC, the extension
 * and the padding. The other is a data packet whose timestamp is read as unsigned and converted
 * from 90 kHz ticks.
 */
package com.veldano.server.stream.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;

public class PacketReaderTest {

	@Test
	public void readsRtpPacketPastCsrcExtensionAndPadding() throws Exception {
		IoBuffer buf = IoBuffer.allocate(64);
		buf.put((byte) 0xB1); // V=2, padding, extension, one CSRC
		buf.put((byte) (0x80 | 96)); // marker, PT 96
		// Sequence 0xFFFE must come back as 65534, not as a negative value.
		buf.putShort((short) 0xFFFE);
		buf.putInt(0xF0000000);
		buf.putInt(0x01020304);
		buf.putInt(0x0A0B0C0D); // CSRC
		// Profile 0xBEDE, a length of 1 word, then that zero word: 8 bytes in all.
		buf.putShort((short) 0xBEDE).putShort((short) 1).putInt(0); // one-word extension
		buf.put(new byte[] { 9, 8, 7 });
		// The last padding byte gives the padding length including itself; 30 bytes minus 12
		// header, 4 CSRC, 8 extension and 3 padding leaves the 3 payload bytes.
		buf.put(new byte[] { 0, 0, 3 }); // three octets of padding
		buf.flip();
		Packet packet = PacketReader.readPacket(bytes(buf));
		assertTrue(packet instanceof RTPStreamPacket);
		RTPStreamPacket rtp = (RTPStreamPacket) packet;
		assertEquals(96, rtp.getPayloadType());
		assertTrue(rtp.marker);
		assertEquals(0xFFFE, rtp.sequenceNumber);
		assertEquals(0xF0000000, rtp.getTimestamp());
		assertEquals(0x01020304L, rtp.ssrc);
		assertArrayEquals(new byte[] { 9, 8, 7 }, rtp.payload);
	}

	@Test
	public void dataPacketTimestampWithTheTopBitSetIsReadUnsigned() throws Exception {
		// 12 header bytes plus a 2-byte payload.
		byte[] buffer = new byte[12 + 2]; // the payload: an empty string
		buffer[1] = (byte) DataPacket.TYPE_SHARED_OBJECT;
		// Byte 4 is the high byte of the 32-bit timestamp field.
		buffer[4] = (byte) 0xB4; // 0xB4000000 ticks of the 90 kHz clock
		DataPacket packet = (DataPacket) PacketReader.readPacket(buffer);
		// 0xB4000000 ticks is 3019898880, and 3019898880 / 90 = 33554432 = 0x2000000; read as
		// signed, it would have been negative.
		assertEquals(0x2000000L, packet.timeStamp);
	}

	/**
	 * Copies the remaining bytes and advances the buffer to its limit.
	 */
	private static byte[] bytes(IoBuffer buf) {
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		return bytes;
	}

}
