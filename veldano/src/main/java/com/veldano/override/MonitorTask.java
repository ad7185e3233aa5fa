package com.veldano.override;

/**
 * Periodic check of a ProStream: starts its media processor once one is configured.
 */
public class MonitorTask implements Runnable {

	private final ProStream stream;

	public MonitorTask(ProStream stream) {
		this.stream = stream;
	}

	public void run() {
		if (stream.cauldronProcess == null && stream.getProcessorClass() != null) {
			stream.startProcessor();
			if (stream.cauldronProcess != null) {
				stream.notifyProcessorStart();
			}
		}
	}

}
