/*
 * A network endpoint made of a host string and two int ports, framed with class id 1.
 * writeExternal writes the string and then both ports, and readExternal reads them back in the
 * same order. prepareStream serializes the address into its own byte array, and toString joins the
 * fields with separator strings from ObjectStringDecoder.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMExternalisableBase;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

public class BMAddress extends BMExternalisableBase implements BMExternalisable, Serializable {

	// Version
	private static final long serialVersionUID = 234957131L;

	private static final short CLASS_ID = 1;
		
	private String address;
	
	private int unreliablePort;
	
	private int reliablePort;
	
	public BMAddress() {

	}

	@Override
	public byte[] prepareStream() {
		// A fresh, growing stream receives the framed object; close flips it so getBytes returns
		// only the written bytes, which are also kept in asStream.
		BMStream out = new BMStream();
		out.writeObject(this);
		out.close();
		asStream = out.getBytes();			
		return asStream;		
	}	
	
	public BMAddress(String address, int unreliablePort, int reliablePort) {
		this.address = address;
		this.unreliablePort = unreliablePort;
		this.reliablePort = reliablePort;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getUnreliablePort() {
		return unreliablePort;
	}

	public void setUnreliablePort(int unreliablePort) {
		this.unreliablePort = unreliablePort;
	}

	public int getReliablePort() {
		return reliablePort;
	}

	public void setReliablePort(int reliablePort) {
		this.reliablePort = reliablePort;
	}	
	
	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		// A null or empty address is written as zero length and comes back null.
		address = in.readUTF();
		// The ports are read as 4-byte little-endian ints, the unreliable one first, with no range
		// check, so any int value is accepted.
		unreliablePort = in.readInt();
		reliablePort = in.readInt();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeUTF(address);
		out.writeInt(unreliablePort);
		out.writeInt(reliablePort);
	}
	
	@Override
	public short getClassId() {
		return CLASS_ID;
	}		
	
	/**
	 * {@inheritDoc} 
	 */
	@Override
	public String toString() {
		// The literal pieces come from ObjectStringDecoder, placed before, between and after the
		// three fields.
		StringBuilder sb = new StringBuilder(ObjectStringDecoder.decode(""));
		sb.append(address);
		sb.append(ObjectStringDecoder.decode(""));
		sb.append(unreliablePort);
		sb.append(ObjectStringDecoder.decode(""));
		sb.append(reliablePort);
		sb.append(ObjectStringDecoder.decode(""));
		return sb.toString();
	}
	
}
