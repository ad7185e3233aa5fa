/*
 * Tests the RTSP side of a connection built as the IO handler would build it. Interleaved '$'
 * frames are fed to TCPTransportHandler.decodeRtp through a loop that mimics MINA's codec filter,
 * and track codecs that only record packets show what reaches each payload type: split reads,
 * zero-length frames, frames of a track with no codec, and RTCP sender reports that set the
 * codec's RTP offset. The last test checks that RTSPEncoder writes a response with the same text
 * as its toString.
 */
package com.veldano.server.stream.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtp.RTPStreamPacket;
import com.veldano.server.stream.rtp.handlers.codec.RTPCodec;
import com.veldano.server.stream.rtsp.handlers.TCPTransportHandler;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;
import com.veldano.server.stream.sdp.MediaAnnouncement;
import com.veldano.server.stream.sdp.MediaFormat;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RTSPCodecTest {

	/** Codec of a published track; keeps what the transport hands it. */
	static class TrackCodec implements RTPCodec {
		final List<Packet> packets = new ArrayList<Packet>();
		SDPTrack track;
		Long rtpOffset;
		int streamId;
		public void addPacket(Packet packet, ProtocolDecoderOutput out) { packets.add(packet); }
		public List<RTPPacket> addData(IRTMPEvent msg) { return null; }
		public IEvent getPrivateData(long desiredTimestamp) { return null; }
		public void setClock(int clock) { }
		public SDPTrack getTrack() { return track; }
		public void setTrack(SDPTrack track) { this.track = track; }
		public void setTransport(Transport transport) { }
		public Transport getTransport() { return Transport.TCP; }
		public int getControlId() { return 0; }
		public void setControlId(int controlId) { }
		/**
		 * The transport stores the RTP offset from a sender report here, where the test can read
		 * it.
		 */
		public Long getRtpOffset() { return rtpOffset; }
		public void setRtpOffset(Long offset) { rtpOffset = offset; }
		public void setStreamId(int id) { streamId = id; }
		public int getStreamId() { return streamId; }
	}

	/**
	 * Discards everything; the track codecs record packets themselves.
	 */
	static final ProtocolDecoderOutput NO_OUTPUT = new ProtocolDecoderOutput() {
		public void write(Object message) { }
		public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter, org.apache.mina.core.session.IoSession session) { }
	};

	DummySession session;
	RTSPMinaConnection conn;

	@Before
	public void connect() {
		session = new DummySession();
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
		// as RTSPMinaIOHandler.sessionCreated builds them after the licence gate
		conn = new RTSPMinaConnection();
		conn.setHandler(new RTSPHandler());
		conn.setIoSession(session);
		// Creates the attributes that transport() and the SDP test later fill in.
		ClientSessionAttributes.get(conn);
	}

	@After
	public void shutdown() {
		// Stops the connection's executor after each test.
		conn.executor.shutdownNow();
	}

	/**
	 * The content string is what the transport compares against; "video" marks a video track.
	 */
	static TrackCodec codec(String content) {
		TrackCodec codec = new TrackCodec();
		codec.track = new SDPTrack();
		codec.track.announcement = new MediaAnnouncement();
		codec.track.announcement.content = content;
		return codec;
	}

	/**
	 * Interleaved framing: '$', the channel, a 2-byte length, then the packet; a 32-byte packet on
	 * channel 2 becomes 24 02 00 20 followed by 36 bytes in all.
	 */
	static byte[] frame(int channel, byte[] packet) {
		IoBuffer buf = IoBuffer.allocate(4 + packet.length);
		buf.put((byte) '$').put((byte) channel).putShort((short) packet.length).put(packet).flip();
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		return bytes;
	}

	/** The connection's interleaved transport with the codec of one published track. */
	TCPTransportHandler transport(int payloadType, TrackCodec codec) {
		Map<Integer, RTPCodec> codecs = new HashMap<Integer, RTPCodec>();
		codecs.put(payloadType, codec);
		ClientSessionAttributes.get(conn).setCodecMap(codecs);
		return new TCPTransportHandler(conn);
	}

	/** Feeds bytes as MINA's codec filter does: decode is called while the buffer has data. */
	static void feed(TCPTransportHandler transport, DummySession session, byte[] bytes, int from, int to) throws Exception {
		IoBuffer in = IoBuffer.wrap(bytes, from, to - from);
		while (in.hasRemaining()) {
			transport.decodeRtp(session, in, NO_OUTPUT);
		}
	}

	@Test
	public void interleavedRtpFrameSplitOverTwoReadsReachesTheTrackCodec() throws Exception {
		TrackCodec video = codec("video");
		TCPTransportHandler transport = transport(96, video);

		byte[] rtp = new byte[12 + 20];
		rtp[0] = (byte) 0x80;
		rtp[1] = (byte) (0x80 | 96); // marker, payload type 96
		// Sequence 0x0102 = 258.
		rtp[2] = 0x01; rtp[3] = 0x02; // sequence 258
		// Byte 7 is the low byte of the timestamp, so the timestamp is 90.
		rtp[7] = 90; // timestamp 90
		for (int i = 12; i < rtp.length; i++) {
			rtp[i] = (byte) i;
		}
		byte[] bytes = frame(2, rtp);
		// 10 bytes are the 4-byte frame header and 6 bytes of the RTP header, which is not a
		// complete packet, so nothing may reach the codec yet.
		feed(transport, session, bytes, 0, 10);
		assertTrue(video.packets.isEmpty());
		// The remaining 26 bytes complete the frame.
		feed(transport, session, bytes, 10, bytes.length);

		assertEquals(1, video.packets.size());
		RTPStreamPacket packet = (RTPStreamPacket) video.packets.get(0);
		assertEquals(96, packet.getPayloadType());
		assertEquals(258, packet.sequenceNumber);
		assertEquals(90, packet.getTimestamp());
		assertArrayEquals(java.util.Arrays.copyOfRange(rtp, 12, rtp.length), packet.payload);
	}

	@Test
	public void interleavedReadWithAZeroLengthFrameDecodesTheFramesAfterIt() throws Exception {
		byte[] rtp = new byte[12 + 4];
		rtp[0] = (byte) 0x80;
		rtp[1] = 96;
		// The empty frame is just its 4-byte header with length 0; each full frame is 4 + 16 = 20
		// bytes.
		byte[] empty = frame(2, new byte[0]), one = frame(2, rtp);
		IoBuffer read = IoBuffer.allocate(empty.length + 2 * one.length).put(empty).put(one).put(one);
		TrackCodec video = codec("video");
		// The buffer is exactly 44 bytes, so position marks the end of the data.
		feed(transport(96, video), session, read.array(), 0, read.position());

		// The zero-length frame yields nothing, and both frames after it arrive.
		assertEquals(2, video.packets.size());
	}

	@Test
	public void interleavedFrameOfATrackWithoutCodecIsDroppedAndTheFrameAfterItDecoded() throws Exception {
		// an announced track whose encoding no codec class serves
		SDPTrack data = new SDPTrack();
		data.announcement = new MediaAnnouncement();
		data.format = new MediaFormat();
		// Payload type 98 is announced with an encoding for which no codec class exists.
		data.format.payloadType = "98";
		data.format.encoding = "vnd.onvif.metadata";
		SessionDescription sdp = new SessionDescription();
		sdp.tracks.add(data);
		// The SDP goes on the attributes, so the transport can look up payload type 98.
		ClientSessionAttributes.get(conn).setSDP(sdp);
		byte[] unknown = new byte[12 + 4], rtp = new byte[12 + 4];
		unknown[0] = rtp[0] = (byte) 0x80;
		unknown[1] = 98;
		rtp[1] = 96;
		// Channel 4 carries the type-98 packet and channel 2 the type-96 packet; only the 40
		// written bytes are fed.
		IoBuffer read = IoBuffer.allocate(64).put(frame(4, unknown)).put(frame(2, rtp));
		TrackCodec video = codec("video");
		feed(transport(96, video), session, read.array(), 0, read.position());

		// The unknown frame is skipped: the video codec gets only its own packet, and the session
		// stays open.
		assertEquals(1, video.packets.size());
		assertTrue(session.isConnected());
	}

	@Test
	public void rtcpSenderReportOnTheAudioControlChannelSetsTheRtpOffset() throws Exception {
		// the track content is compared with a hidden string ("" in this build)
		TrackCodec audio = codec("");
		// Payload type 97; the sender report arrives on channel 1.
		TCPTransportHandler transport = transport(97, audio);

		IoBuffer sr = IoBuffer.allocate(28);
		// V=2 (0x80), packet type 200 (sender report), length 6, i.e. 28 bytes / 4 - 1, and SSRC
		// 1234.
		sr.put((byte) 0x80).put((byte) 200).putShort((short) 6).putInt(1234);
		// NTP seconds 0xE0000000, fraction 0, RTP timestamp 48000, 10 packets and 1000 octets.
		sr.putInt(0xE0000000).putInt(0).putInt(48000).putInt(10).putInt(1000).flip();
		byte[] rtcp = new byte[28];
		sr.get(rtcp);
		byte[] bytes = frame(1, rtcp);
		feed(transport, session, bytes, 0, bytes.length);

		// The offset taken is the report's RTP timestamp, 48000.
		assertEquals(Long.valueOf(48000), audio.getRtpOffset());
		// The report is consumed by the transport and never passed to the codec as a packet.
		assertTrue(audio.packets.isEmpty());
	}

	@Test
	public void encoderWritesTheResponseWithStatusLineAndHeaders() throws Exception {
		RTSPMessage response = new RTSPMessage(MessageType.RESPONSE);
		response.setStatusLine(new RTSPStatusLine("RTSP/1.0", "200", "OK"));
		response.addHeader("CSeq", "7");
		response.addHeader("Session", "12345");
		final List<Object> written = new ArrayList<Object>();
		// Collects each written buffer; merging and flushing are not needed here.
		new RTSPEncoder().encode(session, response, new ProtocolEncoderOutput() {
			public void write(Object encodedMessage) { written.add(encodedMessage); }
			public void mergeAll() { }
			public WriteFuture flush() { return null; }
		});

		assertEquals(1, written.size());
		IoBuffer buf = (IoBuffer) written.get(0);
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		String text = new String(bytes);
		// The encoded bytes must match the message's toString exactly.
		assertEquals(response.toString(), text);
		assertTrue(text.startsWith("RTSP/1.0"));
		int status = text.indexOf("200");
		int reason = text.indexOf("OK", status);
		int cseq = text.indexOf("CSeq", reason);
		int cseqValue = text.indexOf("7", cseq);
		int sessionHeader = text.indexOf("Session", cseqValue);
		// Order check: status code, reason, CSeq and its value, then the Session header and its
		// value, each found after the one before.
		assertTrue(status > 0 && reason > status && cseq > reason && cseqValue > cseq);
		assertTrue(sessionHeader > cseqValue && text.indexOf("12345", sessionHeader) > sessionHeader);
	}

}
