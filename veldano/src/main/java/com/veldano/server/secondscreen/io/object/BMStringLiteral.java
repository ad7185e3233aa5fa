/*
 * Carries a single string across a BMStream. The string is written and read as one UTF value, so
 * the two methods stay symmetric.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Basic string object
 */
public class BMStringLiteral implements BMExternalisable, Serializable {
	private static final long serialVersionUID = 343362231L;
	private static final short classId = 0xc;
	/**
	 * Public field, so callers can set or read it directly without the constructor.
	 */
	public String value;
	
	public BMStringLiteral() {
		
	}

	public BMStringLiteral(String s) {
		value = s;
	}
	/** {@inheritDoc} */
	@Override
	public void readExternal(BMStream dataInput) throws IOException, ClassNotFoundException {
		// Replaces any previous value with the one on the stream.
		value = dataInput.readUTF();
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(BMStream dataOutput) throws IOException {
		dataOutput.writeUTF(value);
	}

	/** {@inheritDoc} */
	@Override
	public short getClassId() {
		return classId;
	}

}
