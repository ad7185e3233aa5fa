/*
 * Discards all input: MINA's cumulative decoder hands each arriving buffer to doDecode, which
 * drains it and emits no message. Two static helpers read signed Java ints and shorts as unsigned
 * values.
 */
package com.veldano.server.stream.rtcp.handlers;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * This cumulative protocol decoder consumes and discards all incoming bytes.
 */
public class RTCPServerProtocolDecoder extends CumulativeProtocolDecoder {

	
	private static Logger log = Red5LoggerFactory.getLogger(RTCPServerProtocolDecoder.class, StringDecryptor.decryptString(""));

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput output) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
	}
	
	@Override
	public void dispose(IoSession session) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
	}


	
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		// Draining matters because the cumulative decoder rejects a true return when no bytes were
		// consumed; with nothing remaining, it stops calling doDecode.
		while(in.remaining() > 0) {
			in.get();
		}

		
		return true;
		

	}

	public static long getUnsignedInt(int x) {
	    // Widening to long sign-extends, and the mask keeps only the low 32 bits, so -1 becomes
	    // 4294967295.
	    return x & 0x00000000ffffffffL;
	}

	public static int getUnsignedShort(short x) {

	    // The short is sign-extended to int and masked to 16 bits, so (short) -1 becomes 65535.
	    return x & 0x0000ffff;

	}
}
