/*
 * Plain registry record of a device: every field has a getter and setter pair from IDevice and no
 * check on its value, so any rule on ports, counts or type lives with the callers. The public
 * no-argument constructor leaves strings null, numbers 0 and visible false, unlike AbstractDevice,
 * whose devices start visible.
 */
package com.veldano.server.secondscreen.client;

import java.io.Serializable;

/**
 * Registry record of a device.
 */
public class Device implements IDevice, Serializable {

	/**
	 * Java serialisation checks this id, so streams written before fields are added still read,
	 * with the new fields at their defaults.
	 */
	private static final long serialVersionUID = -1409736531573650349L;

	private String address;

	private String applicationId;

	private long created;

	/**
	 * The player counts are shorts, so they hold at most 32767.
	 */
	private short currentPlayers;

	private String deviceId;

	private String localAddress;

	private short maxPlayers;

	private String name;

	private String registry;

	/**
	 * Ports are plain ints with no range check.
	 */
	private int reliablePort;

	private int unreliablePort;

	/**
	 * The type is kept as a string, not as a BMDeviceType.
	 */
	private String type;

	private boolean visible;

	private String domain;

	private short slotId;

	public Device() {

	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getApplicationId() {
		return applicationId;
	}

	@Override
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	@Override
	public long getCreated() {
		return created;
	}

	@Override
	public void setCreated(long created) {
		this.created = created;
	}

	@Override
	public short getCurrentPlayers() {
		return currentPlayers;
	}

	@Override
	public void setCurrentPlayers(short currentPlayers) {
		this.currentPlayers = currentPlayers;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public String getLocalAddress() {
		return localAddress;
	}

	@Override
	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	@Override
	public short getMaxPlayers() {
		return maxPlayers;
	}

	@Override
	public void setMaxPlayers(short maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getRegistry() {
		return registry;
	}

	@Override
	public void setRegistry(String registry) {
		this.registry = registry;
	}

	@Override
	public int getReliablePort() {
		return reliablePort;
	}

	@Override
	public void setReliablePort(int reliablePort) {
		this.reliablePort = reliablePort;
	}

	@Override
	public int getUnreliablePort() {
		return unreliablePort;
	}

	@Override
	public void setUnreliablePort(int unreliablePort) {
		this.unreliablePort = unreliablePort;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean getVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public short getSlotId() {
		return slotId;
	}

	@Override
	public void setSlotId(short slotId) {
		this.slotId = slotId;
	}

}
