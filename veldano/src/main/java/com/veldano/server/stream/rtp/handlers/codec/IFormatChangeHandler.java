package com.veldano.server.stream.rtp.handlers.codec;

/**
 * Receiver of a codec's format changes.
 */
public interface IFormatChangeHandler {

	/**
	 * The video format (decoder configuration) changed.
	 */
	void resetVid();

}
