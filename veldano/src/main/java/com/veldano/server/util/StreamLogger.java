/*
 * Throttles logging per stream name and logs stream packet details; logStream keeps, in a shared
 * static map, the earliest time each name may log again.
 */
package com.veldano.server.util;

import java.util.concurrent.ConcurrentHashMap;

import org.red5.server.api.stream.IStreamPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamLogger {
	protected static Logger log = LoggerFactory.getLogger(StreamLogger.class);
	
	// returns true at most once per interval for the given name
	public static boolean logStream(String name, long interval) {
		if (lastLogTimes.containsKey(name)) {
			// earliest time at which the name may be logged again
			Long last = lastLogTimes.get(name);
			long tNow = System.currentTimeMillis();
			Long next = tNow+interval;
			// With interval 1000, a first call at 0 stores 1000, a call at 500 returns false, and
			// a call at 1000 returns true and stores 2000.
			if (tNow>=last) {
				lastLogTimes.put(name, next);
				return true;
			}
			return false;
		} else {
			Long next = System.currentTimeMillis()+interval;
			lastLogTimes.put(name, next);
			return true;
		}
	}
	
	public static void tempLogPackets(Object packet) {
		// Non-packet objects are ignored; packets log data type, timestamp and remaining data
		// bytes.
		if (packet instanceof IStreamPacket) {
			log.warn(ProcessScannerStrings.decrypt(""),((IStreamPacket)packet).getDataType(), ((IStreamPacket)packet).getTimestamp(), ((IStreamPacket)packet).getData().remaining());
		}
	}

	private static ConcurrentHashMap<String, Long> lastLogTimes = new ConcurrentHashMap<String, Long>();
}
