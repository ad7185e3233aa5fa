package com.veldano.server.secondscreen.io;

/**
 * Base of the externalisable objects that keep their own serialised form.
 */
public abstract class BMExternalisableBase implements BMExternalisable {

	// Serialised form, filled by prepareStream
	protected byte[] asStream;

	public byte[] prepareStream() {
		BMStream out = new BMStream();
		out.writeObject(this);
		out.close();
		asStream = out.getBytes();
		return asStream;
	}

}
