/*
 * Serves as the Apache MINA encoder for the RTCP server side of the codec filter. Both callbacks
 * only write a debug line to the class logger.
 */
package com.veldano.server.stream.rtcp.handlers;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTCPServerProtocolEncoder implements ProtocolEncoder {

    private static Logger log = Red5LoggerFactory.getLogger(RTCPServerProtocolEncoder.class, StringDecryptor.decryptString(""));

	/**
	 * MINA calls this for each message written to the session; the message and the output are left
	 * untouched apart from the log call.
	 */
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        log.debug(StringDecryptor.decryptString(""));
	}

	public void dispose(IoSession session) throws Exception {
        log.debug(StringDecryptor.decryptString(""));
	}
	

}
