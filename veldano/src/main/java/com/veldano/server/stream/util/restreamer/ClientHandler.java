/*
 * Callbacks for an RTSPCameraClient's playback start and end, added to ErrorListener's callbacks.
 */
package com.veldano.server.stream.util.restreamer;

public interface ClientHandler extends ErrorListener {
	
	public void playbackBegin(RTSPCameraClient client);
		
	public void playbackEnd(RTSPCameraClient client);

}
