/*
 * Decodes nothing: each incoming buffer is read to its end and no message is ever written to the
 * output, so no decoded message reaches the handler's messageReceived from this decoder.
 */
package com.veldano.server.stream.rtcp.handlers;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * This protocol decoder consumes and discards all incoming bytes.
 */
public class RTCPProtocolDecoder implements ProtocolDecoder {

	
	private static Logger log = Red5LoggerFactory.getLogger(RTCPProtocolDecoder.class, StringDecryptor.decryptString(""));
	
	@Override
	public void decode(IoSession session, IoBuffer buffer,
			ProtocolDecoderOutput output) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
		
		// Reading one byte at a time moves the position up to the limit, so the caller sees the
		// buffer as fully consumed.
		while(buffer.remaining() > 0) {
			buffer.get();
		}

		
	}

	@Override
	public void finishDecode(IoSession sesssion,
			ProtocolDecoderOutput protocoloutput) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
		
	}

	@Override
	public void dispose(IoSession session) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
		
	}

}
