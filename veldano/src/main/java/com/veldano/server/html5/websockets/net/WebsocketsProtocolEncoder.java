/*
 * Encoder that WebsocketsCodecFactory makes for each session; the constructor does not keep its
 * session, and encode and dispose have empty bodies.
 */
package com.veldano.server.html5.websockets.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class WebsocketsProtocolEncoder implements ProtocolEncoder {

	public WebsocketsProtocolEncoder(IoSession session) {
	}

	public void dispose(IoSession session) throws Exception {
		
	}
	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		
	}

}
