/*
 * An acknowledgement that carries a device and an address, written as two nested framed objects
 * and read back in the same order with casts. prepareStream serializes the acknowledgement into a
 * fresh stream, flips it and stores the bytes in the inherited asStream field.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMExternalisableBase;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

public class AckPacket extends BMExternalisableBase implements BMExternalisable, Serializable {
	
	// Version
	private static final long serialVersionUID = 377921L;
	
	private static final short CLASS_ID = 9;

	@SuppressWarnings("unused")
	private AbstractDevice device;
	
	@SuppressWarnings("unused")
	private BMAddress address;
	
	public AckPacket() {
		
	}
	
	public AckPacket(BMDevice device, BMAddress address) {
		// Throws ClassCastException if the device is not an AbstractDevice.
		this.device = (AbstractDevice) device;
		this.address = address;
	}
	
	public AckPacket(AbstractDevice device, BMAddress address) {
		this.device = device;
		this.address = address;
	}
	
	public BMDevice getDevice() {
		return device;
	}
	
	public BMAddress getAddress() {
		return address;
	}
	
	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		// The order must match writeExternal, device first and then address; either may come back
		// null if its nested read fails.
		device = (AbstractDevice) in.readObject();		
		address = (BMAddress) in.readObject();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeObject(device);
		out.writeObject(address);
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}
	
	@Override
	public byte[] prepareStream() {
		// A fresh, growing stream is used; close flips it so getBytes returns exactly the bytes
		// written.
		BMStream out = new BMStream();
		out.writeObject(this);
		out.close();
		asStream = out.getBytes();			
		return asStream;		
	}	

}
