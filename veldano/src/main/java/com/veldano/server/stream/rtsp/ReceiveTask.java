package com.veldano.server.stream.rtsp;

import org.red5.server.net.rtmp.event.IRTMPEvent;

/**
 * Takes the published events from the muxer in timestamp order and dispatches them to the broadcast stream.
 */
class ReceiveTask implements Runnable {

	private final RTSPMinaConnection connection;

	ReceiveTask(RTSPMinaConnection connection) {
		this.connection = connection;
	}

	public void run() {
		while (connection.transformStarted.get() && !Thread.currentThread().isInterrupted()) {
			IRTMPEvent event = connection.muxAgent.take();
			if (event != null) {
				connection.dispatchMuxedEvent(event);
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

}
