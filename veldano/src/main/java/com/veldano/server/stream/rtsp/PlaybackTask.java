package com.veldano.server.stream.rtsp;

/**
 * Watches a live playback: closes the connection once the side stream has sent no audio or video for the
 * idle limit.
 */
class PlaybackTask implements Runnable {

	private static final long IDLE_LIMIT = 10000;

	private final RTSPMinaConnection connection;

	PlaybackTask(RTSPMinaConnection connection) {
		this.connection = connection;
	}

	public void run() {
		try {
			while (connection.running.get() && connection.getIOSession().isConnected()) {
				Thread.sleep(1000);
				long last = connection.lastSideStreamTime;
				if (last > 0 && System.currentTimeMillis() - last > IDLE_LIMIT) {
					RTSPMinaConnection.log.info("No side stream data for {}, closing {}", IDLE_LIMIT, connection.getSessionId());
					connection.onInactive();
					return;
				}
			}
		} catch (InterruptedException e) {
			// cancelled
		}
	}

}
