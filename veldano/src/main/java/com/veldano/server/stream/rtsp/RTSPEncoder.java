/*
 * Writes an outgoing RTSP message, or any other object, to the session as the bytes of its string
 * form, logging what is sent.
 */
package com.veldano.server.stream.rtsp;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTSPEncoder implements ProtocolEncoder {

	private static Logger log = Red5LoggerFactory.getLogger(RTSPEncoder.class);

	public void dispose(IoSession session) throws Exception {
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		if (message instanceof RTSPMessage) {
			RTSPMessage rtsp = (RTSPMessage) message;
			log.debug(RTSPCodecStrings.decrypt(""), rtsp.toString());
		} else {
			log.debug(RTSPCodecStrings.decrypt(""), message.getClass().getSimpleName());
		}

		// getBytes without an argument uses the platform's default charset.
		byte[] messageBytes = message.toString().getBytes();

		IoBuffer outBuffer = IoBuffer.allocate(messageBytes.length);
		outBuffer.put(messageBytes);
		// flip sets the limit to the written length and the position to zero, so the output reads
		// the whole message.
		outBuffer.flip();
		out.write(outBuffer);
		out.flush();
		outBuffer.free();

	}

}
