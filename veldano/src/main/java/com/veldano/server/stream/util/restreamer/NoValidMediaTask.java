package com.veldano.server.stream.util.restreamer;

/**
 * Tells the client handler that the camera offers no usable media.
 */
public class NoValidMediaTask implements Runnable {

	private final RTSPCameraClient source;

	private final ClientHandler clientHandler;

	private final RTSPCameraClient client;

	public NoValidMediaTask(RTSPCameraClient source, ClientHandler clientHandler, RTSPCameraClient client) {
		this.source = source;
		this.clientHandler = clientHandler;
		this.client = client;
	}

	@Override
	public void run() {
		clientHandler.noValidMedia(client != null ? client : source);
	}

}
