package com.veldano.server.stream.rtp.handlers;

/**
 * Sends the RTP handler's queued audio while the handler runs, pausing for the delay the handler returns when it
 * had nothing to send.
 */
public class AudioSenderTask implements Runnable {

	private final RTPHandler handler;

	public AudioSenderTask(RTPHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		while (handler.running) {
			int delay = handler.sendQueuedAudio();
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

}
