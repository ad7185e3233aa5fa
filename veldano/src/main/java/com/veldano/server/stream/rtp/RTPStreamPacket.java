package com.veldano.server.stream.rtp;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * An RTP packet read from an interleaved frame (RFC 3550, 5.1): the fixed header, CSRC list, header extension and
 * padding are parsed off and the rest is the payload.
 */
public class RTPStreamPacket implements Packet {

	public int version;

	public boolean marker;

	public int payloadType;

	public int sequenceNumber;

	public int timestamp;

	public long ssrc;

	public byte[] payload;

	public RTPStreamPacket(IoBuffer buf) {
		int b = buf.get() & 0xFF;
		version = b >> 6;
		boolean padding = ((b >> 5) & 0x01) == 1;
		boolean extension = ((b >> 4) & 0x01) == 1;
		int csrcCount = b & 0x0F;
		b = buf.get() & 0xFF;
		marker = (b >> 7) == 1;
		payloadType = b & 0x7F;
		sequenceNumber = buf.getShort() & 0xFFFF;
		timestamp = buf.getInt();
		ssrc = buf.getInt() & 0xFFFFFFFFL;
		buf.skip(csrcCount * 4);
		if (extension) {
			// profile specific id, then the length in 32-bit words
			buf.skip(2);
			buf.skip((buf.getShort() & 0xFFFF) * 4);
		}
		int length = buf.remaining();
		if (padding && length > 0) {
			// the last octet counts the padding octets, itself included
			length -= buf.get(buf.limit() - 1) & 0xFF;
		}
		payload = new byte[Math.max(length, 0)];
		buf.get(payload);
	}

	@Override
	public int getTimestamp() {
		return timestamp;
	}

	@Override
	public int getPayloadType() {
		return payloadType;
	}

	@Override
	public IoBuffer toByteBuffer() {
		IoBuffer buf = IoBuffer.allocate(12 + payload.length);
		buf.put((byte) (version << 6));
		buf.put((byte) ((marker ? 0x80 : 0) | payloadType));
		buf.putShort((short) sequenceNumber);
		buf.putInt(timestamp);
		buf.putInt((int) ssrc);
		buf.put(payload);
		buf.flip();
		return buf;
	}

	// Stands in for a string decoder whose texts were removed.
	static final class RTPStrings {
		static final String decodeString(Object s) {
			return (String) s;
		}
	}

}
