/*
 * A list of addresses encoded as an int count followed by each address as a nested framed object,
 * with class id 2.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BMAddressList implements BMExternalisable {
	
	private static final short CLASS_ID = 2;

	private List<BMAddress> addresses = new ArrayList<BMAddress>(1);
	
	public void addAddress(BMAddress address) {
		addresses.add(address);
	}
	
	@Override
	public void readExternal(BMStream in) throws IOException,
			ClassNotFoundException {
		if(addresses != null) {
			// The current list object is emptied before it is replaced, so a list obtained earlier
			// through getList or passed to setList also ends up empty.
			addresses.clear();
		}
		int length = in.readInt();
		// Every nested address takes at least one byte, so a count above the bytes remaining
		// cannot be valid; with 20 bytes left a count of 1000 throws before any allocation.
		if(length < 0 || length > in.getBuffer().remaining()) {
			throw new IOException("Invalid address count: " + length);
		}
		addresses = new ArrayList<BMAddress>(length);
		while(length-- > 0) {
			// A failed nested read adds null to the list, and an object of another class throws
			// ClassCastException.
			addresses.add((BMAddress) in.readObject());
		}
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeInt(addresses.size());
		for(BMAddress address : addresses) {
			out.writeObject(address);
		}		
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}
	
	public List<BMAddress> getList() {
		// The live list is returned, not a copy.
		return addresses;
	}
	
	public void setList(List<BMAddress> addresses) {
		this.addresses = addresses;
	}	

}
