package com.veldano.media.rtp;

/**
 * RTP codecs of a real-time stream.
 */
public enum RTPCodecEnum {
	OPUS, H264_PMODE1
}
