package com.veldano.server.stream.util;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out free UDP ports and remembers them until they are cleaned up, so that no port is handed out twice.
 */
public class PortManager {

	private static Logger log = LoggerFactory.getLogger(PortManager.class);

	private static final int MAX_TRIES = 100;

	private static final Set<Integer> allocations = ConcurrentHashMap.newKeySet();

	/**
	 * Returns a UDP port that is free now and was not handed out before, or -1 if none was found.
	 */
	public static int findFreeUdpPort() {
		for (int i = 0; i < MAX_TRIES; i++) {
			try (DatagramSocket socket = new DatagramSocket(0)) {
				int port = socket.getLocalPort();
				if (allocations.add(port)) {
					return port;
				}
			} catch (SocketException e) {
				log.warn("UDP port probe failed: {}", e.toString());
			}
		}
		return -1;
	}

	/**
	 * @return the number of ports handed out and not cleaned up
	 */
	public static int getCount() {
		return allocations.size();
	}

	/**
	 * Drops the allocations of ports that are no longer bound.
	 */
	public static void cleanAllocations() {
		Iterator<Integer> it = allocations.iterator();
		while (it.hasNext()) {
			int port = it.next();
			try (DatagramSocket socket = new DatagramSocket(port)) {
				it.remove();
			} catch (SocketException e) {
				// still in use
			}
		}
	}

}
