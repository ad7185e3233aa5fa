/*
 * Serialises a device id followed by a BMAddress object. The two-argument constructor builds a
 * message for sending, and the no-argument one gives readExternal an empty instance to fill.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Keep-alive message the server sends to a registered device: the device's id and address.
 */
public class PingMessage implements BMExternalisable, Serializable {

	private static final long serialVersionUID = 1152921423418745723L;

	private static final short CLASS_ID = 11;

	private String deviceId;

	private BMAddress address;

	public PingMessage() {

	}

	public PingMessage(String deviceId, BMAddress address) {
		this.deviceId = deviceId;
		this.address = address;
	}

	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		deviceId = in.readUTF();
		// The address comes back through readObject and is cast. If the stream holds another type
		// at this point, the cast throws ClassCastException.
		address = (BMAddress) in.readObject();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeUTF(deviceId);
		if (address != null) {
			out.writeObject(address);
		}
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}

}
