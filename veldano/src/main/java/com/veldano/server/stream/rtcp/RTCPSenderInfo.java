package com.veldano.server.stream.rtcp;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Sender information of an RTCP sender report (RFC 3550, 6.4.1): NTP timestamp, RTP timestamp, sender's packet
 * count and sender's octet count. The NTP timestamp is held in milliseconds since 1970 and written in NTP format.
 */
public class RTCPSenderInfo {

	/** Seconds from 1900 (NTP epoch) to 1970. */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	private long ntpTimeStamp;

	private long rtpTimeStamp;

	private long sendersPacketCount;

	private long sendersOctetCount;

	private int rtpSampleRate;

	private long rtpOffset;

	public RTCPSenderInfo() {
	}

	public RTCPSenderInfo(RTCPSenderInfo other) {
		ntpTimeStamp = other.ntpTimeStamp;
		rtpTimeStamp = other.rtpTimeStamp;
		sendersPacketCount = other.sendersPacketCount;
		sendersOctetCount = other.sendersOctetCount;
		rtpSampleRate = other.rtpSampleRate;
		rtpOffset = other.rtpOffset;
	}

	/**
	 * Works out the RTP timestamp that matches the NTP timestamp: the milliseconds since the RTP offset (the wall
	 * clock time of RTP time zero) at the RTP sample rate.
	 */
	public void calculateRTP() {
		rtpTimeStamp = ((ntpTimeStamp - rtpOffset) * rtpSampleRate / 1000) & 0xFFFFFFFFL;
	}

	/** Size of the sender info in bytes. */
	public int getSize() {
		return 20;
	}

	public void serialize(IoBuffer buf) {
		long seconds = ntpTimeStamp / 1000 + NTP_EPOCH_OFFSET;
		long fraction = ((ntpTimeStamp % 1000) << 32) / 1000;
		buf.putInt((int) seconds);
		buf.putInt((int) fraction);
		buf.putInt((int) rtpTimeStamp);
		buf.putInt((int) sendersPacketCount);
		buf.putInt((int) sendersOctetCount);
	}

	public void read(IoBuffer buf) {
		long seconds = buf.getInt() & 0xFFFFFFFFL;
		long fraction = buf.getInt() & 0xFFFFFFFFL;
		ntpTimeStamp = (seconds - NTP_EPOCH_OFFSET) * 1000 + ((fraction * 1000) >>> 32);
		rtpTimeStamp = buf.getInt() & 0xFFFFFFFFL;
		sendersPacketCount = buf.getInt() & 0xFFFFFFFFL;
		sendersOctetCount = buf.getInt() & 0xFFFFFFFFL;
	}

	public long getNtpTimeStamp() {
		return ntpTimeStamp;
	}

	public void setNtpTimeStamp(long ntpTimeStamp) {
		this.ntpTimeStamp = ntpTimeStamp;
	}

	public long getRtpTimeStamp() {
		return rtpTimeStamp;
	}

	public void setSendersPacketCount(long sendersPacketCount) {
		this.sendersPacketCount = sendersPacketCount;
	}

	public void setSendersOctetCount(long sendersOctetCount) {
		this.sendersOctetCount = sendersOctetCount;
	}

	public void setRTPSampleRate(int rtpSampleRate) {
		this.rtpSampleRate = rtpSampleRate;
	}

	public void setRTPOffset(long rtpOffset) {
		this.rtpOffset = rtpOffset;
	}

}
