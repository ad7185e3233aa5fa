package com.veldano.server.stream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class PortManagerTest {

	@Test
	public void distinctFreePortsUntilCleanedUp() throws Exception {
		PortManager.cleanAllocations();
		int before = PortManager.getCount();
		int first = PortManager.findFreeUdpPort();
		int second = PortManager.findFreeUdpPort();
		assertTrue(first > 0 && second > 0);
		assertNotEquals(first, second);
		assertEquals(before + 2, PortManager.getCount());
		// a port still bound keeps its allocation, a released one is dropped
		try (DatagramSocket inUse = new DatagramSocket(first, InetAddress.getLoopbackAddress())) {
			PortManager.cleanAllocations();
			assertEquals(before + 1, PortManager.getCount());
		}
		PortManager.cleanAllocations();
		assertEquals(before, PortManager.getCount());
	}

}
