package com.veldano.server.secondscreen.net;

/**
 * Pings the connection's device at a fixed interval while the connection runs.
 */
class KeepAliveTask implements Runnable {

	// milliseconds between pings
	private static final long INTERVAL = 5000L;

	private final MultiscreenMinaConnection conn;

	KeepAliveTask(MultiscreenMinaConnection conn) {
		this.conn = conn;
	}

	@Override
	public void run() {
		while (conn.running) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			if (conn.running) {
				try {
					conn.onInactive();
				} catch (RuntimeException e) {
					MultiscreenMinaConnection.log.debug("Ping failed", e);
				}
			}
		}
	}

}
