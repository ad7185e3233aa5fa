/*
 * Supplies MINA's codec filter with a decoder and encoder. Each call returns a new instance and
 * ignores the session argument, so no codec object is shared between calls.
 */
package com.veldano.server.secondscreen.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class MultiscreenCodecFactory implements ProtocolCodecFactory {

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return new MultiscreenProtocolDecoder();
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return new MultiscreenProtocolEncoder();
    }

}
