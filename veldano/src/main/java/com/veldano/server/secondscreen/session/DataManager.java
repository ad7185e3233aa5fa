/*
 * Keeps the in-memory registry of second-screen devices, remote registry hosts and numbered slots,
 * each grouped by network key. Any private address is replaced by a fixed key from a string
 * helper, so devices on private networks share one bucket instead of being split by address.
 * Devices are indexed twice, by id in devicesById and by network in devicesByNetwork; addDevice
 * and removeDeviceById update both maps. Each network has a table of 64 slots, which getSlots
 * creates on first use; checkSlotId and addRemoteHost claim slots in it and clearSlotId releases
 * them. When the last device on a network gives up its slot, that network's slot table is dropped.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.IDevice;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class DataManager implements IDataManager {

	protected static Logger log = Red5LoggerFactory.getLogger(DataManager.class);

	/**
	 * local registry id
	 */
	private String registryId = DataManagerStrings.decrypt("");
	/**
	 * registration interval
	 */
	private int registrationPeriod = Integer.MAX_VALUE;

	/**
	 * Devices by network
	 */
	private Map<String, Set<IDevice>> devicesByNetwork = new ConcurrentHashMap<String, Set<IDevice>>();

	/**
	 * Map of devices by key
	 */
	private Map<String, IDevice> devicesById = new ConcurrentHashMap<String, IDevice>();

	/**
	 * Slot entries by network
	 */
	private Map<String, List<SlotEntry>> slotsByNetwork = new ConcurrentHashMap<String, List<SlotEntry>>();

	/**
	 * Lookup for remote hosts by network
	 */
	private Map<String, List<BMRegistryInfo>> remoteHostsByNetwork = new ConcurrentHashMap<String, List<BMRegistryInfo>>();

	/** {@inheritDoc} */
	@Override
	public Map<String, List<BMRegistryInfo>> getRemoteHosts() {
		// Returns the live map rather than a copy, so anything a caller changes in it changes this
		// registry's state.
		return remoteHostsByNetwork;
	}

	/** {@inheritDoc} */
	@Override
	public String getRegistryId() {
		return registryId;
	}

	/** {@inheritDoc} */
	@Override
	public Set<IDevice> getDevicesByNetwork(String addr, String asid) {
		// Builds a fresh set, so callers can change the result without touching devicesByNetwork;
		// the device objects in it are still the stored instances.
		Set<IDevice> ret = new HashSet<IDevice>();
		// A private address is swapped for the shared key before the lookup, so this lookup and
		// addDevice use the same bucket.
		if (NetworkUtil.isPrivate(addr)) {
			addr = SlotEntryStrings.decode("");
			log.debug(SlotEntryStrings.decode("") + addr);
		}
		if (devicesByNetwork.containsKey(addr)) {
			ret.addAll(devicesByNetwork.get(addr));
		}

		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public boolean updateHostDevice(Device dev, boolean activeOnly) {
		String addr = dev.getAddress();
		// Normalised in the same way as addDevice so the lookup finds the bucket that device was
		// stored in.
		if (NetworkUtil.isPrivate(addr)) {
			addr = DataManagerStrings.decrypt("");
			log.debug(DataManagerStrings.decrypt("") + addr);
		}
		if (devicesByNetwork.containsKey(addr)) {
			Set<IDevice> devs = devicesByNetwork.get(addr);
			// Matches on device id only; the activeOnly flag is not consulted.
			for (IDevice d : devs) {
				if (d.getDeviceId().equals(dev.getDeviceId())) {
					return true;
				}
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public IDevice getDeviceByDeviceId(String deviceId, boolean activeOnly) {
		// Plain id lookup; the activeOnly flag is not consulted, and an unknown id gives null.
		if (devicesById.containsKey(deviceId)) {
			return devicesById.get(deviceId);
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void removeDeviceById(String deviceId, String network) {
		// Removes the id entry first, whatever the network turns out to be.
		devicesById.remove(deviceId);
		// get private address
		if (NetworkUtil.isPrivate(network)) {
			network = SlotEntryStrings.decode("");
		}

		if (devicesByNetwork.containsKey(network)) {
			devicesByNetwork.get(network).removeIf(dev -> dev.getDeviceId().equals(deviceId));
			log.debug(SlotEntryStrings.decode("") + network);
		}

		if (remoteHostsByNetwork.containsKey(network)) {
			log.debug(SlotEntryStrings.decode("") + network);
			BMRegistryInfo info = null;
			// Scans the whole list, so if several entries share the id only the last one is
			// removed.
			for (BMRegistryInfo infoEntry : remoteHostsByNetwork.get(network)) {
				if (infoEntry.getDevice().getDeviceId().equals(deviceId)) {
					log.debug(SlotEntryStrings.decode("") + deviceId);
					info = infoEntry;
				}
			}
			if (info != null) {
				log.debug(SlotEntryStrings.decode("")
						+ remoteHostsByNetwork.get(network).size());
				remoteHostsByNetwork.get(network).remove(info);
				log.debug(SlotEntryStrings.decode("") + remoteHostsByNetwork.get(network).size());
			}

			// Drops the network key once its host list is empty, so addRemoteHost will build a new
			// list next time.
			if (remoteHostsByNetwork.get(network).size() == 0) {
				log.debug(SlotEntryStrings.decode("") + network);
				remoteHostsByNetwork.remove(network);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean addDevice(IDevice device, boolean initialDevice,
			boolean hasPrivateNetwork) {
		if (device == null) {
			log.debug(DataManagerStrings.decrypt(""));
		}

		// Dereferences the device even after the null log, so a null device fails here.
		devicesById.put(device.getDeviceId(), device);
		String addr = device.getAddress();
		// get private address
		if (NetworkUtil.isPrivate(addr)) {
			addr = DataManagerStrings.decrypt("");
			log.debug(DataManagerStrings.decrypt("") + addr);
		}

		// The first device on a network creates its set; later devices join it, and a set ignores
		// a duplicate of the same object.
		if (!devicesByNetwork.containsKey(addr)) {
			Set<IDevice> networkDevices = new HashSet<IDevice>();
			networkDevices.add(device);
			devicesByNetwork.put(addr, networkDevices);
		} else {
			devicesByNetwork.get(addr).add(device);
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void updateHostDevice(IDevice initialDevice, boolean hasPrivateNetwork) {
		// if this device exists in our devicesById lookup, then update the
		// information contained for that host
		if (devicesById.containsKey(initialDevice.getDeviceId())) {
			// Copies every field onto the stored instance instead of replacing it, so the same
			// object held in devicesByNetwork sees the changes; an unknown id is ignored and
			// hasPrivateNetwork is not used.
			IDevice dev = devicesById.get(initialDevice.getDeviceId());

			dev.setAddress(initialDevice.getAddress());
			dev.setApplicationId(initialDevice.getApplicationId());
			dev.setCreated(initialDevice.getCreated());
			dev.setCurrentPlayers(initialDevice.getCurrentPlayers());
			dev.setDomain(initialDevice.getDomain());
			dev.setLocalAddress(initialDevice.getLocalAddress());
			dev.setMaxPlayers(initialDevice.getMaxPlayers());
			dev.setName(initialDevice.getName());
			dev.setRegistry(initialDevice.getRegistry());
			dev.setReliablePort(initialDevice.getReliablePort());
			dev.setSlotId(initialDevice.getSlotId());
			dev.setType(initialDevice.getType());
			dev.setUnreliablePort(initialDevice.getUnreliablePort());
			dev.setVisible(initialDevice.getVisible());
		}
	}

	/**
	 * The period is only stored and returned here; it starts at Integer.MAX_VALUE.
	 */
	public void setRegistrationPeriod(int period) {
		this.registrationPeriod = period;
	}

	public int getRegistrationPeriod() {
		return registrationPeriod;
	}

	/** {@inheritDoc} */
	@Override
	public short checkSlotId(BMRegistryInfo info, String network) {
		// Stays 0 when the table exists but holds neither this device at its slot nor a free slot
		// above 1, so 0 means no slot was found.
		short slotId = 0;
		if (NetworkUtil.isPrivate(network)) {
			network = DataManagerStrings.decrypt("");
			log.debug(DataManagerStrings.decrypt("") + network);
		}

		log.debug(DataManagerStrings.decrypt("") + network);

		if (slotsByNetwork.containsKey(network)) {
			log.debug(DataManagerStrings.decrypt(""));
			for (SlotEntry slot : slotsByNetwork.get(network)) {
				log.debug(DataManagerStrings.decrypt(""));
				// Needs both the device id and the slot number to match, so a device recorded in
				// slot 3 whose info says 4 is not matched here and may claim another free slot.
				if (slot.getDeviceId().equals(info.getDevice().getDeviceId()) && slot.getSlot() == info.getSlotId()) {
					// already here
					log.debug(DataManagerStrings.decrypt("") + slot.getSlot());
					return slot.getSlot();
				} else if (slot.getDeviceId().isEmpty() && slot.getSlot() > 1) {
					log.debug(DataManagerStrings.decrypt("")
							+ slot.toString());
					// slot available
					slot.setDeviceId(info.getDevice().getDeviceId());
					// Takes the first free slot in list order, skipping slot 1; for example, with
					// slots 2 and 3 taken it returns 4 and writes 4 into info.
					slotId = slot.getSlot();
					info.setSlotId(slotId);
					break;
				}
			}
			log.debug(DataManagerStrings.decrypt("") + slotId);
			return slotId;
		} else {
			// The list index is the slot number minus one, so index 1 is slot 2.
			List<SlotEntry> slots = getSlots(network);
			// slot 1 is reserved, so the first device takes slot 2
			slots.get(1).setDeviceId(info.getDevice().getDeviceId());
			info.setSlotId((short) 2);
			log.debug(DataManagerStrings.decrypt(""));
			return 2;
		}

	}

	/** {@inheritDoc} */
	@Override
	public void clearSlotId(String deviceId, String network) {

		if (deviceId.equals("")) {
			log.debug(SlotEntryStrings.decode(""));
		}
		
		if (NetworkUtil.isPrivate(network)) {
			network = SlotEntryStrings.decode("");
			log.debug(SlotEntryStrings.decode("") + network);
		}
		
		log.debug(SlotEntryStrings.decode("") + network + SlotEntryStrings.decode("")
				+ deviceId + SlotEntryStrings.decode(""));
		// Stays true only while every slot not held by deviceId is empty.
		boolean remainingDevices = true;

		if (slotsByNetwork.containsKey(network)) {
			log.debug(SlotEntryStrings.decode("") + network);
			for (SlotEntry slot : slotsByNetwork.get(network)) {
				if (slot.getDeviceId().equals(deviceId)) {
					slot.setDeviceId("");
					continue;
				}
				// A free slot has an empty id, so any non-empty id is another device still on this
				// network.
				if (slot.getDeviceId().length() > 0) {
					remainingDevices = false;
				}
			}

			// clean up the slot mapping if no other devices exist on this
			// network
			if (remainingDevices) {
				log.debug(SlotEntryStrings.decode("") + network);
				// For example, if the device held slot 2 and no other slot was taken, the whole
				// table is removed and the next checkSlotId call starts again at slot 2.
				slotsByNetwork.remove(network);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<SlotEntry> getSlots(String network) {
		// get the slot mapping on the current network
		log.debug(SlotEntryStrings.decode("") + network);
		if (NetworkUtil.isPrivate(network)) {
			network = SlotEntryStrings.decode("");
			log.debug(SlotEntryStrings.decode("") + network);
		}

		List<SlotEntry> entryList = null;

		// Builds the table once per network key; later calls return the same list, so changes to
		// its entries are kept.
		if (!slotsByNetwork.containsKey(network)) {
			List<SlotEntry> slots = new ArrayList<SlotEntry>();
			// fill new slot lookup
			for (short s = 0; s < 64;) {
				// Incremented before use, so the entries are numbered 1 to 64 and entry i sits at
				// index i - 1.
				s++;
				SlotEntry e = new SlotEntry();
				e.setDeviceId("");
				e.setSlot(s);
				e.setNetwork(network);
				// Stamps the registry id current at creation; tables built before activateCluster
				// keep the earlier id.
				e.setRegistrar(registryId);
				slots.add(e);
			}
			slotsByNetwork.put(network, slots);
			entryList = slots;
		} else {
			entryList = slotsByNetwork.get(network);
		}
		return entryList;
	}

	/** {@inheritDoc} */
	@Override
	public List<IDevice> getAllDevices() {
		List<IDevice> devices = new ArrayList<IDevice>();
		// Takes a snapshot list of the devices present while the keys are walked.
		for (String key : devicesById.keySet()) {
			devices.add(devicesById.get(key));
		}
		return devices;
	}

	/** {@inheritDoc} */
	@Override
	public void activateCluster() {
		// Only affects slot tables created afterwards, since getSlots copies the id into each new
		// entry.
		registryId = SecondScreen.getRegistryId();
	}

	/** {@inheritDoc} */
	@Override
	public void addRemoteHost(BMRegistryInfo info) {
		String network = info.getRemoteAddress();
		// get private address
		if (NetworkUtil.isPrivate(network)) {
			network = DataManagerStrings.decrypt("");
		}
		// Normalised the same way as elsewhere, so one private bucket collects all private remote
		// hosts.
		if (!remoteHostsByNetwork.containsKey(network)) {
			log.debug(
					DataManagerStrings.decrypt(""),
					info.getRemoteAddress());
			remoteHostsByNetwork.put(network,
					new ArrayList<BMRegistryInfo>());
		}
		boolean found = false;
		// A host already known by device id gets its slot, players, app id and address refreshed
		// in place rather than being added twice.
		for (BMRegistryInfo regInfo : remoteHostsByNetwork.get(network)) {
			if (regInfo.getDevice().getDeviceId()
					.equals(info.getDevice().getDeviceId())) {
				regInfo.setSlotId(info.getSlotId());
				regInfo.setCurrentPlayers(info.getCurrentPlayers());
				regInfo.setAppId(info.getAppId());
				try {
					regInfo.setRemoteAddress(info.getRemoteAddress());
				} catch (Exception e) {
					e.printStackTrace();
				}
				found = true;
				break;
			}
		}
		// add it if not found on this group
		if (!found) {
			remoteHostsByNetwork.get(network).add(info);
		}

		// From here the slot table is updated; if none exists, one is built and the method calls
		// itself once, relying on getSlots storing the table under the same key; that second call
		// then refreshes the existing host and goes on to assign its slot.
		log.debug(
				DataManagerStrings.decrypt(""),
				info);

		// below this point we deal with updating the slots lookup

		if (slotsByNetwork.containsKey(network)) {

			// now update slot entries
			log.debug(
					DataManagerStrings.decrypt(""));
			// set once the preferred slot turns out to be taken
			boolean updated = false;

			// loop the slots on a given network and assign the remote host
			// to a empty slot
			for (SlotEntry slot : slotsByNetwork.get(network)) {
				log.debug(
						DataManagerStrings.decrypt(""));

				// For example, with preferred slot 3 taken and slot 4 free, slot 4 is given to the
				// host; info keeps slot id 3, and if no later slot is free nothing is assigned.
				if (updated) {
					// the preferred slot was taken, use the next empty one
					log.debug(
							DataManagerStrings.decrypt(""));
					if (slot.getDeviceId().isEmpty()) {
						slot.setDeviceId(info.getDevice().getDeviceId());
						break;
					}
				} else if (slot.getDeviceId().equals(info.getDevice().getDeviceId())
						&& slot.getSlot() == info.getSlotId()) {
					log.debug(
							DataManagerStrings.decrypt("")
									+ slot.getSlot());
					break;
				} else if (slot.getSlot() == info.getSlotId()) {
					// we try the preferred slot id first
					log.debug(
							DataManagerStrings.decrypt("")
									+ slot.getSlot());
					if (slot.getDeviceId().isEmpty()) {
						log.debug(
								DataManagerStrings.decrypt("")
										+ info.getDevice().getDeviceId());
						slot.setDeviceId(info.getDevice().getDeviceId());
						break;
					}
					// mark this as taken for the loop through the rest
					log.debug(
							DataManagerStrings.decrypt("")
									+ slot.getSlot());
					// Slots before the preferred one in list order are passed over, so the
					// fallback search only looks at slots numbered above it.
					updated = true;
				}
			}
		} else {
			// if it equals null, make a new slot on the network
			getSlots(info.getRemoteAddress());
			// and add remote host reference
			addRemoteHost(info);
		}
	}

}
