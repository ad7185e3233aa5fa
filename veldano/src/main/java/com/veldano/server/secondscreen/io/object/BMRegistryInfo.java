/*
 * Holds one device's registration: the device, its address, an app id, a slot id and, for hosts,
 * the current and maximum player counts. Hosts are those with a slot id above zero, and that test
 * also decides whether the two player counts appear on the stream. Reading and writing both attach
 * the address to the device object. remoteAddress is validated when set and is not part of the
 * serialized form.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

public class BMRegistryInfo implements BMExternalisable, Serializable {

	private static final long serialVersionUID = -8340273525266610295L;

	private static final short classId = 0x13;

	private BMDevice device;
	private BMAddress deviceAddress;
	private String appId;
	private short slotId;
	private short currentPlayers;
	private short maxPlayers;
	private String remoteAddress;
	
	/**
	 * Two records are equal when both have devices with the same device id; otherwise equality
	 * falls back to the inherited comparison.
	 */
	public boolean equals(Object o) {
		if (o != null
				&& o instanceof BMRegistryInfo) {
			if(((BMRegistryInfo) o).device != null && this.device != null && ((BMRegistryInfo) o).device.getDeviceId().equals(this.device.getDeviceId()) ) {
				return true;
			}
		}
		return super.equals(o);
	}
	
	public BMDevice getDevice() {
		return device;
	}

	public void setDevice(BMDevice device) {
		this.device = device;
	}

	public BMAddress getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(BMAddress deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public short getSlotId() {
		return slotId;
	}

	public void setSlotId(short slotId) {
		this.slotId = slotId;
	}

	public short getCurrentPlayers() {
		return currentPlayers;
	}

	public void setCurrentPlayers(short currentPlayers) {
		this.currentPlayers = currentPlayers;
	}

	public short getMaxPlayers() {
		return maxPlayers;
	}

	public void setMaxPlayers(short maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	
	public boolean isHost() {
		// Slot ids of zero or below mean not a host, e.g. 0 or -1.
		return slotId > 0;
	}
	
	/** {@inheritDoc} */
	@Override
	public void readExternal(BMStream dataInput) throws IOException,
			ClassNotFoundException {

		device = (BMDevice) dataInput.readObject();
		deviceAddress = (BMAddress) dataInput.readObject();
		// The device read just before must be non-null, since the address is copied onto it.
		device.setAddress(deviceAddress);
		appId = dataInput.readUTF();
		slotId = dataInput.readShort();
		// The player counts are present only for hosts: a record with slot id 2 carries two more
		// shorts, while one with slot id 0 ends after the slot id.
		if(isHost()) {
			currentPlayers = dataInput.readShort();
			maxPlayers = dataInput.readShort();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(BMStream dataOutput) throws IOException {

		dataOutput.writeObject(device);
		dataOutput.writeObject(deviceAddress);
		// Writing also attaches the address to the device, so the device object matches what a
		// reader will rebuild.
		device.setAddress(deviceAddress);
		dataOutput.writeUTF(appId);
		dataOutput.writeShort(slotId);
		if(isHost()) {
			dataOutput.writeShort(currentPlayers);
			dataOutput.writeShort(maxPlayers);
		}
	}

	@Override
	public short getClassId() {
		return classId;
	}
	
	public String toString() {
		return BMRegistryInfoStrings.decode("") + device + BMRegistryInfoStrings.decode("")+ deviceAddress + BMRegistryInfoStrings.decode("") + appId +
		 BMRegistryInfoStrings.decode("") + slotId + BMRegistryInfoStrings.decode("") + currentPlayers + BMRegistryInfoStrings.decode("") + maxPlayers + 
		 BMRegistryInfoStrings.decode("");
	}

	/**
	 * @return the remoteAddress
	 */
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * @param remoteAddress the remoteAddress to set
	 */
	public void setRemoteAddress(String remoteAddress) throws Exception {
		// Addresses containing either of two substrings are rejected; the first check throws with
		// no message, the second includes the address in the message.
		if(remoteAddress.indexOf(BMRegistryInfoStrings.decode("")) > -1)
			throw new Exception();
		if(remoteAddress.indexOf(BMRegistryInfoStrings.decode("")) > -1) 
			throw new Exception(remoteAddress);
		this.remoteAddress = remoteAddress;
	}
	
}
