package com.veldano.override.api;

import com.veldano.override.IProStream;

/**
 * Listens for the end of a broadcast.
 */
public interface ProStreamTerminationEventListener {

	/**
	 * Called once when the stream has stopped broadcasting.
	 */
	void streamStopped(IProStream stream);

}
