/*
 * Turns each outgoing RTCPPacket into bytes: the packet serializes itself into a growing buffer,
 * which is flipped, hex-dumped to the debug log when debug is on, then written and flushed to the
 * encoder output.
 */
package com.veldano.server.stream.rtcp.handlers;

import com.veldano.server.stream.rtcp.RTCPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * We don't do anything but output to the connection.
 */
public class RTCPProtocolEncoder implements ProtocolEncoder {

	
	private static Logger log = Red5LoggerFactory.getLogger(RTCPProtocolEncoder.class, StringDecryptor.decryptString(""));

	@Override
	public void encode(IoSession session, Object packet,
			ProtocolEncoderOutput output) throws Exception {
		// Ten bytes is only the starting capacity; auto-expand lets serialize write a packet of
		// any length. A message that is not an RTCPPacket fails the cast with ClassCastException.
		IoBuffer bf2 = IoBuffer.allocate(10);
		bf2.setAutoExpand(true);		
		((RTCPPacket) packet).serialize(bf2);
		
		// Flip sets the limit to the bytes written and rewinds to zero, so exactly the serialized
		// packet is sent.
		bf2.flip();
		// The guard avoids building the hex dump when debug output is off.
		if (log.isDebugEnabled()) {
			String hex = bf2.getHexDump();
			log.debug(StringDecryptor.decryptString("") + hex);
		}
		
		output.write(bf2);
		output.flush();
		log.debug(StringDecryptor.decryptString(""));

	}
	
	@Override
	public void dispose(IoSession session) throws Exception {
		log.debug(StringDecryptor.decryptString(""));
	}
}
