/*
 * Value object pairing a short slot number with network, device id and registrar strings,
 * serializable so it can be stored or sent with a session. The constructors fill different subsets
 * of the fields and leave the rest at their initial values, and ordering through compareTo looks
 * only at the slot number.
 */
package com.veldano.server.secondscreen.session;

import java.io.Serializable;

public class SlotEntry implements Serializable, Comparable<SlotEntry>  {

	private static final long serialVersionUID = -6185698453408661400L;
	private String deviceId = SlotEntryStrings.decrypt("");
	private String network = SlotEntryStrings.decrypt("");
	private String registrar = SlotEntryStrings.decrypt("");
	private short slot = 0;
	
	public SlotEntry() {}
	
	/**
	 * Leaves deviceId and registrar at their field initializer values.
	 */
	public SlotEntry(short slot, String network) {
		super();
		this.slot = slot;
		this.network = network;
	}

	public SlotEntry(short slot, String network, String device) {
		super();
		this.registrar = DataManagerStrings.decryptString("");
		this.slot = slot;
		this.network = network;
		this.deviceId = device;
		this.slot = slot;
	}
	
	public SlotEntry(short slot,
	                 String network,
	                 String deviceId,
	                 String registrar) {
		super();
		this.slot = slot;
		this.network = network;
		this.deviceId = deviceId;
		this.registrar = registrar;
	}

	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public short getSlot() {
		return slot;
	}

	public String getRegistrar() {
		return registrar;
	}

	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	public String toString() {
		return SlotEntryStrings.decrypt("")+slot+SlotEntryStrings.decrypt("")+deviceId+SlotEntryStrings.decrypt("")+network+SlotEntryStrings.decrypt("")+registrar+SlotEntryStrings.decrypt("");
	}

	@Override
	public int compareTo(SlotEntry o) {			
		// Orders by slot alone, so entries with slots 3 and 5 give -1 whatever their other fields
		// hold; two entries sharing a slot compare as 0, and a sorted set keeps only one of them.
		if (this.getSlot() > o.getSlot()) return 1;
			else if (this.getSlot() < o.getSlot()) return -1;
		else return 0;
	}
	public void setSlot(short slot) {
		this.slot = slot;
	}
	
}
