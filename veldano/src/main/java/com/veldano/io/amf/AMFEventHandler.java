/*
 * Decouples senders from listeners: dispatchEvent only queues an event, and whichever thread runs
 * run takes events off the queue and hands each to every current listener in turn, so listeners
 * run on that thread and not the sender's. The volatile closed flag is shared by both sides: close
 * makes dispatchEvent drop further events, lets the loop end after its current poll and clears the
 * listeners.
 */
package com.veldano.io.amf;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.event.IEventObservable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event channel: events dispatched to it are queued and delivered to its listeners by its own task (run) until it is
 * closed.
 */
public class AMFEventHandler implements Runnable, IEventDispatcher, IEventObservable {

	private static Logger log = LoggerFactory.getLogger(AMFEventHandler.class);

	private final String name;

	private final Set<IEventListener> listeners = new CopyOnWriteArraySet<IEventListener>();

	private final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();

	private volatile boolean closed;

	public AMFEventHandler(String name) {
		this.name = name;
	}

	/**
	 * Delivers the queued events until closed.
	 */
	public void run() {
		while (!closed) {
			try {
				// The half-second timeout lets the loop see close even when no events arrive.
				IEvent event = events.poll(500, TimeUnit.MILLISECONDS);
				if (event != null) {
					for (IEventListener listener : listeners) {
						// A throwing listener is logged and skipped; the others still get the
						// event and the loop keeps running.
						try {
							listener.notifyEvent(event);
						} catch (Exception ex) {
							log.warn("Listener of {} failed", name, ex);
						}
					}
				}
			} catch (InterruptedException ex) {
				// Interruption ends delivery even without close, and the queued events are then
				// dropped.
				break;
			}
		}
		events.clear();
	}

	/** {@inheritDoc} */
	public void dispatchEvent(IEvent event) {
		if (!closed) {
			events.offer(event);
		}
	}

	/** {@inheritDoc} */
	public boolean addEventListener(IEventListener listener) {
		return listeners.add(listener);
	}

	/** {@inheritDoc} */
	public boolean removeEventListener(IEventListener listener) {
		return listeners.remove(listener);
	}

	/** {@inheritDoc} */
	public Set<IEventListener> getEventListeners() {
		return listeners;
	}

	/**
	 * Stops the delivery and drops the listeners.
	 */
	public void close() {
		closed = true;
		listeners.clear();
	}

	@Override
	public String toString() {
		return name;
	}

}
