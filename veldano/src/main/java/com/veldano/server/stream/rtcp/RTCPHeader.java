package com.veldano.server.stream.rtcp;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Common RTCP header (RFC 3550, 6.4): version, padding, report count, packet type, length and SSRC, followed for a
 * sender report (packet type 200) by the sender info.
 */
public class RTCPHeader {

	public static final int SENDER_REPORT = 200;

	private byte version = 2;

	private boolean paddingFlag;

	private byte rc;

	private int packetType = SENDER_REPORT;

	private long ssrc;

	private RTCPSenderInfo senderInfo = new RTCPSenderInfo();

	public RTCPHeader() {
	}

	public RTCPHeader(RTCPHeader other) {
		version = other.version;
		paddingFlag = other.paddingFlag;
		rc = other.rc;
		packetType = other.packetType;
		ssrc = other.ssrc;
		senderInfo = new RTCPSenderInfo(other.senderInfo);
	}

	/**
	 * Size in bytes of the header plus, for a sender report, the sender info.
	 */
	public int getSize() {
		return (packetType == SENDER_REPORT) ? 8 + senderInfo.getSize() : 8;
	}

	public void serialize(IoBuffer buf) {
		buf.put((byte) (((version & 0x03) << 6) | ((paddingFlag ? 1 : 0) << 5) | (rc & 0x1F)));
		buf.put((byte) packetType);
		buf.putShort((short) (getSize() / 4 - 1));
		buf.putInt((int) ssrc);
		if (packetType == SENDER_REPORT) {
			senderInfo.serialize(buf);
		}
	}

	public void read(IoBuffer buf) {
		int b = buf.get() & 0xFF;
		version = (byte) (b >> 6);
		paddingFlag = ((b >> 5) & 0x01) == 1;
		rc = (byte) (b & 0x1F);
		packetType = buf.get() & 0xFF;
		buf.getShort(); // length in 32-bit words minus one: the sender info's own size is used
		if (buf.remaining() >= 4) {
			ssrc = buf.getInt() & 0xFFFFFFFFL;
		}
		if (packetType == SENDER_REPORT && buf.remaining() >= senderInfo.getSize()) {
			senderInfo.read(buf);
		}
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public void setPaddingFlag(boolean paddingFlag) {
		this.paddingFlag = paddingFlag;
	}

	public void setRc(byte rc) {
		this.rc = rc;
	}

	public int getPacketType() {
		return packetType;
	}

	public void setPacketType(byte packetType) {
		this.packetType = packetType & 0xFF;
	}

	public long getSsrc() {
		return ssrc;
	}

	public void setSsrc(long ssrc) {
		this.ssrc = ssrc;
	}

	public RTCPSenderInfo getSenderInfo() {
		return senderInfo;
	}

}
