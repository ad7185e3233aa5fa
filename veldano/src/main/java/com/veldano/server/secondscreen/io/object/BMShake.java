/*
 * Marks a content-free message on the stream. It writes a single zero int and, on reading,
 * consumes and discards one int so the stream stays aligned for whatever follows.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

public class BMShake implements BMExternalisable, Serializable {
	private static final long serialVersionUID = 3433343731L;
	private static final short classId = 0xd;
	
	public BMShake() {
		
	}
	/** {@inheritDoc} */
	@Override
	public void readExternal(BMStream dataInput) throws IOException, ClassNotFoundException {
		// The value is ignored; reading it only keeps the stream position in step with
		// writeExternal.
		dataInput.readInt();
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(BMStream dataOutput) throws IOException {
		dataOutput.writeInt(0);
	}

	/** {@inheritDoc} */
	@Override
	public short getClassId() {
		return classId;
	}

}
