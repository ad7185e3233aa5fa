package com.veldano.server.stream.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AVCFileParserTest {

	private static final byte[] START = { 0, 0, 0, 1 };

	private static byte[] hex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	@Test
	public void sdpOfARawH264FileCarriesItsParameterSets() throws Exception {
		byte[] sps = hex("6742c028d900780227e584000003000400000300ca3c60c920");
		byte[] pps = hex("68cb83cb20");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(START);
		stream.write(sps);
		stream.write(START);
		stream.write(pps);
		stream.write(START);
		stream.write(hex("6588840bf2628000abcc"));
		File file = File.createTempFile("avc", ".h264");
		try {
			Files.write(file.toPath(), stream.toByteArray());
			SessionDescription sdp = new AVCFileParser().createSDP(file);
			assertNotNull(sdp);
			assertEquals(1, sdp.tracks.size());
			SDPTrack track = sdp.tracks.get(0);
			assertEquals(AVCFileParser.FOUR_CC, track.format.encoding);
			String sprop = java.util.Base64.getEncoder().encodeToString(sps);
			boolean found = false;
			for (String value : track.parameters.parameters.values()) {
				found |= value.contains(sprop);
			}
			assertTrue(found);
		} finally {
			file.delete();
		}
	}

}
