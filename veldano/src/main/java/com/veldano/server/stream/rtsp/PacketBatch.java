package com.veldano.server.stream.rtsp;

import com.veldano.server.stream.rtsp.header.TCPTransportHeader;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The interleaved RTP packets made from one RTMP event, queued for writing to the client.
 */
class PacketBatch {

	final RTSPMinaConnection connection;

	boolean keyFrame;

	long timestamp;

	byte dataType;

	Queue<TCPTransportHeader> packets = new ConcurrentLinkedQueue<TCPTransportHeader>();

	PacketBatch(RTSPMinaConnection connection) {
		this.connection = connection;
	}

}
