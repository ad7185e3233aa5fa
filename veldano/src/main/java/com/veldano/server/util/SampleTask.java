package com.veldano.server.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

/**
 * Samples the threads of this process while a process is over the CPU cut-off: measures each thread's CPU time over a
 * short interval and logs the busiest thread with its stack.
 */
final class SampleTask implements Runnable {

	// pause between the two CPU time readings
	private static final long SAMPLE_MILLIS = 1000L;

	final long elapsed;

	final String key;

	final double pct;

	SampleTask(long elapsed, String key, double pct) {
		this.elapsed = elapsed;
		this.key = key;
		this.pct = pct;
	}

	@Override
	public void run() {
		// one sample per process at a time
		if (!PerformanceUtil.pendingNames.add(key)) {
			return;
		}
		try {
			ThreadMXBean mx = ManagementFactory.getThreadMXBean();
			if (!mx.isThreadCpuTimeSupported()) {
				return;
			}
			Map<Long, Long> before = new HashMap<Long, Long>();
			for (long id : mx.getAllThreadIds()) {
				before.put(id, mx.getThreadCpuTime(id));
			}
			Thread.sleep(SAMPLE_MILLIS);
			long busiest = -1;
			long most = -1;
			for (long id : mx.getAllThreadIds()) {
				Long start = before.get(id);
				long now = mx.getThreadCpuTime(id);
				if (start != null && start >= 0 && now >= 0 && now - start > most) {
					most = now - start;
					busiest = id;
				}
			}
			if (busiest != -1) {
				ThreadInfo info = mx.getThreadInfo(busiest, Integer.MAX_VALUE);
				if (info != null) {
					StringBuilder stack = new StringBuilder();
					for (StackTraceElement element : info.getStackTrace()) {
						stack.append(System.lineSeparator()).append('\t').append(element);
					}
					PerformanceUtil.log.info("Process {} at {}% after {} ns: busiest thread {} used {} ns in {} ms{}",
							new Object[] { key, pct, elapsed, info.getThreadName(), most, SAMPLE_MILLIS, stack });
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			PerformanceUtil.pendingNames.remove(key);
		}
	}

}
