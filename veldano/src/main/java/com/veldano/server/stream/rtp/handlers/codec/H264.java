package com.veldano.server.stream.rtp.handlers.codec;

import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtp.RTPStreamPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.util.Base64;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * H.264 over RTP (RFC 6184). FLV AVC video becomes single NAL unit packets, or FU-A fragments for NAL units larger
 * than one packet; SPS and PPS go ahead of each key frame. Incoming single NAL, STAP-A and FU-A packets are joined
 * into access units (ended by the marker bit or a new timestamp) and written as FLV AVC video.
 */
public class H264 extends RTPCodecBase {

	public static final int NAL_SPS = 7;

	public static final int NAL_PPS = 8;

	public static final int NAL_IDR = 5;

	public static final int NAL_STAP_A = 24;

	public static final int NAL_FU_A = 28;

	/** Packets produced by all H264 packetizers. */
	private static volatile long numPackets;

	private IFormatChangeHandler formatHandler;

	private byte[] sps;

	private byte[] pps;

	/** Bytes of the NAL unit length field in FLV AVC frames. */
	private int nalLengthSize = 4;

	/** NAL units of the access unit being joined. */
	private List<byte[]> accessUnit = new ArrayList<byte[]>();

	private int accessUnitTimestamp;

	/** FU-A NAL unit being joined, null when none is open. */
	private ByteArrayOutputStream fragment;

	private int lastSequence = -1;

	/** SPS and PPS announced with the last decoder configuration written out. */
	private byte[] configSps;

	private byte[] configPps;

	public H264() {
		super(90000);
	}

	public static long getNumPackets() {
		return numPackets;
	}

	public void setFormatHandler(IFormatChangeHandler formatHandler) {
		this.formatHandler = formatHandler;
	}

	/**
	 * Returns the NAL unit type of a NAL unit header byte.
	 */
	public int readNalHeader(byte nalHeader) {
		return nalHeader & 0x1F;
	}

	@Override
	public List<RTPPacket> addData(IRTMPEvent msg) {
		List<RTPPacket> packets = new ArrayList<RTPPacket>();
		if (!(msg instanceof VideoData)) {
			return packets;
		}
		byte[] data = bodyOf(msg);
		// AVC only: frame type / codec id, packet type and composition time
		if (data.length < 5 || (data[0] & 0x0F) != 7) {
			return packets;
		}
		if (data[1] == 0) {
			readDecoderConfig(data, 5);
			return packets;
		}
		if (data[1] != 1) {
			return packets;
		}
		int cts = ((data[2] << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF));
		long timestamp = (msg.getTimestamp() & 0xFFFFFFFFL) + cts;
		boolean keyFrame = ((data[0] >> 4) & 0x0F) == 1;

		List<byte[]> nals = new ArrayList<byte[]>();
		boolean hasParameterSets = false;
		int pos = 5;
		while (pos + nalLengthSize <= data.length) {
			int len = 0;
			for (int i = 0; i < nalLengthSize; i++) {
				len = (len << 8) | (data[pos++] & 0xFF);
			}
			if (len <= 0 || pos + len > data.length) {
				break;
			}
			byte[] nal = Arrays.copyOfRange(data, pos, pos + len);
			pos += len;
			int type = readNalHeader(nal[0]);
			hasParameterSets |= (type == NAL_SPS || type == NAL_PPS);
			nals.add(nal);
		}
		if (keyFrame && !hasParameterSets && sps != null && pps != null) {
			nals.add(0, pps);
			nals.add(0, sps);
		}
		for (int n = 0; n < nals.size(); n++) {
			boolean lastNal = n == nals.size() - 1;
			byte[] nal = nals.get(n);
			if (nal.length <= MAX_PAYLOAD) {
				packets.add(newPacket(timestamp, 96, lastNal, nal));
				continue;
			}
			// FU-A: indicator keeps F and NRI, header carries start/end bits and the NAL type
			byte indicator = (byte) ((nal[0] & 0xE0) | NAL_FU_A);
			int offset = 1;
			while (offset < nal.length) {
				int size = Math.min(MAX_PAYLOAD - 2, nal.length - offset);
				boolean start = offset == 1;
				boolean end = offset + size == nal.length;
				byte[] payload = new byte[size + 2];
				payload[0] = indicator;
				payload[1] = (byte) ((start ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F));
				System.arraycopy(nal, offset, payload, 2, size);
				packets.add(newPacket(timestamp, 96, lastNal && end, payload));
				offset += size;
			}
		}
		numPackets += packets.size();
		return packets;
	}

	/**
	 * Reads SPS, PPS and the NAL length size from an AVC decoder configuration record.
	 */
	private void readDecoderConfig(byte[] data, int pos) {
		if (data.length < pos + 7) {
			return;
		}
		nalLengthSize = (data[pos + 4] & 0x03) + 1;
		pos += 5;
		byte[] newSps = null;
		byte[] newPps = null;
		int numSps = data[pos++] & 0x1F;
		for (int i = 0; i < numSps && pos + 2 <= data.length; i++) {
			int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			pos += 2;
			newSps = Arrays.copyOfRange(data, pos, Math.min(pos + len, data.length));
			pos += len;
		}
		if (pos < data.length) {
			int numPps = data[pos++] & 0xFF;
			for (int i = 0; i < numPps && pos + 2 <= data.length; i++) {
				int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				newPps = Arrays.copyOfRange(data, pos, Math.min(pos + len, data.length));
				pos += len;
			}
		}
		boolean changed = (sps != null && !Arrays.equals(sps, newSps)) || (pps != null && !Arrays.equals(pps, newPps));
		sps = newSps;
		pps = newPps;
		if (changed && formatHandler != null) {
			formatHandler.resetVid();
		}
	}

	@Override
	public void addPacket(Packet packet, ProtocolDecoderOutput out) {
		if (!(packet instanceof RTPStreamPacket)) {
			return;
		}
		RTPStreamPacket rtp = (RTPStreamPacket) packet;
		byte[] payload = rtp.payload;
		boolean lost = lastSequence >= 0 && rtp.sequenceNumber != ((lastSequence + 1) & 0xFFFF);
		lastSequence = rtp.sequenceNumber;
		if (!accessUnit.isEmpty() && rtp.timestamp != accessUnitTimestamp) {
			flushAccessUnit(out);
		}
		accessUnitTimestamp = rtp.timestamp;
		if (payload.length < 1) {
			return;
		}
		int type = readNalHeader(payload[0]);
		if (type == NAL_FU_A && payload.length > 2) {
			boolean start = (payload[1] & 0x80) != 0;
			boolean end = (payload[1] & 0x40) != 0;
			if (start) {
				fragment = new ByteArrayOutputStream();
				fragment.write((payload[0] & 0xE0) | (payload[1] & 0x1F));
			} else if (lost) {
				// a fragment is missing: drop the NAL unit
				fragment = null;
			}
			if (fragment != null) {
				fragment.write(payload, 2, payload.length - 2);
				if (end) {
					addNal(fragment.toByteArray());
					fragment = null;
				}
			}
		} else if (type == NAL_STAP_A) {
			int pos = 1;
			while (pos + 2 <= payload.length) {
				int len = ((payload[pos] & 0xFF) << 8) | (payload[pos + 1] & 0xFF);
				pos += 2;
				if (len == 0 || pos + len > payload.length) {
					break;
				}
				addNal(Arrays.copyOfRange(payload, pos, pos + len));
				pos += len;
			}
		} else if (type > 0 && type < NAL_STAP_A) {
			addNal(payload);
		}
		if (rtp.marker) {
			flushAccessUnit(out);
		}
	}

	private void addNal(byte[] nal) {
		int type = readNalHeader(nal[0]);
		if (type == NAL_SPS) {
			sps = nal;
		} else if (type == NAL_PPS) {
			pps = nal;
		} else if (type != 9) {
			// access unit delimiters are left out, parameter sets go into the decoder configuration
			accessUnit.add(nal);
		}
	}

	/**
	 * Writes the joined access unit as an FLV AVC frame, preceded by a decoder configuration when SPS or PPS
	 * changed.
	 */
	private void flushAccessUnit(ProtocolDecoderOutput out) {
		if (accessUnit.isEmpty()) {
			return;
		}
		int timestamp = toMillis(accessUnitTimestamp);
		if (sps != null && pps != null && sps.length >= 4 && (!Arrays.equals(sps, configSps) || !Arrays.equals(pps, configPps))) {
			if (configSps == null && track != null) {
				// the session description's parameter sets were announced as private data
				readSprop();
			}
			if (!Arrays.equals(sps, configSps) || !Arrays.equals(pps, configPps)) {
				configSps = sps;
				configPps = pps;
				out.write(createConfig(timestamp));
			}
		}
		boolean keyFrame = false;
		int size = 5;
		for (byte[] nal : accessUnit) {
			keyFrame |= readNalHeader(nal[0]) == NAL_IDR;
			size += 4 + nal.length;
		}
		IoBuffer body = IoBuffer.allocate(size);
		body.put((byte) (keyFrame ? 0x17 : 0x27));
		body.put((byte) 1);
		body.put(new byte[3]);
		for (byte[] nal : accessUnit) {
			body.putInt(nal.length);
			body.put(nal);
		}
		body.flip();
		accessUnit.clear();
		VideoData video = new VideoData(body);
		video.setSourceType((byte) 1);
		video.setTimestamp(timestamp);
		out.write(video);
	}

	/**
	 * Takes SPS and PPS from the track's sprop-parameter-sets into the announced configuration.
	 */
	private void readSprop() {
		if (track.parameters == null) {
			return;
		}
		String sprop = track.parameters.parameters.get("sprop-parameter-sets");
		if (sprop == null || sprop.indexOf(',') < 0) {
			return;
		}
		String[] sets = sprop.split(",");
		configSps = Base64.decodeBase64(sets[0].trim().getBytes());
		configPps = Base64.decodeBase64(sets[1].trim().getBytes());
	}

	private VideoData createConfig(int timestamp) {
		byte[] s = configSps;
		byte[] p = configPps;
		IoBuffer body = IoBuffer.allocate(16 + s.length + p.length);
		body.put((byte) 0x17);
		body.put((byte) 0);
		body.put(new byte[3]);
		body.put((byte) 1);
		body.put(s[1]);
		body.put(s[2]);
		body.put(s[3]);
		body.put((byte) 0xFF);
		body.put((byte) 0xE1);
		body.putShort((short) s.length);
		body.put(s);
		body.put((byte) 1);
		body.putShort((short) p.length);
		body.put(p);
		body.flip();
		VideoData config = new VideoData(body);
		config.setSourceType((byte) 1);
		config.setTimestamp(timestamp);
		return config;
	}

	/**
	 * Returns the AVC decoder configuration from the track's sprop-parameter-sets, or from the last configuration
	 * read, or null when neither is known.
	 */
	@Override
	public IEvent getPrivateData(long desiredTimestamp) {
		if (track != null) {
			readSprop();
		}
		if (configSps == null || configPps == null) {
			configSps = sps;
			configPps = pps;
		}
		if (configSps == null || configPps == null || configSps.length < 4) {
			return null;
		}
		return createConfig((int) desiredTimestamp);
	}

}
