package com.veldano.server.html5.websockets.net.handshake;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * An HTTP upgrade request read by the decoder, and the answer to it.
 */
public interface IWebsocketProtocolHandshake {

	/**
	 * Works out the answer; false if the request cannot be answered.
	 */
	boolean activate();

	/**
	 * The answer as an IoBuffer (the encoder passes nothing else on), or null before a successful activate.
	 */
	IoBuffer getResponse();

	/**
	 * The protocol version the session speaks after the handshake; never 0, which marks a session still in the handshake.
	 */
	int getVersion();

	/**
	 * The requested path, without its leading slash.
	 */
	String getContextPath();

}
