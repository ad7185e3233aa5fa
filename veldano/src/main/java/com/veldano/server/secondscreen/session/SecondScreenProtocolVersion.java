package com.veldano.server.secondscreen.session;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * The handshake a binary second screen client opens with: a length, then the protocol version.
 */
public class SecondScreenProtocolVersion {

	private int version;

	/**
	 * Reads the length-prefixed handshake at the buffer's position, in the buffer's byte order.
	 */
	public SecondScreenProtocolVersion(IoBuffer in) {
		int length = in.getInt();
		if (length >= 4) {
			version = in.getInt();
			length -= 4;
		}
		in.skip(length);
	}

	@Override
	public String toString() {
		return String.valueOf(version);
	}

}
