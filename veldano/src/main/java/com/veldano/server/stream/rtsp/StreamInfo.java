package com.veldano.server.stream.rtsp;

/**
 * Channel, payload type, sequence and SSRC of the audio and video tracks a side stream subscriber plays.
 */
class StreamInfo {

	final RTSPMinaConnection connection;

	int audioChannelId;

	int audioPayloadType;

	int audioSequence;

	int audioSsrc;

	int videoChannelId;

	int videoPayloadType;

	int videoSequence;

	int videoSsrc;

	StreamInfo(RTSPMinaConnection connection) {
		this.connection = connection;
	}

}
