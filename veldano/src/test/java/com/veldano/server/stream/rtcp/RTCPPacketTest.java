package com.veldano.server.stream.rtcp;

import static org.junit.Assert.assertEquals;

import com.veldano.server.stream.rtp.PacketReader;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;

public class RTCPPacketTest {

	/** A sender report as PlayHandler fills it: 2 s after the RTP offset at 90 kHz. */
	static RTCPPacket senderReport() {
		long offset = 1500000000000L;
		RTCPPacket packet = new RTCPPacket();
		RTCPHeader header = packet.getHeader();
		header.setVersion((byte) 2);
		header.setPaddingFlag(false);
		header.setRc((byte) 0);
		header.setPacketType((byte) 200);
		header.setSsrc(0x12345678L);
		RTCPSenderInfo info = header.getSenderInfo();
		info.setNtpTimeStamp(offset + 2250);
		info.setRTPSampleRate(90000);
		info.setRTPOffset(offset);
		info.calculateRTP();
		info.setSendersPacketCount(7);
		info.setSendersOctetCount(1000);
		return packet;
	}

	@Test
	public void senderReportHasRfc3550LayoutAndReadsBack() throws Exception {
		IoBuffer buf = IoBuffer.allocate(64);
		senderReport().serialize(buf);
		buf.flip();
		assertEquals(28, buf.remaining());
		assertEquals(0x80, buf.get() & 0xFF); // V=2, P=0, RC=0
		assertEquals(200, buf.get() & 0xFF);
		assertEquals(6, buf.getShort()); // length in words minus one
		assertEquals(0x12345678, buf.getInt());
		assertEquals(1500000002L + 2208988800L, buf.getInt() & 0xFFFFFFFFL); // NTP seconds since 1900
		assertEquals(1L << 30, buf.getInt() & 0xFFFFFFFFL); // 0.25 s as NTP fraction
		assertEquals(2250 * 90, buf.getInt()); // RTP time of the NTP time
		assertEquals(7, buf.getInt());
		assertEquals(1000, buf.getInt());
		byte[] wire = new byte[28];
		buf.rewind();
		buf.get(wire);
		RTCPPacket read = (RTCPPacket) PacketReader.readPacket(wire);
		assertEquals(72, read.getPayloadType()); // 200 in the 7 bits of an RTP payload type
		assertEquals(2250 * 90, read.getHeader().getSenderInfo().getRtpTimeStamp());
		assertEquals(1500000002250L, read.getHeader().getSenderInfo().getNtpTimeStamp());
	}

}
