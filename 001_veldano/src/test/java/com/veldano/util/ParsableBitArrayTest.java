package com.veldano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParsableBitArrayTest {

	@Test
	public void readsBitsAndExpGolombCodes() {
		// 1 | 010 | 011 | 00100 | 00101 | 00110 | 1 | 01 | 00001111
		ParsableBitArray bits = new ParsableBitArray(new byte[] { (byte) 0xA6, 0x42, (byte) 0x9A, (byte) 0x87, (byte) 0x80 });
		assertEquals(0, bits.readUnsignedExpGolombCodedInt());
		assertEquals(1, bits.readUnsignedExpGolombCodedInt());
		assertEquals(2, bits.readUnsignedExpGolombCodedInt());
		assertEquals(3, bits.readUnsignedExpGolombCodedInt());
		assertEquals(-2, bits.readSignedExpGolombCodedInt()); // codeNum 4
		assertEquals(3, bits.readSignedExpGolombCodedInt()); // codeNum 5
		assertTrue(bits.readBit());
		assertEquals(1, bits.readBits(2));
		assertEquals(0x0F, bits.readBits(8));
	}

}
