package com.veldano.server.stream.dump;

/**
 * Holder of the dump package's string decoder.
 */
public class FLVTag {

	// Stands in for a string decoder whose texts were removed.
	static final class RTMPEvent {
		static final String message(Object s) {
			return (String) s;
		}
	}

}
