package com.veldano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VidAccessUnitSignalerTest {

	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	// SPS from the x264 encoder for 1920x1080 (1088 lines coded, 8 cropped)
	@Test
	public void baselineSpsGivesWidthAndHeight() {
		VidAccessUnitSignaler$SpsInfo sps = new VidAccessUnitSignaler().parseSPS7(hex("6742c028d900780227e584000003000400000300ca3c60c920"), 0);
		assertEquals(66, sps.profile);
		assertEquals(4, sps.frame_bits);
		assertTrue(sps.frame_cropping);
		assertEquals(1920, sps.width);
		assertEquals(1080, sps.height);
	}

	@Test
	public void highProfileSpsGivesWidthAndHeight() {
		VidAccessUnitSignaler$SpsInfo sps = new VidAccessUnitSignaler().parseSPS7(hex("67640028acd940780227e584000003000400000300ca3c60c658"), 0);
		assertEquals(100, sps.profile);
		assertEquals(1, sps.chroma_fmt);
		assertEquals(1920, sps.width);
		assertEquals(1080, sps.height);
		// monochrome 90x60 (96x64 coded, 6 columns and 4 lines cropped): the crop unit is 1
		sps = new VidAccessUnitSignaler().parseSPS7(hex("6764001ef2d0c4f3ca80"), 0);
		assertEquals(0, sps.chroma_fmt);
		assertEquals(90, sps.width);
		assertEquals(60, sps.height);
	}

	// first slice of an IDR picture, its second slice, then the two slices of the next (P) picture
	@Test
	public void flagsTheFirstSliceOfEachFrame() throws Exception {
		VidAccessUnitSignaler signaler = new VidAccessUnitSignaler();
		assertTrue(signaler.isNewFrame(hex("6588840bf2628000abcc")));
		assertFalse(signaler.isNewFrame(hex("65001fe222102fc98a00")));
		assertTrue(signaler.isNewFrame(hex("419a3815e003fc60")));
		assertFalse(signaler.isNewFrame(hex("41001fe268e057800ff1")));
	}

}
