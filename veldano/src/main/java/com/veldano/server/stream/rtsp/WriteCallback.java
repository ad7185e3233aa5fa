package com.veldano.server.stream.rtsp;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;

/**
 * Moves the connection's network play time forward once a side stream packet has been written.
 */
class WriteCallback implements IoFutureListener<WriteFuture> {

	WriteFuture future;

	RTSPMinaConnection connection;

	long playTime;

	WriteCallback(RTSPMinaConnection connection) {
		this.connection = connection;
	}

	void register() {
		future.addListener(this);
	}

	public void operationComplete(WriteFuture written) {
		if (written.isWritten()) {
			connection.setNetworkPlayTime(playTime);
		}
	}

}
