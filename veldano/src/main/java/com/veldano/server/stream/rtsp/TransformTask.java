package com.veldano.server.stream.rtsp;

import java.util.concurrent.TimeUnit;

import org.red5.server.net.rtmp.message.Packet;

/**
 * Takes the packets pushed to the connection off its queue and writes them to the client as RTP.
 */
class TransformTask implements Runnable {

	private final RTSPMinaConnection connection;

	TransformTask(RTSPMinaConnection connection) {
		this.connection = connection;
	}

	public void run() {
		try {
			while (connection.running.get()) {
				Packet packet = connection.packetQueue.poll(100, TimeUnit.MILLISECONDS);
				if (packet != null) {
					connection.write(packet);
				}
			}
		} catch (InterruptedException e) {
			// cancelled
		}
	}

}
