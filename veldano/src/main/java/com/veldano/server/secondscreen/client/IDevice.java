/*
 * Registry view of a device as pairs of getters and setters, implemented by Device. Unlike
 * BMDevice it has no stream methods, keeps the type and the address as strings, and adds
 * application, player count, port and slot data.
 */
package com.veldano.server.secondscreen.client;

/**
 * A device as the server keeps it in its registry.
 */
public interface IDevice {

	String getAddress();

	void setAddress(String address);

	String getApplicationId();

	void setApplicationId(String applicationId);

	long getCreated();

	void setCreated(long created);

	short getCurrentPlayers();

	void setCurrentPlayers(short currentPlayers);

	String getDeviceId();

	void setDeviceId(String deviceId);

	String getLocalAddress();

	void setLocalAddress(String localAddress);

	short getMaxPlayers();

	void setMaxPlayers(short maxPlayers);

	String getName();

	void setName(String name);

	String getRegistry();

	void setRegistry(String registry);

	int getReliablePort();

	void setReliablePort(int reliablePort);

	int getUnreliablePort();

	void setUnreliablePort(int unreliablePort);

	String getType();

	void setType(String type);

	boolean getVisible();

	void setVisible(boolean visible);

	String getDomain();

	void setDomain(String domain);

	short getSlotId();

	void setSlotId(short slotId);

}
