package com.veldano.server.stream.rtsp.handlers;

import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.PlaylistSubscriberStream;

/**
 * Subscriber stream of an RTSP client playing a live stream. The media reaches the client through
 * the side stream; this stream represents the subscriber to the application's
 * streamSubscriberStart / streamSubscriberClose.
 */
public class MobileLiveWrapper extends PlaylistSubscriberStream {

	public MobileLiveWrapper(RTMPConnection connection, ClientBroadcastStream broadcastStream) {
		setConnection(connection);
		setScope(connection.getScope());
		setName(broadcastStream.getPublishedName());
	}

}
