/*
 * Decodes bytes arriving on an RTSP session into either interleaved RTP data or RTSP messages.
 * Once a session uses TCP transport, or its first checked byte is the '$' marker, buffers go to a
 * TCPTransportHandler kept as a session attribute. Otherwise the buffer is read as text and parsed
 * as an RTSP request or response. A message whose headers announce a body but arrives without one
 * is parked in the session and completed by the next buffer.
 */
package com.veldano.server.stream.rtsp;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtsp.handlers.TCPTransportHandler;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.Red5;
import org.slf4j.Logger;

public class RTSPDecoder implements ProtocolDecoder {

	private static Logger log = Red5LoggerFactory.getLogger(RTSPDecoder.class, RTSPStrings.decrypt(""));

	public ConnectionMode mode = ConnectionMode.Server;

	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// Input on a disconnected session is consumed and discarded without decoding.
		if (!session.isConnected()) {
			while (in.hasRemaining()) {
				in.get();
			}

			return;
		}
		
		ClientSessionAttributes atts = ClientSessionAttributes.get(session);
		// The session's connection is bound to the current thread before any handler runs.
		Red5.setConnectionLocal(atts.getConnection());

		if (atts != null && atts.getTransport() == Transport.TCP) {
			handleRtpOverTcp(session, in, out);
			log.debug(RTSPDecoderStrings.decrypt(""));
			return;
		}

		if (session.containsAttribute(RTSPDecoderStrings.decrypt(""))) {
			handleRtpOverTcp(session, in, out);
			return;
		}

		//check for RTP data ('$' interleaved frame marker)
		int byte1 = in.get() & 0xFF;
		// rewind moves the position back to zero, so the TCP handler reads the frame starting from
		// its marker byte.
		in.rewind();
		if (byte1 == 36) {
			log.trace(RTSPDecoderStrings.decrypt(""));

			// Storing the handler sends every later buffer of this session straight to RTP
			// decoding.
			session.setAttribute(RTSPDecoderStrings.decrypt(""), new TCPTransportHandler(atts.getConnection()));

			handleRtpOverTcp(session, in, out);
			return;
		}

		//try to read it as a RTSP string
		try {
			CharsetDecoder charsetDecoder = Charset.forName(RTSPDecoderStrings.decrypt("")).newDecoder();
			String line = in.getString(charsetDecoder);
			RTSPMessage message = null;
			// A pending message means this buffer carries its body.
			if (session.containsAttribute(RTSPDecoderStrings.decrypt(""))) {
				message = (RTSPMessage) session.getAttribute(RTSPDecoderStrings.decrypt(""));
				session.removeAttribute(RTSPDecoderStrings.decrypt(""));
				message.setMessageBody(line);
			} else {
				if (line.startsWith(RTSPDecoderStrings.decrypt(""))) {
					message = new RTSPMessage(MessageType.RESPONSE);
					message.parse(line, 0);
				} else {
					message = new RTSPMessage(MessageType.REQUEST);
					message.parse(line, 0);
				}
			}

			RTSPStatusLine statusLine = message.getStatusLine();
			if (statusLine != null && statusLine.toString().contains(RTSPDecoderStrings.decrypt(""))) {
			}

			if (message.headers.containsKey(RTSPDecoderStrings.decrypt("")) || message.headers.containsKey(RTSPDecoderStrings.decrypt(""))) {
				if (message.getMessageBody() == null) {
					log.warn(RTSPDecoderStrings.decrypt(""));

					//wait for data
					session.setAttribute(RTSPDecoderStrings.decrypt(""), message);
					// Consuming the rest of the buffer leaves nothing for a second pass, and the
					// message is written out only when its body arrives.
					in.position(in.limit());
					return;
				}
			}

			log.debug(RTSPDecoderStrings.decrypt("") + line);
			out.write(message);
		} catch (IOException e) {
			log.error(RTSPDecoderStrings.decrypt(""), e);
			// Leftover bytes are drained before the session is closed.
			if (in != null && in.hasRemaining()) {
				byte[] remainder = new byte[in.remaining()];
				in.get(remainder);
			}
			session.closeNow();
		}
	}

	private void handleRtpOverTcp(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
	throws Exception {
		// Requires a TCPTransportHandler under this session attribute, and the thread's connection
		// is bound again before the call is delegated.
		TCPTransportHandler handler = (TCPTransportHandler) session.getAttribute(RTSPDecoderStrings.decrypt(""));
		ClientSessionAttributes atts = ClientSessionAttributes.get(session);
		Red5.setConnectionLocal(atts.getConnection());

		handler.decodeRtp(session, in, out);
	}

	public void dispose(IoSession session) throws Exception {
		log.debug(RTSPStrings.decrypt(""));
	}

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
		log.trace(RTSPStrings.decrypt(""));
	}

}
