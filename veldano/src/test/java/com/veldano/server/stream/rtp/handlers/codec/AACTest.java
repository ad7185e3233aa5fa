/*
 * Tests the AAC RTP codec both ways. A large access unit must be split over three packets, each
 * with one AU header giving the whole size, the marker on the last packet and the timestamp on the
 * 44.1 kHz clock, and it must come back whole after CodecTestSupport.depacketize. A packet
 * carrying two AU headers must give two frames whose timestamps are one access unit apart at 48
 * kHz.
 */
package com.veldano.server.stream.rtp.handlers.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.server.stream.rtp.RTPPacket;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.net.rtmp.event.AudioData;

public class AACTest {

	private static AudioData audio(byte[] body, int timestamp) {
		AudioData audio = new AudioData(IoBuffer.wrap(body));
		audio.setTimestamp(timestamp);
		return audio;
	}

	/**
	 * Random bytes with a fixed seed (2), so every run gets the same frame; the first two bytes
	 * are overwritten with the FLV raw-AAC header, giving size + 2 bytes in all.
	 */
	private static byte[] rawFrame(int size) {
		byte[] body = new byte[size + 2];
		new Random(2).nextBytes(body);
		body[0] = (byte) 0xAF;
		body[1] = 1;
		return body;
	}

	@Test
	public void largeAccessUnitIsFragmentedWithAuHeadersAndJoinedAgain() throws Exception {
		AAC packetizer = new AAC();
		// AAC LC, 44.1 kHz (index 4), stereo
		assertTrue(packetizer.addData(audio(new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }, 0)).isEmpty());
		byte[] frame = rawFrame(3000);
		List<RTPPacket> packets = packetizer.addData(audio(frame, 1000));

		assertEquals(3, packets.size());
		for (int i = 0; i < packets.size(); i++) {
			byte[] payload = packets.get(i).getPayLoad();
			assertEquals(16, ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF)); // one 16-bit AU header
			// Each AU header holds a 13-bit size and a 3-bit index; 3000 << 3 = 24000, and
			// shifting right by 3 gives back 3000.
			assertEquals(3000, (((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF)) >> 3); // whole AU size
			assertEquals(i == 2, packets.get(i).getHeader().hasMarkerFlag());
			// 1000 ms at 44100 Hz is 44100 ticks.
			assertEquals(44100, packets.get(i).getHeader().getTimestamp()); // 1 s at the 44.1 kHz clock
		}

		// A fresh AAC, without the configuration, rebuilds one AudioData equal to the original
		// frame, header bytes included.
		List<Object> events = CodecTestSupport.depacketize(new AAC(), packets);
		assertEquals(1, events.size());
		assertArrayEquals(frame, CodecTestSupport.body(((AudioData) events.get(0)).getData()));
	}

	@Test
	public void packetWithTwoAccessUnitsGivesTwoFramesOneAuApart() throws Exception {
		AAC packetizer = new AAC();
		packetizer.setClock(48000);
		// A real packet header is reused, and its payload is replaced below.
		RTPPacket packet = packetizer.addData(audio(rawFrame(10), 0)).get(0);
		// AU-headers-length 32 bits means two headers, with sizes 10 << 3 and 20 << 3, that is 10
		// and 20 bytes.
		byte[] payload = new byte[] { 0, 32, 0, 10 << 3, 0, (byte) (20 << 3) };
		byte[] both = new byte[payload.length + 30];
		System.arraycopy(payload, 0, both, 0, payload.length);
		// The first AU is filled with 1s and the second with 2s, so their order can be checked.
		Arrays.fill(both, payload.length, payload.length + 10, (byte) 1);
		Arrays.fill(both, payload.length + 10, both.length, (byte) 2);
		packet.setPayLoad(both);

		AAC depacketizer = new AAC();
		depacketizer.setClock(48000);
		List<Object> events = CodecTestSupport.depacketize(depacketizer, Arrays.asList(packet));
		assertEquals(2, events.size());
		AudioData second = (AudioData) events.get(1);
		assertEquals(12, CodecTestSupport.body(((AudioData) events.get(0)).getData()).length);
		// Each frame gets the 2-byte FLV header: 10 + 2 = 12 and 20 + 2 = 22.
		assertEquals(22, CodecTestSupport.body(second.getData()).length);
		// Byte 2 is the first data byte of the second AU.
		assertEquals(2, CodecTestSupport.body(second.getData())[2]);
		// 1024 samples at 48000 Hz is 21.33 ms, stored as 21.
		assertEquals(21, second.getTimestamp()); // 1024 samples at 48 kHz
	}

}
