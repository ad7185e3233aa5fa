package com.veldano.server.stream.rtcp;

import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.rtsp.RTSPMarker;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * An RTCP packet; written as a sender report (RFC 3550, 6.4.1) without report blocks, read from an interleaved
 * frame or datagram.
 */
public class RTCPPacket implements Packet, RTSPMarker {

	private RTCPHeader header;

	private int payloadType = RTCPHeader.SENDER_REPORT;

	/** Wall clock time (ms) of RTP time zero. */
	private long referenceDelta;

	public RTCPPacket() {
		header = new RTCPHeader();
	}

	public RTCPPacket(IoBuffer buf) {
		header = new RTCPHeader();
		header.read(buf);
		payloadType = header.getPacketType();
	}

	public RTCPPacket(RTCPPacket other) {
		header = new RTCPHeader(other.header);
		payloadType = other.payloadType;
		referenceDelta = other.referenceDelta;
	}

	public RTCPHeader getHeader() {
		return header;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	/**
	 * Returns the packet type in the 7 bits an RTP payload type has (200 gives 72, 201 gives 73), as interleaved
	 * frames are told apart by it.
	 */
	@Override
	public int getPayloadType() {
		return payloadType & 0x7F;
	}

	@Override
	public int getTimestamp() {
		return (int) header.getSenderInfo().getRtpTimeStamp();
	}

	public long getReferenceDelta() {
		return referenceDelta;
	}

	public void setReferenceDelta(long referenceDelta) {
		this.referenceDelta = referenceDelta;
	}

	/** RTP clock rate of the stream the report belongs to; not kept, the sender info has the sample rate. */
	public void setReferenceClock(long referenceClock) {
	}

	@Override
	public int getSize() {
		return header.getSize();
	}

	@Override
	public void serialize(IoBuffer buf) throws IOException {
		header.serialize(buf);
	}

	@Override
	public IoBuffer toByteBuffer() {
		IoBuffer buf = IoBuffer.allocate(getSize());
		header.serialize(buf);
		buf.flip();
		return buf;
	}

	@Override
	public String toString() {
		return "RTCPPacket [type=" + header.getPacketType() + ", ssrc=" + header.getSsrc() + ", ntp="
				+ header.getSenderInfo().getNtpTimeStamp() + ", rtp=" + header.getSenderInfo().getRtpTimeStamp() + "]";
	}

}
