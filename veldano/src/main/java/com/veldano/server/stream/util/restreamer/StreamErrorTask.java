/*
 * A Runnable that, when run, reports a stream error for one camera client to the client handler.
 */
package com.veldano.server.stream.util.restreamer;

/**
 * Tells the client handler that the camera stream failed.
 */
public class StreamErrorTask implements Runnable {

	private final RTSPCameraClient source;

	private final ClientHandler clientHandler;

	private final RTSPCameraClient client;

	public StreamErrorTask(RTSPCameraClient source, ClientHandler clientHandler, RTSPCameraClient client) {
		this.source = source;
		this.clientHandler = clientHandler;
		this.client = client;
	}

	@Override
	public void run() {
		// Reports the client when one was given and falls back to the source when it is null.
		clientHandler.streamError(client != null ? client : source);
	}

}
