/*
 * Holds one decoded application packet that PacketReader builds from a datagram: its kind, its
 * timestamp in milliseconds and its deserialized payload. The TYPE_ codes are the payload-type
 * values PacketReader routes on.
 */
package com.veldano.server.stream.rtp;

import com.veldano.server.secondscreen.io.BMExternalisable;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.so.SharedObjectMessage;

public class DataPacket implements Packet {

	/**
	 * Milliseconds, set by PacketReader from the 90 kHz RTP timestamp divided by 90.
	 */
	public long timeStamp;
	
	/**
	 * PacketReader matches these codes against the low seven bits of the second datagram byte.
	 */
	public static int TYPE_CALL = 57;
	
	public static int TYPE_SEND = 56;
	
	public static int TYPE_STATUS = 58;
	
	public static int TYPE_NEW_MEDIA = 59;
	
	public static int TYPE_SHARED_OBJECT = 60;
	
	/**
	 * Holds the TYPE_ code of the branch in PacketReader that built this packet.
	 */
	public int type;
	
	public BMExternalisable payload;
	
	public SharedObjectMessage soMessage;

	@Override
	public int getPayloadType() {
		return 0;
	}

	@Override
	public int getTimestamp() {
		return 0;
	}

	@Override
	public IoBuffer toByteBuffer() {
		return null;
	}
	
}
