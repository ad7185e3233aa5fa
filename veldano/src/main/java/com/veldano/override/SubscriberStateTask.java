package com.veldano.override;

/**
 * Hands the subscriber state of a ProStream to the state listeners.
 */
public class SubscriberStateTask implements Runnable {

	private final ProStream stream;

	public SubscriberStateTask(ProStream stream) {
		this.stream = stream;
	}

	public void run() {
		stream.updateSubscriberState();
	}

}
