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
		SpsInfo sps = new VidAccessUnitSignaler().parseSPS7(hex("6742c028d900780227e584000003000400000300ca3c60c920"), 0);
		assertEquals(66, sps.profile);
		assertEquals(4, sps.frame_bits);
		assertTrue(sps.frame_cropping);
		assertEquals(1920, sps.width);
		assertEquals(1080, sps.height);
	}

	@Test
	public void highProfileSpsGivesWidthAndHeight() {
		SpsInfo sps = new VidAccessUnitSignaler().parseSPS7(hex("67640028acd940780227e584000003000400000300ca3c60c658"), 0);
		assertEquals(100, sps.profile);
		assertEquals(1, sps.chroma_fmt);
		assertEquals(1920, sps.width);
		assertEquals(1080, sps.height);
		// monochrome 90x60 (96x64 coded, 6 columns and 4 lines cropped): the crop unit is 1
		sps = new VidAccessUnitSignaler().parseSPS7(hex("6764001ef2d0c4f3ca80"), 0);
		assertEquals(0, sps.chroma_fmt);
		assertEquals(90, sps.width);
		assertEquals(60, sps.height);
		// 4:4:4 coded as separate planes, same size and cropping: the crop unit is 1 too
		sps = new VidAccessUnitSignaler().parseSPS7(hex("67f4001e939d0c4f3ca8"), 0);
		assertTrue(sps.separate_planes);
		assertEquals(90, sps.width);
		assertEquals(60, sps.height);
	}

	// a PPS with pps id 0, sps id 0, CAVLC and no bottom-field picture order
	@Test
	public void ppsGivesEntropyCodingAndPictureOrderFlags() {
		PpsInfo pps = new VidAccessUnitSignaler().parsePPS8(hex("68ce3c80"), 0);
		assertFalse(pps.cabac);
		assertFalse(pps.pic_order_present);
	}

	@Test
	public void sliceHeaderTakesFrameNumberWidthAndFieldCodingFromTheSps() throws Exception {
		SpsInfo sps = new SpsInfo();
		sps.frame_bits = 6;
		sps.frame_mbs_only_flag = true;
		// P slice, frame number 5 in 6 bits: no IDR id
		NalUnitDescription slice = new VidAccessUnitSignaler().inspectFrame(hex("419a297fffc0"), sps);
		assertEquals(5, slice.frame_num);
		assertEquals(0, slice.idr_pic_id);
		// IDR slice of a field (interlaced stream, 4-bit frame number): the IDR id follows the field flags
		sps.frame_bits = 4;
		sps.frame_mbs_only_flag = false;
		slice = new VidAccessUnitSignaler().inspectFrame(hex("6588844ffff8"), sps);
		assertEquals(3, slice.idr_pic_id);
	}

	// SVC prefix units: the base layer is dependency id 0 and quality id 0, whatever the priority id
	@Test
	public void svcPrefixBaseLayerByDependencyAndQualityId() {
		VidAccessUnitSignaler signaler = new VidAccessUnitSignaler();
		SVCPrefix prefix = signaler.parseSVCPrefix14(hex("6e858047"), 0);
		assertEquals(5, prefix.prid);
		assertEquals(2, prefix.tid);
		assertTrue(prefix.isBaseLayer());
		assertFalse(signaler.parseSVCPrefix14(hex("6e809047"), 0).isBaseLayer());
		// quality id 1 (4 bits)
		prefix = signaler.parseSVCPrefix14(hex("6e808147"), 0);
		assertEquals(1, prefix.qid);
		assertEquals(2, prefix.tid);
		assertFalse(prefix.isBaseLayer());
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
