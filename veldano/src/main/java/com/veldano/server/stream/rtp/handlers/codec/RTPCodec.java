package com.veldano.server.stream.rtp.handlers.codec;

import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtsp.Transport;
import com.veldano.server.stream.sdp.SDPTrack;

import java.util.List;

import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;

/**
 * Packetizer and depacketizer of one media encoding: RTMP events become RTP packets (addData) and RTP packets
 * become RTMP events (addPacket).
 */
public interface RTPCodec {

	/**
	 * Depacketizes an incoming RTP packet; complete frames are written to the output.
	 */
	void addPacket(Packet packet, ProtocolDecoderOutput out);

	/**
	 * Packetizes an RTMP event into RTP packets (sequence number and SSRC are set by the caller).
	 */
	List<RTPPacket> addData(IRTMPEvent msg);

	/**
	 * Returns the decoder configuration (codec private data) as an RTMP event with the given timestamp.
	 */
	IEvent getPrivateData(long desiredTimestamp);

	void setClock(int clock);

	SDPTrack getTrack();

	void setTrack(SDPTrack track);

	void setTransport(Transport transport);

	Transport getTransport();

	int getControlId();

	void setControlId(int controlId);

	Long getRtpOffset();

	void setRtpOffset(Long offset);

	void setStreamId(int id);

	int getStreamId();

}
