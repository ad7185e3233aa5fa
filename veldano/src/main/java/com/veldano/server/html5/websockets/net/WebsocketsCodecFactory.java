/*
 * Gives MINA's codec filter a new WebsocketsProtocolDecoder and a new WebsocketsProtocolEncoder on
 * every request, and passes the encoder the session it is created for.
 */
package com.veldano.server.html5.websockets.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class WebsocketsCodecFactory implements ProtocolCodecFactory {
	
	
	public WebsocketsCodecFactory() {
		super();
	}


	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return new WebsocketsProtocolDecoder();
	}

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return new WebsocketsProtocolEncoder(session);
	}

}
