/*
 * Serializes packets to bytes, reads them back with PacketReader and passes them to a codec's
 * addPacket, then returns what the codec wrote to a collecting MINA output. It also has a helper
 * that copies an IoBuffer's whole content and a hex-string parser used to build byte arrays for
 * tests.
 */
package com.veldano.server.stream.rtp.handlers.codec;

import com.veldano.server.stream.rtp.PacketReader;
import com.veldano.server.stream.rtp.RTPPacket;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;

/** Sends packetized RTP packets over the wire format into a depacketizer and collects what it writes. */
final class CodecTestSupport {

	/**
	 * Index -1 matches no packet, so nothing is lost.
	 */
	static List<Object> depacketize(RTPCodec codec, List<RTPPacket> packets) throws Exception {
		return depacketize(codec, packets, -1);
	}

	/** Numbers the packets in order and sends all but the one at lostIndex. */
	static List<Object> depacketize(RTPCodec codec, List<RTPPacket> packets, int lostIndex) throws Exception {
		AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
			public void flush(NextFilter nextFilter, IoSession session) {
			}
		};
		// Sequence numbers 100, 101, ... are written into the caller's packets, the lost one
		// included, so a dropped packet shows as a gap.
		for (int i = 0; i < packets.size(); i++) {
			RTPPacket packet = packets.get(i);
			packet.getHeader().setSequenceNumber(100 + i);
			if (i == lostIndex) {
				continue;
			}
			// The buffer is sized to the packet, so its whole backing array is exactly the
			// serialized packet.
			IoBuffer buf = IoBuffer.allocate(packet.getSize());
			packet.serialize(buf);
			codec.addPacket(PacketReader.readPacket(buf.array()), out);
		}
		// Copies the queue, so later writes do not change the result.
		return new ArrayList<Object>(out.getMessageQueue());
	}

	static byte[] body(IoBuffer data) {
		// Reads from a duplicate rewound to 0, so the caller's position stays untouched and bytes
		// before it are included.
		IoBuffer dup = data.duplicate();
		dup.rewind();
		byte[] bytes = new byte[dup.remaining()];
		dup.get(bytes);
		return bytes;
	}

	static byte[] hex(String hex) {
		// Two hex digits per byte; with an odd length the last digit is ignored.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

}
