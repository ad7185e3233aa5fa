package com.veldano.server.html5.websockets.net.frame;

/**
 * The parsed head of a websockets frame (RFC 6455, section 5.2).
 */
public class FrameHeader {

	public boolean isFinal;

	public int opCode;

	public boolean isMasked;

	public int payloadLen;

	// the two fixed bytes; the decoder adds the extended length and the mask
	public int headerSize = 2;

	public byte[] maskingVal = new byte[4];

}
