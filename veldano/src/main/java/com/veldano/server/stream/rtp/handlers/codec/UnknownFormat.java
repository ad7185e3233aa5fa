/*
 * Stands in as the RTP codec for tracks whose format has no dedicated handler. Incoming RTP
 * packets are only logged, and each outgoing RTMP audio event becomes one RTP packet with a
 * filled-in header but an empty payload. Track, transport and stream id are stored as given, while
 * the control id, RTP offset and clock are fixed values or ignored.
 */
package com.veldano.server.stream.rtp.handlers.codec;

import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.rtp.RTPHeader;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtsp.Transport;
import com.veldano.server.stream.sdp.SDPTrack;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.io.object.UnsignedInt;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;

public class UnknownFormat implements RTPCodec {
	private SDPTrack track = null;
	private Transport transport;
	private int streamId = 0;

	@Override
	public void addPacket(Packet packet, ProtocolDecoderOutput out) {
		// Nothing is written to the decoder output, so received packets stop here.
		VeldaNoIO.debug(UnknownFormatStrings.decrypt("") + packet);
	}

	/** {@inheritDoc} */

	public SDPTrack getTrack() {
		return track;
	}

	/** {@inheritDoc} */

	public void setTrack(SDPTrack track) {
		this.track = track;
	}


	@Override
	public List<RTPPacket> addData(IRTMPEvent msg){
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		

		// Events other than audio data produce an empty list.
		if (msg instanceof AudioData) {
			// The payload stays empty, so only the header carries information about the event.
			byte[] toSend = new byte[0];

			RTPPacket packet = new RTPPacket();
			RTPHeader header = packet.getHeader();
			// The payload type is set only when the track, its announcement and the announced type
			// all exist; the parsed value is cut down to a byte.
			if (track != null && track.announcement != null && track.announcement.payloadType != null) {
				header.setPayloadType((byte) Integer.valueOf(track.announcement.payloadType).intValue());
			}

			// The RTMP millisecond timestamp is read as unsigned and turned into ticks of a 90 kHz
			// clock, so 40 ms gives 3600.
			header.setTimestamp((new UnsignedInt(msg.getTimestamp()).longValue()) * 90);
			header.setVersion((byte) 2);

			header.setCsrcCount((byte) 0);
			header.setExtensionFlag(false);
			header.setMarkerFlag(false);
			header.setPaddingFlag(false);

			packet.setPayLoad(toSend);

			packets.add(packet);
		}
		
		return packets;
	}
	
	/** {@inheritDoc} */

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	/** {@inheritDoc} */

	public Transport getTransport() {
		return this.transport;
	}

	/** {@inheritDoc} */
	
	public int getControlId() {
		return 0;
	}

	public Long getRtpOffset() {
		return new Long(0);
	}

	public void setRtpOffset(Long offset) {
	}
	public void setStreamId(int id) {
		this.streamId = id;
	}
	public int getStreamId() {
		return this.streamId;
	}

	public void setControlId(int controlId) {
		
	}

	@Override
	public IEvent getPrivateData(long desiredTimestamp) {
		return null;
	}

	@Override
	public void setClock(int clock) {
		
	}
	
}
