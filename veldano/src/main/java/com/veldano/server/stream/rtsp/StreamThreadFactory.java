package com.veldano.server.stream.rtsp;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the daemon threads of a side stream, named after its stream id.
 */
class StreamThreadFactory implements ThreadFactory {

	private final RTSPSideStream owner;

	private final AtomicInteger count = new AtomicInteger();

	StreamThreadFactory(RTSPSideStream owner) {
		this.owner = owner;
	}

	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, owner.getId() + '-' + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}

}
