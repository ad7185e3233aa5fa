package com.veldano.server.html5.websockets.session;

/**
 * What a websockets session serves, chosen from its context path after the handshake.
 */
public enum WebSocketSessionType {

	/** Pushes a stream's metadata and later notifies. */
	MetaData,

	/** Not (yet) typed. */
	Null,

	/** A second screen device. */
	SecondScreen

}
