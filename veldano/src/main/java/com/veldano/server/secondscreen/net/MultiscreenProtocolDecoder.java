/*
 * Splits a device's incoming byte stream into messages. On first contact the bytes are either a
 * text policy request starting with '<', answered with a fixed response before the session closes
 * on flush, or a length-prefixed version block stored for the session and passed downstream. After
 * that, each message is a 4-byte little-endian length followed by a body that BMStream parses into
 * a BMPacket. A body that arrives split across reads is carried between calls in session
 * attributes until complete. Under CumulativeProtocolDecoder, false waits for more data from a
 * restored position, and true consumes what was read.
 */
package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class MultiscreenProtocolDecoder extends CumulativeProtocolDecoder {

    private static Logger log = Red5LoggerFactory.getLogger(MultiscreenProtocolDecoder.class);
	/**
	 * Built once from a format string with 8088 and sent unchanged for every matching policy
	 * request.
	 */
	private static byte[] policyResponse = String.format(MultiScreenStrings.decodeString(""), 8088).getBytes();
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		log.debug(MultiScreenStrings.decodeString("")
				+ in.remaining() + MultiScreenStrings.decodeString("")
				+ in.position());
		int startPosition = in.position();
		if (!SecondScreenSessionAttributes.hasReadProtocolVersion(session)) {
            //check to see the type of first request, could be a connection or flex policy request
            int firstByte = in.get() & 0xff;
            if (firstByte == '<') {
				log.debug(MultiScreenStrings.decodeString(""));
                //reset position
                in.position(startPosition);
                return decodePolicyRequest(session, in, out);
            } else {
            	log.debug(MultiScreenStrings.decodeString(""));
                // Switches the cumulative buffer to little-endian before decodeVersion checks its
                // 4-byte length prefix.
                in.order(ByteOrder.LITTLE_ENDIAN);
                //reset position
                in.position(startPosition);
                return decodeVersion(session, in, out);
            }
        } else {
            int length;
            // A partial body from an earlier call is pending, so filling it comes before reading
            // any new length.
            if (session.containsAttribute(MultiScreenStrings.decodeString(""))) {
                return decodeBuffered(session, in, out);
            } else {
                if (in.remaining() > 3) {
                    // little-endian length prefix
                    int b1 = in.get() & 0xff;
                    int b2 = in.get() & 0xff;
                    int b3 = in.get() & 0xff;
                    int b4 = in.get() & 0xff;
                    // Example: bytes 0x10 0x00 0x00 0x00 give 16; bytes 0x00 0x01 0x00 0x00 give
                    // 256.
                    length = b4 << 24 | b3 << 16 | b2 << 8 | b1;
                    // A fourth byte of 0x80 or more makes the int negative; the input is rewound
                    // and the session closed.
                    if (length < 0) {
                        in.position(startPosition);
                        session.closeNow();
                        return false;
                    }
					log.debug(MultiScreenStrings.decodeString("")
							+ length + MultiScreenStrings.decodeString("")
							+ in.remaining());
                    // Hands off only once the whole body has arrived; otherwise the position is
                    // restored so the same 4 length bytes are read again with more data.
                    if (in.remaining() >= length) {
						log.debug(MultiScreenStrings.decodeString(""));
                        return decodeSized(length, session, in, out);
                    } else {
                        //reset position
                        in.position(startPosition);
                        return false;
                    }
                }
            }
        }
        // Reached with fewer than 4 bytes after the version; the position is untouched, so the
        // decoder waits.
        return false;
	}

	private boolean decodeBuffered(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) {
		log.debug(MultiScreenStrings.decodeString(""));
        ByteBuffer buffer = (ByteBuffer) session
				.getAttribute(MultiScreenStrings.decodeString(""));
        Integer len = (Integer) session
				.getAttribute(MultiScreenStrings.decodeString(""));
        // Copies at most the missing bytes, so the next message stays in the input. Example:
        // length 100, 60 stored, 30 available: 30 are copied, position 90, still pending; the next
        // call copies 10 and parses.
        int remaining = len.intValue() - buffer.position();
        while (remaining-- > 0 && in.hasRemaining()) {
            buffer.put(in.get());
        }
        if (buffer.position() < len.intValue()) {
            session.setAttribute(MultiScreenStrings.decodeString(""),
                    new Integer(len));
            session.setAttribute(MultiScreenStrings.decodeString(""),
                    buffer);
            return true;
        } else {
            session.removeAttribute(MultiScreenStrings.decodeString(""));
            session.removeAttribute(MultiScreenStrings.decodeString(""));
            BMStream stream = new BMStream(buffer);
            log.debug(MultiScreenStrings.decodeString(""));
            BMPacket message = stream.readPacket();
            log.debug(MultiScreenStrings.decodeString("") + message);
            // A body that fails to parse closes the session here, whereas decodeSized only logs
            // it.
            if (message != null) {
                out.write(message);
            } else {
                buffer.rewind();
                log.error(MultiScreenStrings.decodeString(""),
                        buffer.array().toString());
                session.closeNow();
            }
            stream.dispose();
            return true;
        }
	}

	private boolean decodeSized(int length, IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) {
		log.debug(NetStrings.decode(""));
        // Allocated at exactly the declared length; a length of 0 gives an empty buffer that is
        // parsed at once.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        int remaining = length;
        while (remaining-- > 0 && in.hasRemaining()) {
            buffer.put(in.get());
        }
        // Saves the expected length and the partial buffer in the session so a later call can
        // resume filling it.
        if (buffer.position() < length) {
            session.setAttribute(NetStrings.decode(""),
                    new Integer(length));
            session.setAttribute(NetStrings.decode(""),
                    buffer);
            return true;
        } else {
             BMStream stream = new BMStream(buffer);
             log.debug(NetStrings.decode(""));
             BMPacket message = stream.readPacket();
             log.debug(NetStrings.decode("") + message);
             if (message != null) {
                 out.write(message);
             } else {
            	 	log.error(NetStrings.decode(""));
             }
             stream.dispose();
             return true;
        }
	}

	private boolean decodeVersion(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) {
		// Rewinds to the buffer's start, not to startPosition, before checking for a complete
		// 4-byte-prefixed block; returning false leaves it there until more bytes arrive.
		in.rewind();
        if (in.prefixedDataAvailable(4)) {
        	// The parsed version is stored for the session and also passed downstream as a decoded
        	// message.
        	SecondScreenSessionAttributes.getSessionAttributes(session).setProtocolVersion(new SecondScreenProtocolVersion(in));
            out.write(SecondScreenSessionAttributes.getSessionAttributes(session).getProtocolVersion());
            return true;
        } else {
            return false;
        }
	}

	private boolean decodePolicyRequest(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
        // Reads every remaining byte as text in the platform default charset. On a match for the
        // fixed marker it sends the response and closes once flushed; otherwise it rewinds and
        // waits for more.
        in.rewind();
        byte[] data = new byte[in.remaining()];
        in.get(data);
        String request = new String(data);
        if (request.contains(MultiScreenStrings.decodeString(""))) {
			log.debug(MultiScreenStrings.decodeString(""));
            //write policy response
            session.write(IoBuffer.wrap(policyResponse));
            session.closeOnFlush();
            return true;
        } else {
            in.rewind();
            return false;
        }
    }

}
