package com.veldano.server.stream.rtp.handlers.codec;

import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtp.RTPStreamPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;

/**
 * Speex over RTP (RFC 5574): the RTP payload is the Speex frames of an FLV Speex tag (16 kHz wideband).
 */
public class Speex extends RTPCodecBase {

	/** FLV audio tag byte of Speex: format 11, 16 kHz, 16 bit, mono. */
	private static final byte FLV_SPEEX = (byte) 0xB2;

	public Speex() {
		super(16000);
	}

	@Override
	public List<RTPPacket> addData(IRTMPEvent msg) {
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		if (msg instanceof AudioData) {
			byte[] data = bodyOf(msg);
			if (data.length > 1 && ((data[0] >> 4) & 0x0F) == 11) {
				packets.add(newPacket(msg.getTimestamp() & 0xFFFFFFFFL, 97, true, Arrays.copyOfRange(data, 1, data.length)));
			}
		}
		return packets;
	}

	@Override
	public void addPacket(Packet packet, ProtocolDecoderOutput out) {
		if (packet instanceof RTPStreamPacket) {
			RTPStreamPacket rtp = (RTPStreamPacket) packet;
			IoBuffer body = IoBuffer.allocate(rtp.payload.length + 1);
			body.put(FLV_SPEEX);
			body.put(rtp.payload);
			body.flip();
			AudioData audio = new AudioData(body);
			audio.setSourceType((byte) 1);
			audio.setTimestamp(toMillis(rtp.timestamp));
			out.write(audio);
		}
	}

	/**
	 * Speex needs no decoder configuration.
	 */
	@Override
	public IEvent getPrivateData(long desiredTimestamp) {
		return null;
	}

}
