/*
 * Callbacks telling a listener that an RTSPCameraClient finished or met a media, host or stream
 * error.
 */
package com.veldano.server.stream.util.restreamer;

public interface ErrorListener {
	
	public void operationComplete(RTSPCameraClient client);
	
    public void noValidMedia(RTSPCameraClient client);

    public void unknownHostError(RTSPCameraClient client);

    public void streamError(RTSPCameraClient client);

}
