package com.veldano.media.codec;

/**
 * AAC constants.
 */
public class AACCodec {

	/**
	 * Sample rates by MPEG-4 sampling frequency index (13 and 14 are reserved, 15 means an explicit rate).
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };

}
