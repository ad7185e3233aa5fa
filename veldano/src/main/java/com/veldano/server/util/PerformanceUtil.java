/*
 * Holds process-wide monitoring settings and starts background daemon threads. At class load it
 * records a start time, derives the process id from the runtime MXBean name and sets an OS flag
 * from a system property. printProcessInfo and startSampleThread each start one daemon thread,
 * named with a fixed prefix plus the elapsed nanoseconds. Those threads run ProcessScanner or
 * SampleTask.
 */
package com.veldano.server.util;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerformanceUtil {

	static final Logger log = LoggerFactory.getLogger(PerformanceUtil.class);

	static final byte[] propertyBytes = System.getProperty(NetworkManagerStrings.decrypt("")).getBytes();

	static final String[] labels = new String[] { NetworkManagerStrings.decrypt(""), NetworkManagerStrings.decrypt(""), NetworkManagerStrings.decrypt(""), NetworkManagerStrings.decrypt("") };
	/**
	 * Set when the class initializes, so elapsed values count from first use of PerformanceUtil,
	 * not from JVM start.
	 */
	private final static long startNanos = System.nanoTime();
	/**
	 * Computed once at load; 0 if the name cannot be parsed.
	 */
	public static final long processId = getPID();
	public static final Pattern PAT_UNIX_PROCESS = Pattern.compile(NetworkManagerStrings.decrypt(""));
	public static final boolean isUnix = !System.getProperty(NetworkManagerStrings.decrypt(""), "").contains(NetworkManagerStrings.decrypt(""));

	static double cpuCutoff = 50.0;

	static int minimumFile = 1;

	static CopyOnWriteArraySet<String> pendingNames = new CopyOnWriteArraySet<String>();

	public static void printProcessInfo() {
		long elapsed = System.nanoTime() - startNanos;

		Thread monitor = new Thread(new ProcessScanner(elapsed), NetworkManagerStrings.decrypt("") + elapsed);
		// As a daemon, the monitor never keeps the JVM alive at shutdown.
		monitor.setDaemon(true);
		monitor.start();

	}

	static void startSampleThread(long elapsed, String key, double pct) {
		Thread monitor = new Thread(new SampleTask(elapsed, key, pct), NetworkManagerStrings.decrypt("") + elapsed);
		monitor.setDaemon(true);
		monitor.start();
	}

	public static long getPID() {
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		if (processName != null && processName.length() > 0) {
			try {
				// Only the first piece of the split name is parsed; a non-numeric piece hits the
				// catch and yields 0.
				return Long.parseLong(processName.split(NetworkManagerStrings.decrypt(""))[0]);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public static void setCpuCutoff(double cpuCutoff) {
		log.debug(NetworkManagerStrings.decrypt(""), cpuCutoff);
		PerformanceUtil.cpuCutoff = cpuCutoff;
	}

	public static void setMinimumFile(int minimumFile) {
		// Stored as a flag: 5 becomes 1, and 0 or -3 become 0.
		PerformanceUtil.minimumFile = minimumFile > 0 ? 1 : 0;
	}
}
