package com.veldano.server.stream.rtp.handlers;

import com.veldano.server.stream.rtp.handlers.codec.RTPCodec;
import com.veldano.server.stream.rtp.handlers.codec.UnknownFormat;
import com.veldano.server.stream.sdp.SDPTrack;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * The RTPCodecFactory will vend the correct RTPCodec part of the packetizing flow. Based on the codec encoding name
 * an appropriate RTPCodec will be decided and returned.
 *
 */
public class RTPCodecFactory implements InitializingBean {

    private static Logger logger = Red5LoggerFactory.getLogger(RTPCodecFactory.class);

    /** RTPCodecFactory Bean resource */
    public static RTPCodecFactory factory;

    /**
     * Returns an instance of the RTPCodec implementation for the codec encoding.
     *
     * @param codecName encoding name of the media codec.
     * @param track SDP track for which the codec is being used.
     * @return RTPCodec implementation for a particular encoding, or UnknownFormat if none could be loaded.
     */
    public static RTPCodec getCodec(String codecName, SDPTrack track) {

        if (codecName.indexOf(RTPHandlerStrings.decrypt("")) > 0) {
            codecName = codecName.split(RTPHandlerStrings.decrypt(""))[0];
        }

        if (codecName.equals(RTPHandlerStrings.decrypt(""))) {
            codecName = RTPHandlerStrings.decrypt("");
        }

        String className = RTPHandlerStrings.decrypt("") + codecName;

        RTPCodec codec;

        try {
            Class<RTPCodec> codecClass = (Class<RTPCodec>) RTPCodecFactory.class.getClassLoader()
                    .loadClass(className);
            codec = codecClass.newInstance();
            if (track != null) {
                codec.setTrack(track);
                codec.setStreamId(track.mediaChannelId);
                codec.setControlId(track.controlChannelId);
            }
            return codec;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return new UnknownFormat();
    }

    /** {@inheritDoc}
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        factory = this;
        logger.debug(RTPHandlerStrings.decrypt(""));
    }
}
