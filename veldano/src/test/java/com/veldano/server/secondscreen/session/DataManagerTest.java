/*
 * Tests slot allocation per network address in DataManager. checkSlotId gives each new host the
 * lowest free slot from 2 to 64, and 0 once every slot is taken. clearSlotId frees a slot for
 * reuse, and when a network's last host leaves, its slot list is replaced. The last test starts
 * the SecondScreen plugin with a LocalClusterService and checks that its DataManager records the
 * plugin's registry id as the registrar.
 */
package com.veldano.server.secondscreen.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldano.cluster.LocalClusterService;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.plugin.SecondScreen;

import java.util.List;

import org.junit.Test;

public class DataManagerTest {

	private static final String NETWORK = "127.0.0.1";

	/**
	 * The device id and name are both id, and the info starts with slot id 1.
	 */
	private static BMRegistryInfo host(String id) {
		BMRegistryInfo info = new BMRegistryInfo();
		info.setDevice(AbstractDevice.build(id, id, BMDeviceType.ANDROID));
		info.setSlotId((short) 1);
		return info;
	}

	@Test
	public void hostsGetSlotsTwoToSixtyFourThenNone() {
		DataManager dm = new DataManager();
		// Hosts 2 through 64 each receive the slot equal to their number, 63 hosts in all.
		for (int slot = 2; slot <= 64; slot++) {
			assertEquals(slot, dm.checkSlotId(host("host" + slot), NETWORK));
		}
		assertEquals(0, dm.checkSlotId(host("one-too-many"), NETWORK));
	}

	@Test
	public void clearedSlotIsHandedOutAgain() {
		DataManager dm = new DataManager();
		for (int slot = 2; slot <= 5; slot++) {
			dm.checkSlotId(host("host" + slot), NETWORK);
		}
		dm.clearSlotId("host3", NETWORK);
		// Slot 3 is the lowest free slot after host3 leaves, so it is reused. The next host gets
		// 6, the first slot after 5.
		assertEquals(3, dm.checkSlotId(host("newcomer"), NETWORK));
		assertEquals(6, dm.checkSlotId(host("another"), NETWORK));
	}

	@Test
	public void networksSlotsAreDroppedWhenItsLastHostLeaves() {
		DataManager dm = new DataManager();
		dm.checkSlotId(host("a"), NETWORK);
		dm.checkSlotId(host("b"), NETWORK);
		// A reference is kept to compare against the list returned after hosts leave.
		List<SlotEntry> slots = dm.getSlots(NETWORK);
		dm.clearSlotId("a", NETWORK);
		// Host "b" still holds a slot, so the same list object is returned.
		assertSame(slots, dm.getSlots(NETWORK));
		dm.clearSlotId("b", NETWORK);
		// Both hosts have left, so asking again returns a different list.
		assertNotSame(slots, dm.getSlots(NETWORK));
	}

	@Test
	public void pluginGivenAClusterKeepsItsSlotsUnderItsRegistryId() throws Exception {
		// the plug-in bean given a cluster, as the launcher's config allows; an ephemeral port
		SecondScreen plugin = new SecondScreen();
		plugin.setCluster(new LocalClusterService());
		plugin.doStart();
		try {
			assertTrue(VeldaNoPlugin.isCluster());
			// The first host on the network gets slot 2, as it does without a cluster.
			assertEquals(2, SecondScreen.getDataManager().checkSlotId(host("host"), NETWORK));
			// The slot entry at index 1 names the plugin's registry id as its registrar.
			assertEquals(SecondScreen.getRegistryId(), SecondScreen.getDataManager().getSlots(NETWORK).get(1).getRegistrar());
		} finally {
			// doStop is in a finally block so the plugin stops even when an assertion fails.
			plugin.doStop();
		}
	}

}
