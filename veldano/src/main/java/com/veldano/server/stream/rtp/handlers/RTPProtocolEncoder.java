package com.veldano.server.stream.rtp.handlers;

import com.veldano.server.stream.rtp.RTPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * RTPProtocolEncoder instances will encode the data structure for a RTP message. The resulting binary representation
 * will be passed along to the client. A RTP protocol encoder implementation will be attached to each session.
 *
 */
public class RTPProtocolEncoder implements ProtocolEncoder {
    private static Logger log = Red5LoggerFactory.getLogger(RTPProtocolEncoder.class);

    /** {@inheritDoc} */

    public void encode(IoSession session, Object packet, ProtocolEncoderOutput out) throws Exception {
        log.debug(RTPHandlerStrings.decrypt("") + packet);
        IoBuffer buffer = IoBuffer.allocate(10);
        buffer.setAutoExpand(true);
        RTPPacket rtp = (RTPPacket) packet;
        rtp.serialize(buffer);
        buffer.flip();
        out.write(buffer);
        out.flush();
    }

    /** {@inheritDoc} */
    @Override
    public void dispose(IoSession session) throws Exception {
        log.debug(RTPHandlerStrings.decrypt(""));
    }
}
