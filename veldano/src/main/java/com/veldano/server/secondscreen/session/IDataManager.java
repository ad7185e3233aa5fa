/*
 * Declares the registry the second screen session code works against: per-device lookup, add,
 * update and removal, listings by network with an asid value, the host slots of each network, and
 * a map of remote hosts keyed by string. It also exposes the registry id and a cluster activation
 * step.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.IDevice;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the devices, the host slots of each network and the hosts of other servers.
 */
public interface IDataManager {

	Map<String, List<BMRegistryInfo>> getRemoteHosts();

	String getRegistryId();

	Set<IDevice> getDevicesByNetwork(String addr, String asid);

	/**
	 * The two updateHostDevice overloads differ in more than their arguments: this one takes a
	 * concrete Device and an activeOnly flag and returns a boolean, while the other takes an
	 * IDevice and a private-network flag and returns nothing.
	 */
	boolean updateHostDevice(Device dev, boolean activeOnly);

	IDevice getDeviceByDeviceId(String deviceId, boolean activeOnly);

	void removeDeviceById(String deviceId, String network);

	boolean addDevice(IDevice device, boolean initialDevice, boolean hasPrivateNetwork);

	void updateHostDevice(IDevice initialDevice, boolean hasPrivateNetwork);

	short checkSlotId(BMRegistryInfo info, String network);

	void clearSlotId(String deviceId, String network);

	List<SlotEntry> getSlots(String network);

	List<IDevice> getAllDevices();

	void activateCluster();

	void addRemoteHost(BMRegistryInfo info);

}
