package com.veldano.server.stream.plugin;

// Stands in for a string decoder whose texts were removed.
class RTPPluginStrings {
	static final String lookup(Object s) {
		return (String) s;
	}
}
