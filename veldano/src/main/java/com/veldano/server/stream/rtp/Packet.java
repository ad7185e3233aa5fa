/*
 * Common contract for the packets PacketReader returns.
 */
package com.veldano.server.stream.rtp;

import org.apache.mina.core.buffer.IoBuffer;

public interface Packet {

	public IoBuffer toByteBuffer();
	
	public int getTimestamp(); 
	
	public int getPayloadType();
}
