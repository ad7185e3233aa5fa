package com.veldano.server.stream.rtsp.handlers;

// Stands in for a string decoder whose texts were removed.
class TCPTransportHandlerStrings {
	static final String decrypt(Object s) {
		return (String) s;
	}

	static final String decode(Object s) {
		return decrypt(s);
	}
}
