package com.veldano.server.secondscreen.io.object;

/**
 * Phase of a touch, by the number written on the wire.
 */
public enum BMTouchPhase {

	BEGAN(0), MOVED(1), STATIONARY(2), ENDED(3), CANCELLED(4);

	private final int phase;

	private BMTouchPhase(int phase) {
		this.phase = phase;
	}

	public int getPhase() {
		return phase;
	}

	public static BMTouchPhase getPhase(int phase) {
		for (BMTouchPhase value : values()) {
			if (value.phase == phase) {
				return value;
			}
		}
		return null;
	}

}
