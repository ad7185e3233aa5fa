package com.veldano.server.secondscreen.session;

// Stands in for a string decoder whose texts were removed.
class AttributeKeyDecoder {

	static final String decrypt(Object s) {
		return (String) s;
	}

}
