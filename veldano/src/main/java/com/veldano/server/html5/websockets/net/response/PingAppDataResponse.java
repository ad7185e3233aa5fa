/*
 * Holds finished pong frame bytes from its creator and returns them wrapped in an IoBuffer on each
 * getResponse call.
 */
package com.veldano.server.html5.websockets.net.response;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * The pong frame that answers a ping.
 */
public class PingAppDataResponse implements IAppDataResponse {

	private final byte[] frame;

	public PingAppDataResponse(byte[] frame) {
		this.frame = frame;
	}

	@Override
	public IoBuffer getResponse() {
		return IoBuffer.wrap(frame);
	}

}
