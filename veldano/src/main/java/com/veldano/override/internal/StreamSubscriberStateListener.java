/*
 * Callback that receives a reference to a ProStream together with a StreamSubscriberState.
 */
package com.veldano.override.internal;

import com.veldano.override.ProStream;

import java.lang.ref.Reference;

public interface StreamSubscriberStateListener {
	public void update(Reference<ProStream> stream, StreamSubscriberState state);
}
