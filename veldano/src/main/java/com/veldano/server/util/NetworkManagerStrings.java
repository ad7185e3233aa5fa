package com.veldano.server.util;

// Stands in for a string decoder whose texts were removed.
final class NetworkManagerStrings {
	static final String decrypt(Object s) {
		return (String) s;
	}
}
