/*
 * Holds a byte array that goes on the wire as an int length followed by that many bytes. Reading
 * replaces the array with a new one of the length that was read.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * A run of raw bytes: a length, then the bytes.
 */
public class BMByteChunk implements BMExternalisable, Serializable {

	private static final long serialVersionUID = 7295187303451960813L;

	private static final short CLASS_ID = 14;

	private byte[] bytes = new byte[0];

	public BMByteChunk() {

	}

	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		int length = in.readInt();
		// A negative length, or one longer than the bytes left in the buffer, is refused before
		// anything is allocated. A corrupt count such as 2000000000 fails at once.
		if (length < 0 || length > in.getBuffer().remaining()) {
			throw new IOException("Invalid chunk length: " + length);
		}
		bytes = in.getBytes(length);
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeInt(bytes.length);
		out.writeBytes(bytes);
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}

}
