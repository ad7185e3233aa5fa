package com.veldano.server.stream.rtp.handlers.codec;

import com.veldano.media.codec.AACCodec;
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
 * AAC over RTP in the AAC-hbr mode of RFC 3640: an AU-headers-length in bits, then one 16-bit AU header per access
 * unit (13-bit size, 3-bit index) and the access units. One access unit goes in a packet, fragmented over several
 * packets when it is larger than one; incoming packets may carry several access units.
 */
public class AAC extends RTPCodecBase {

	/** Sample rates by sampling frequency index. */
	public static final int[] AAC_SAMPLERATES = AACCodec.AAC_SAMPLERATES;

	/** Samples in one AAC access unit. */
	private static final int SAMPLES_PER_AU = 1024;

	/** AudioSpecificConfig of the stream. */
	private byte[] config;

	/** Access unit being joined from fragments, with its size and the bytes got so far. */
	private byte[] fragment;

	private int fragmentOffset;

	public AAC() {
		super(44100);
	}

	/**
	 * Tells whether two audio specific configs give the same object type, sampling frequency index and channels.
	 */
	public static boolean doMatch(byte[] a, byte[] b) {
		if (a == null || b == null || a.length < 2 || b.length < 2) {
			return false;
		}
		return a[0] == b[0] && (a[1] & 0xF8) == (b[1] & 0xF8);
	}

	@Override
	public List<RTPPacket> addData(IRTMPEvent msg) {
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		if (!(msg instanceof AudioData)) {
			return packets;
		}
		byte[] data = bodyOf(msg);
		if (data.length < 2 || ((data[0] >> 4) & 0x0F) != 10) {
			return packets;
		}
		if (data[1] == 0) {
			config = Arrays.copyOfRange(data, 2, data.length);
			if (config.length >= 2) {
				int rate = AAC_SAMPLERATES[((config[0] & 0x07) << 1) | ((config[1] >> 7) & 0x01)];
				if (rate > 0) {
					clock = rate;
				}
			}
			return packets;
		}
		int auSize = data.length - 2;
		long timestamp = msg.getTimestamp() & 0xFFFFFFFFL;
		int offset = 2;
		do {
			int size = Math.min(MAX_PAYLOAD - 4, data.length - offset);
			byte[] payload = new byte[size + 4];
			// AU-headers-length: one 16-bit header
			payload[1] = 16;
			payload[2] = (byte) (auSize >> 5);
			payload[3] = (byte) ((auSize << 3) & 0xF8);
			System.arraycopy(data, offset, payload, 4, size);
			offset += size;
			packets.add(newPacket(timestamp, 97, offset >= data.length, payload));
		} while (offset < data.length);
		return packets;
	}

	@Override
	public void addPacket(Packet packet, ProtocolDecoderOutput out) {
		if (!(packet instanceof RTPStreamPacket)) {
			return;
		}
		RTPStreamPacket rtp = (RTPStreamPacket) packet;
		byte[] payload = rtp.payload;
		if (payload.length < 4) {
			return;
		}
		int headersBits = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
		int headers = headersBits / 16;
		int pos = 2 + (headersBits + 7) / 8;
		int timestamp = toMillis(rtp.timestamp);
		for (int i = 0; i < headers && pos <= payload.length; i++) {
			int auSize = (((payload[2 + i * 2] & 0xFF) << 8) | (payload[3 + i * 2] & 0xFF)) >> 3;
			int available = payload.length - pos;
			int at = timestamp + (int) ((long) i * SAMPLES_PER_AU * 1000 / clock);
			if (headers == 1 && (auSize > available || fragment != null)) {
				// a fragment of one access unit
				if (fragment == null || fragment.length != auSize) {
					fragment = new byte[auSize];
					fragmentOffset = 0;
				}
				int size = Math.min(available, auSize - fragmentOffset);
				System.arraycopy(payload, pos, fragment, fragmentOffset, size);
				fragmentOffset += size;
				if (fragmentOffset == auSize) {
					out.write(createAudio(fragment, 0, auSize, at, (byte) 1));
					fragment = null;
				} else if (rtp.marker) {
					// the last fragment came short: drop the unit
					fragment = null;
				}
				return;
			}
			if (auSize > available) {
				return;
			}
			out.write(createAudio(payload, pos, auSize, at, (byte) 1));
			pos += auSize;
		}
	}

	private static AudioData createAudio(byte[] data, int offset, int length, int timestamp, byte packetType) {
		IoBuffer body = IoBuffer.allocate(length + 2);
		body.put((byte) 0xAF);
		body.put(packetType);
		body.put(data, offset, length);
		body.flip();
		AudioData audio = new AudioData(body);
		audio.setSourceType((byte) 1);
		audio.setTimestamp(timestamp);
		return audio;
	}

	/**
	 * Returns the AAC audio specific config as an RTMP event: from the track's config parameter, else built for
	 * AAC LC from the track's clock rate and channels.
	 */
	@Override
	public IEvent getPrivateData(long desiredTimestamp) {
		byte[] cfg = config;
		String hex = (track != null && track.parameters != null) ? track.parameters.parameters.get("config") : null;
		if (hex != null && hex.length() >= 4 && hex.length() % 2 == 0) {
			cfg = new byte[hex.length() / 2];
			for (int i = 0; i < cfg.length; i++) {
				cfg[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			}
		}
		if (cfg == null) {
			int index = 4;
			for (int i = 0; i < AAC_SAMPLERATES.length; i++) {
				if (AAC_SAMPLERATES[i] == clock) {
					index = i;
				}
			}
			int channels = 2;
			if (track != null && track.format != null && track.format.numChannels.trim().matches("[0-9]+")) {
				channels = Integer.parseInt(track.format.numChannels.trim());
			}
			cfg = new byte[] { (byte) (2 << 3 | index >> 1), (byte) ((index & 1) << 7 | channels << 3) };
		}
		return createAudio(cfg, 0, cfg.length, (int) desiredTimestamp, (byte) 0);
	}

}
