package com.veldano.override.cauldron;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the media processor listeners.
 */
public class MediaProcessor {

	public static final List<MediaProcessorAware> listeners = new CopyOnWriteArrayList<MediaProcessorAware>();

}
