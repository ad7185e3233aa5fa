package com.veldano.server.stream.rtp.handlers.codec;

import com.veldano.server.stream.rtp.RTPHeader;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtsp.Transport;
import com.veldano.server.stream.sdp.SDPTrack;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.IRTMPEvent;

/**
 * State shared by the RTP codecs: track, transport, channel ids, clock and the RTP time base of incoming packets.
 */
abstract class RTPCodecBase implements RTPCodec {

	/** Largest RTP payload a codec puts in one packet. */
	static final int MAX_PAYLOAD = 1400;

	protected SDPTrack track;

	protected Transport transport;

	protected int controlId;

	protected int streamId;

	protected int clock;

	protected Long rtpOffset;

	/** Extended (unwrapped) RTP timestamp of the last incoming packet. */
	private long lastExtended = Long.MIN_VALUE;

	private int lastRtp;

	RTPCodecBase(int defaultClock) {
		this.clock = defaultClock;
	}

	/**
	 * Converts an incoming 32-bit RTP timestamp into milliseconds since the RTP offset (the time base given by an
	 * RTCP sender report) or, without one, since the first packet. Wraps and reordered packets are followed by
	 * the signed difference to the previous timestamp.
	 */
	protected int toMillis(int rtpTimestamp) {
		if (lastExtended == Long.MIN_VALUE) {
			lastExtended = rtpTimestamp & 0xFFFFFFFFL;
		} else {
			lastExtended += rtpTimestamp - lastRtp;
		}
		lastRtp = rtpTimestamp;
		if (rtpOffset == null) {
			rtpOffset = Long.valueOf(lastExtended);
		}
		long ticks = lastExtended - rtpOffset.longValue();
		return (int) Math.max(0, ticks * 1000 / clock);
	}

	/**
	 * Creates an outgoing packet with this track's payload type and the event time in RTP clock ticks.
	 */
	protected RTPPacket newPacket(long timestampMs, int defaultPayloadType, boolean marker, byte[] payload) {
		RTPPacket packet = new RTPPacket();
		RTPHeader header = packet.getHeader();
		int payloadType = defaultPayloadType;
		if (track != null && track.announcement != null && track.announcement.payloadType != null) {
			payloadType = Integer.valueOf(track.announcement.payloadType.trim());
		}
		header.setVersion((byte) 2);
		header.setPayloadType((byte) payloadType);
		header.setTimestamp((timestampMs * clock / 1000) & 0xFFFFFFFFL);
		header.setMarkerFlag(marker);
		packet.setPayLoad(payload);
		return packet;
	}

	/**
	 * Copies the whole body of an RTMP audio or video event without moving the event's own buffer.
	 */
	protected static byte[] bodyOf(IRTMPEvent msg) {
		IoBuffer buf = null;
		if (msg instanceof org.red5.server.stream.IStreamData) {
			buf = ((org.red5.server.stream.IStreamData<?>) msg).getData();
		}
		if (buf == null) {
			return new byte[0];
		}
		IoBuffer dup = buf.duplicate();
		dup.rewind();
		byte[] data = new byte[dup.remaining()];
		dup.get(data);
		return data;
	}

	/**
	 * Clock rate of the track, if the session description gives one.
	 */
	protected int trackClock() {
		if (track != null && track.format != null && track.format.clockRate != null) {
			try {
				return Integer.parseInt(track.format.clockRate.trim());
			} catch (NumberFormatException e) {
				// keep the codec's own clock
			}
		}
		return clock;
	}

	public SDPTrack getTrack() {
		return track;
	}

	public void setTrack(SDPTrack track) {
		this.track = track;
		this.clock = trackClock();
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public Transport getTransport() {
		return transport;
	}

	public int getControlId() {
		return controlId;
	}

	public void setControlId(int controlId) {
		this.controlId = controlId;
	}

	public Long getRtpOffset() {
		return rtpOffset;
	}

	public void setRtpOffset(Long offset) {
		this.rtpOffset = offset;
	}

	public void setStreamId(int id) {
		this.streamId = id;
	}

	public int getStreamId() {
		return streamId;
	}

	public void setClock(int clock) {
		this.clock = clock;
	}

}
