/*
 * Feeds little-endian int frames to MultiscreenProtocolDecoder over a ProtocolCodecSession. The
 * first frame of a session is the protocol version: length 4, then the version. Decoding it puts a
 * SecondScreenProtocolVersion in the output and sets a session flag. Later frames are
 * length-prefixed packets. The tests cover a version frame split across reads, several frames in
 * one read, and a negative length that closes the session.
 */
package com.veldano.server.secondscreen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class MultiscreenProtocolDecoderTest {

	/**
	 * Writes each int in four little-endian bytes, then flips the buffer so it reads from position
	 * 0.
	 */
	private static IoBuffer ints(int... values) {
		IoBuffer buf = IoBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			buf.putInt(v);
		}
		buf.flip();
		return buf;
	}

	@Test
	public void partialVersionFrameIsParkedUntilTheRestArrives() throws Exception {
		MultiscreenProtocolDecoder decoder = new MultiscreenProtocolDecoder();
		ProtocolCodecSession session = new ProtocolCodecSession();
		// An eight-byte frame: length 4 followed by version 3.
		IoBuffer frame = ints(4, 3);
		// The first 6 bytes hold the full length but only half of the version, so nothing is
		// decoded and the flag stays unset.
		decoder.decode(session, IoBuffer.wrap(frame.array(), 0, 6), session.getDecoderOutput());
		assertTrue(session.getDecoderOutputQueue().isEmpty());
		assertFalse(SecondScreenSessionAttributes.hasReadProtocolVersion(session));
		// The last 2 bytes complete the frame, which decodes to a version whose toString is "3".
		decoder.decode(session, IoBuffer.wrap(frame.array(), 6, 2), session.getDecoderOutput());
		Object decoded = session.getDecoderOutputQueue().poll();
		assertTrue(decoded instanceof SecondScreenProtocolVersion);
		assertEquals("3", decoded.toString());
		assertTrue(SecondScreenSessionAttributes.hasReadProtocolVersion(session));
	}

	@Test
	public void versionAndPacketsSharingOneReadAreAllTakenInTurn() throws Exception {
		MultiscreenProtocolDecoder decoder = new MultiscreenProtocolDecoder();
		ProtocolCodecSession session = new ProtocolCodecSession();
		// the version frame, then two packet frames of two bytes each
		IoBuffer read = IoBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		// The version frame takes 4 + 4 bytes, and each packet frame 4 + 2, for 20 bytes in total,
		// which fills the allocation.
		read.putInt(4).putInt(3).putInt(2).putShort((short) 0).putInt(2).putShort((short) 0).flip();
		decoder.decode(session, read, session.getDecoderOutput());
		assertTrue(session.getDecoderOutputQueue().poll() instanceof SecondScreenProtocolVersion);
		// both packet frames are taken in this read (the hidden markers leave them without a packet)
		assertEquals(0, read.remaining());
	}

	@Test
	public void negativeFrameLengthClosesTheSession() throws Exception {
		MultiscreenProtocolDecoder decoder = new MultiscreenProtocolDecoder();
		ProtocolCodecSession session = new ProtocolCodecSession();
		decoder.decode(session, ints(4, 3), session.getDecoderOutput());
		// The version has already been read, so this frame's length of -1 is read as a packet
		// length and must close the session.
		decoder.decode(session, ints(-1, 0), session.getDecoderOutput());
		assertTrue(session.isClosing());
	}

}
