package com.veldano.server.secondscreen.session;

// Stands in for a string decoder whose texts were removed.
class DataManagerStrings {

	static final String decrypt(Object s) {
		return (String) s;
	}

	static final String decryptString(Object s) {
		return (String) s;
	}

}
