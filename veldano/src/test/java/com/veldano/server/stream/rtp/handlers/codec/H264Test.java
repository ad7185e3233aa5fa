/*
 * Tests the H.264 RTP codec both ways. After an AVC configuration, a 5000-byte IDR NAL unit is
 * sent as SPS, PPS and four FU-A fragments, each at most 1400 bytes and stamped 90000 ticks, with
 * the marker on the last. The depacketizer rebuilds the configuration and one FLV key frame, and
 * when one fragment is missing it yields no non-config video frame.
 */
package com.veldano.server.stream.rtp.handlers.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.server.stream.rtp.RTPPacket;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.net.rtmp.event.VideoData;

public class H264Test {

	// SPS and PPS of a 1920x1080 baseline stream from the x264 encoder
	private static final byte[] SPS = CodecTestSupport.hex("6742c028d900780227e584000003000400000300ca3c60c920");

	private static final byte[] PPS = CodecTestSupport.hex("68cb83cb20");

	/**
	 * The FLV AVC sequence header is 0x17, 0 and three bytes of composition time, then the
	 * configuration record: version 1, profile, compatibility and level from SPS bytes 1 to 3,
	 * 0xFF, and 0xE1 for one SPS. Offsets: 5 + 6 + a 2-byte length puts the SPS at byte 13.
	 */
	private static VideoData config() {
		IoBuffer buf = IoBuffer.allocate(64).setAutoExpand(true);
		buf.put(new byte[] { 0x17, 0, 0, 0, 0, 1, SPS[1], SPS[2], SPS[3], (byte) 0xFF, (byte) 0xE1 });
		buf.putShort((short) SPS.length).put(SPS).put((byte) 1).putShort((short) PPS.length).put(PPS);
		buf.flip();
		return new VideoData(buf);
	}

	/**
	 * An FLV key frame is 0x17, then 1 for a NAL unit, 0 composition time, and one 4-byte
	 * length-prefixed NAL: 9 bytes before the NAL.
	 */
	private static VideoData keyFrame(byte[] nal, int timestamp) {
		IoBuffer buf = IoBuffer.allocate(9 + nal.length);
		buf.put(new byte[] { 0x17, 1, 0, 0, 0 }).putInt(nal.length).put(nal);
		buf.flip();
		VideoData video = new VideoData(buf);
		video.setTimestamp(timestamp);
		return video;
	}

	/**
	 * Random bytes with a fixed seed (1); the first byte 0x65 has NRI 3 and type 5 (IDR).
	 */
	private static byte[] idr(int size) {
		byte[] nal = new byte[size];
		new Random(1).nextBytes(nal);
		nal[0] = 0x65;
		return nal;
	}

	@Test
	public void largeNalGoesOutAsFuAAndComesBackAsOneFrame() throws Exception {
		H264 packetizer = new H264();
		// The configuration gives no packets, but its SPS and PPS are sent ahead of the next key
		// frame.
		assertTrue(packetizer.addData(config()).isEmpty());
		byte[] nal = idr(5000);
		List<RTPPacket> packets = packetizer.addData(keyFrame(nal, 1000));

		// SPS and PPS ahead of the key frame, then 4 FU-A fragments of the IDR slice
		assertEquals(6, packets.size());
		assertArrayEquals(SPS, packets.get(0).getPayLoad());
		assertArrayEquals(PPS, packets.get(1).getPayLoad());
		byte[] first = packets.get(2).getPayLoad();
		byte[] last = packets.get(5).getPayLoad();
		// FU indicator 0x7C = NRI bits 0x60 | type 28.
		assertEquals(0x7C, first[0] & 0xFF); // NRI of the slice, type 28
		assertEquals(0x85, first[1] & 0xFF); // start bit, type 5
		// FU headers: 0x85 = start bit 0x80 | type 5 on the first fragment, 0x45 = end bit 0x40 |
		// type 5 on the last.
		assertEquals(0x45, last[1] & 0xFF); // end bit, type 5
		for (int i = 0; i < packets.size(); i++) {
			assertEquals(i == 5, packets.get(i).getHeader().hasMarkerFlag());
			// 1000 ms at 90 kHz is 90000 ticks, shared by all six packets.
			assertEquals(90000, packets.get(i).getHeader().getTimestamp());
			assertTrue(packets.get(i).getPayLoad().length <= 1400);
		}

		List<Object> events = CodecTestSupport.depacketize(new H264(), packets);
		assertEquals(2, events.size());
		VideoData avcConfig = (VideoData) events.get(0);
		assertTrue(avcConfig.isConfig());
		byte[] cfg = CodecTestSupport.body(avcConfig.getData());
		// The rebuilt configuration has the SPS at byte 13, as in the config helper above.
		assertArrayEquals(SPS, Arrays.copyOfRange(cfg, 13, 13 + SPS.length));
		byte[] frame = CodecTestSupport.body(((VideoData) events.get(1)).getData());
		assertEquals(0x17, frame[0]);
		assertEquals(1, frame[1]);
		// The length prefix at bytes 5 to 8 equals the NAL size, and the NAL follows from byte 9.
		assertEquals(nal.length, IoBuffer.wrap(frame, 5, 4).getInt());
		assertArrayEquals(nal, Arrays.copyOfRange(frame, 9, frame.length));
	}

	@Test
	public void lostFragmentDropsTheNalUnit() throws Exception {
		H264 packetizer = new H264();
		List<RTPPacket> packets = packetizer.addData(keyFrame(idr(5000), 0));
		// The packet at index 1 is numbered but not sent, leaving a gap in the sequence.
		List<Object> events = CodecTestSupport.depacketize(new H264(), packets, 1);
		for (Object event : events) {
			// Configuration events may still arrive; a non-config video frame must not.
			assertFalse(event instanceof VideoData && !((VideoData) event).isConfig());
		}
	}

}
