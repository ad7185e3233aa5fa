/*
 * Implements MINA's encoder with empty dispose and encode, so objects passed to encode yield no
 * output; the connection class serializes its own packets.
 */
package com.veldano.server.secondscreen.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MultiscreenProtocolEncoder implements ProtocolEncoder {

    @Override
    public void dispose(IoSession session) throws Exception {
    }

    @Override
    public void encode(IoSession session, Object message,
            ProtocolEncoderOutput out) throws Exception {
    }

}
