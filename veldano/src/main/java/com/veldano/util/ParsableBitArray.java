package com.veldano.util;

/**
 * Reads bits, most significant first, and exp-Golomb codes (H.264 ue(v) and se(v)) from a byte array.
 */
public class ParsableBitArray {

	private final byte[] data;

	/** Position in bits. */
	private int position;

	public ParsableBitArray(byte[] data) {
		this.data = data;
	}

	public boolean readBit() {
		boolean bit = ((data[position >> 3] >> (7 - (position & 7))) & 1) == 1;
		position++;
		return bit;
	}

	/**
	 * Reads up to 32 bits as an unsigned value.
	 */
	public int readBits(int numBits) {
		int value = 0;
		for (int i = 0; i < numBits; i++) {
			value = (value << 1) | (readBit() ? 1 : 0);
		}
		return value;
	}

	public int readUnsignedExpGolombCodedInt() {
		int leadingZeros = 0;
		while (!readBit()) {
			leadingZeros++;
		}
		return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
	}

	public int readSignedExpGolombCodedInt() {
		int codeNum = readUnsignedExpGolombCodedInt();
		return ((codeNum & 1) == 1 ? 1 : -1) * ((codeNum + 1) / 2);
	}

}
