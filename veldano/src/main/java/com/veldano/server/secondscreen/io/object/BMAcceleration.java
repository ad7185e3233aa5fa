/*
 * An accelerometer reading whose three axis values go on the wire as three 8-byte little-endian
 * doubles, 24 bytes after the header and class id. The timestamp is set only by the constructor
 * and is neither written nor read, so a received instance keeps 0.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

public class BMAcceleration implements BMExternalisable, Serializable {

	// Version
	private static final long serialVersionUID = 823427131L;
	
	private static final short CLASS_ID = 5;
	
	// Timestamp of event
	@SuppressWarnings("unused")
	private long timestamp;
	
	private double accelX, accelY, accelZ;
	
	public BMAcceleration() {
		
	}
	
	public BMAcceleration(long timestamp, double accelX, double accelY, double accelZ) {
		this.timestamp = timestamp;
		this.accelX = accelX;
		this.accelY = accelY;
		this.accelZ = accelZ;
	}
	
	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		// The axes are read in x, y, z order and must match writeExternal byte for byte.
		accelX = in.readDouble();
		accelY = in.readDouble();
		accelZ = in.readDouble();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeDouble(accelX);
		out.writeDouble(accelY);
		out.writeDouble(accelZ);
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}	
	
}
