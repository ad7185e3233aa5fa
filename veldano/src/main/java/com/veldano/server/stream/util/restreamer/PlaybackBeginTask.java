package com.veldano.server.stream.util.restreamer;

/**
 * Tells the client handler that playback of the camera stream began.
 */
public class PlaybackBeginTask implements Runnable {

	private final RTSPCameraClient source;

	private final ClientHandler clientHandler;

	private final RTSPCameraClient client;

	public PlaybackBeginTask(RTSPCameraClient source, ClientHandler clientHandler, RTSPCameraClient client) {
		this.source = source;
		this.clientHandler = clientHandler;
		this.client = client;
	}

	@Override
	public void run() {
		clientHandler.playbackBegin(client != null ? client : source);
	}

}
