package com.veldano.override.cauldron;

import com.veldano.override.ProStream;

/**
 * Listener for the media processor of streams and for the start of the native media library.
 */
public interface MediaProcessorAware {

	void streamProcessorStart(ProStream stream);

	void streamProcessorStop(ProStream stream);

	void streamProcessorError(ProStream stream, Exception error);

	void cauldronLibStarted(IProcess process);

}
