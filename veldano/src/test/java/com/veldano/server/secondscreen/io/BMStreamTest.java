/*
 * Checks the binary encoding of BMStream in little-endian order. A BMPacket written with
 * writeObject becomes a frame with a four-byte length prefix and the payload at the end, preceded
 * by its registry class id. An instance created from that id reads the payload and writes back the
 * same bytes. Other checks are that BMShake reads exactly as many bytes as it writes, and that an
 * incomplete packet is neither reported nor consumed.
 */
package com.veldano.server.secondscreen.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.veldano.server.secondscreen.io.object.BMAcceleration;
import com.veldano.server.secondscreen.io.object.BMShake;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class BMStreamTest {

	/**
	 * close is called before getBytes so the returned array holds everything that was written.
	 */
	private static byte[] bytesOf(BMExternalisable obj) throws Exception {
		BMStream out = new BMStream();
		obj.writeExternal(out);
		out.close();
		return out.getBytes();
	}

	@Test
	public void packetIsFramedWithItsLengthAndItsPayloadReadsBackThroughTheRegistry() throws Exception {
		BMPacket packet = new BMPacket();
		packet.setChannel(3);
		packet.setPacketType(BMPacketType.DATA);
		packet.setSequence(7);
		packet.setTimestamp(1234567890123L);
		packet.setMessage(new BMAcceleration(0L, 0.5, -1.25, 9.81));
		BMStream out = new BMStream();
		out.writeObject(packet);
		out.close();
		byte[] frame = out.getBytes();
		ByteBuffer in = ByteBuffer.wrap(frame).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// length prefix counts every byte after itself
		assertEquals(frame.length - 4, in.getInt(0));
		// the payload closes the frame: its class id, then its three doubles
		int body = frame.length - 24;
		assertEquals(5, in.getShort(body - 2));
		// The registry creates the instance for id 5, which must read exactly those 24 bytes and
		// write them back unchanged.
		BMExternalisable payload = BMRegistry.getInstance(in.getShort(body - 2));
		payload.readExternal(new BMStream(Arrays.copyOfRange(frame, body, frame.length)));
		assertArrayEquals(Arrays.copyOfRange(frame, body, frame.length), bytesOf(payload));
		// An exact comparison holds because the double's bytes are copied, not recomputed.
		assertEquals(9.81, in.getDouble(frame.length - 8), 0.0);
	}

	@Test
	public void shakeReadsWhatItWritesSoLaterDataStaysInStep() throws Exception {
		BMStream out = new BMStream();
		new BMShake().writeExternal(out);
		// The int after the shake acts as a marker. If the shake read more or fewer bytes than it
		// wrote, readInt would not return 42.
		out.writeInt(42);
		out.close();
		BMStream in = new BMStream(out.getBytes());
		BMRegistry.getInstance((short) 13).readExternal(in);
		assertEquals(42, in.readInt());
	}

	@Test
	public void partlyArrivedPacketIsNoPacketYetAndIsLeftInPlace() {
		// a marker length of ten with only one of its bytes here
		BMStream in = new BMStream(new byte[] { 10, 0, 65 });
		assertFalse(in.isPacket());
		// Position 0 means nothing was consumed, so a later call can parse the packet from its
		// first byte once the rest arrives.
		assertEquals(0, in.getBuffer().position());
	}

}
