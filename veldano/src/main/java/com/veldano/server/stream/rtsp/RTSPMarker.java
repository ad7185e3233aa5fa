package com.veldano.server.stream.rtsp;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Provides a marker type for common functionality.
 *
 */
public interface RTSPMarker {
	
	/**
	 * Writes type into byte buffer.
	 * 
	 * @param buffer  byte buffer
	 */
	void serialize(IoBuffer buffer) throws IOException;

	/**
	 * Getter for type size in bytes.
	 * 
	 * @return Number of bytes
	 */
	abstract int getSize();
	
}
