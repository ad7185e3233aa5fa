/*
 * Checked exception that RTSPRequestLine.parse throws for request lines it cannot parse, with an
 * optional message.
 */
package com.veldano.server.stream.rtsp.request;

public class RTSPRequestException extends Exception {

	private static final long serialVersionUID = -4629858554286589059L;

	public RTSPRequestException() {
	}

	public RTSPRequestException(String message) {
		super(message);
	}

}
