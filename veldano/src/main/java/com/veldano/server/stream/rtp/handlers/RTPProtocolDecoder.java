package com.veldano.server.stream.rtp.handlers;

import com.veldano.server.stream.rtp.RTPHeader;
import com.veldano.server.stream.rtp.RTPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * RTPProtocolDecoder handles the decoding of a RTP Message.
 *
 */
public class RTPProtocolDecoder extends CumulativeProtocolDecoder {
    private static Logger logger = Red5LoggerFactory.getLogger(RTPProtocolDecoder.class);

    /** {@inheritDoc} */
    @Override
    protected boolean doDecode(IoSession session, IoBuffer buf, ProtocolDecoderOutput out)
            throws Exception {
        RTPPacket rtp = new RTPPacket();
        RTPHeader header = rtp.getHeader();

        int headerByte;
        int field;
        // read version
        headerByte = (int) buf.get();
        field = ((headerByte & 0xC0) >>> 6);
        header.setVersion((byte) field);

        // read padding flag
        field = ((headerByte & 0x20) >> 5);
        header.setPaddingFlag(field == 1);

        // read extension flag
        field = ((headerByte & 0x10) >> 4);
        header.setExtensionFlag(field == 1);

        // read csrc count
        field = (headerByte & 0x0F);
        header.setCsrcCount((byte) field);

        // next byte
        headerByte = (int) buf.get();
        // read markerflag
        field = ((headerByte & 0x80) >>> 7);
        header.setMarkerFlag(field == 1);

        // read payload type
        field = (headerByte & 0x7F);
        header.setPayloadType((byte) field);

        // read sequence number
        short in = buf.getShort();
        int value = getUnsignedShort(in);
        header.setSequenceNumber(value);

        long lvalue = getUnsignedInt(buf.getInt());
        header.setTimestamp(lvalue);

        lvalue = getUnsignedInt(buf.getInt());
        header.setSsrc(lvalue);

        // read csrc
        header.setCsrc(new long[header.getCsrcCount()]);
        long[] csrc = header.getCsrc();
        for (int i = 0; i < header.getCsrcCount(); i++) {
            lvalue = getUnsignedInt(buf.getInt());
            csrc[i] = lvalue;
        }
        header.setCsrc(csrc);
        byte[] payload = new byte[buf.remaining()];
        buf.get(payload);

        if (header.getPayloadType() != 72) {
            rtp.setPayLoad(payload);
        }
        out.write(rtp);
        return true;
    }

    /**
     * Finalize decoding when session closes.
     *
     * @param session
     *            Client session for this decoding instance.
     * @param out
     *            Binding to the output data structure to pass the decoded data.
     */
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
        logger.debug(RTPHandlerStrings.decrypt(""));
    }

    /**
     * Dispose the decoding instance.
     *
     * @param session
     *            Client session being closed and cleaned up.
     */
    public void dispose(IoSession session) throws Exception {
        logger.debug(RTPHandlerStrings.decrypt(""));
    }

    /**
     * Utility method to get the unsigned int.
     *
     * @param in
     *            Original number.
     * @return Unsigned equivalent.
     */
    public static long getUnsignedInt(int in) {
        long out = in & 0x00000000ffffffffL;
        return out;
    }

    /**
     * Utility method to get the unsigned short.
     *
     * @param in
     *            Original number.
     * @return Unsigned equivalent.
     */
    public static int getUnsignedShort(short in) {
        int out = in & 0x0000ffff;
        return out;
    }
}
