package com.veldano.server.secondscreen.session;

// Stands in for a string decoder whose texts were removed.
class MessageWrapper$ClientNotificationService$ClusterServiceHandler {

	static final String d(Object s) {
		return (String) s;
	}

	static final String decrypt(Object s) {
		return (String) s;
	}

}
