/*
 * Supplies MINA with the RTSP decoder and encoder for a session, logging each request at trace
 * level.
 */
package com.veldano.server.stream.rtsp;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTSPCodecFactory implements ProtocolCodecFactory {

	private static Logger log = Red5LoggerFactory.getLogger(RTSPCodecFactory.class, RTSPStrings.decrypt(""));

	/** {@inheritDoc} */
	
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		// Each call builds a new decoder, so no decoder instance is shared between callers.
		log.trace(RTSPCodecStrings.decrypt(""));
		return new RTSPDecoder();
	}

	/** {@inheritDoc} */
	
	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		// Encoders are likewise created anew on each call.
		log.trace(RTSPDecoderStrings.decrypt(""));
		return new RTSPEncoder();
	}

}
