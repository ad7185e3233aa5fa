/*
 * Contract for consumers of an RTSP side stream: take packet groups or raw framed bytes, and
 * expose their connection.
 */
package com.veldano.server.stream.rtsp;

import com.veldano.override.ISideStreamSubscriber;

public interface RTSPSideStreamSubscriber extends ISideStreamSubscriber {
	public RTSPMinaConnection getRTSPConnection();

	public void consumeSideStream(SideStreamPacketGroup packets) throws Exception;

	public void consumeSideStream(byte[] rawBytes) throws Exception;
}
