/*
 * Holds one FLV-style tag: a type flag (audio, video or script), its payload bytes, a head byte
 * kept apart from the payload and a timestamp set after construction.
 */
package com.veldano.server.stream.dump;

public class RTMPEvent {
	
	/**
	 * FLV Audio
	 */
	public final static int FLAG_AUDIO = 0x08;

	/**
	 * FLV Video
	 */
	public final static int FLAG_VIDEO = 0x09;
	
	/**
	 * Metadata / script
	 */
	public final static int FLAG_SCRIPT = 0x13;

	private int flag;
	
	private byte[] buffer;
	
	private int timestamp;
	
	private byte  headByte;
	
	public RTMPEvent(int flag, byte[] buffer, byte headByte) {
		this.flag = flag;
		this.buffer = buffer;
		this.headByte = headByte;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	public int getTimestamp() {
		return timestamp;
	}
	
	public byte[] getBuffer() {
		return buffer;
	}
	
	/**
	 * Counts only the payload array, not the head byte or flag.
	 */
	public int getSize() {
		return buffer.length;
	}
	
	public byte getHeadByte() {
		return headByte;
	}
	
	public int getFlag() {
		return flag;
	}

}
