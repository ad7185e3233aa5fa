/*
 * Tests VeldaNoIO in two ways. createSDP is run on a raw H.264 file that mixes 4- and 3-byte start
 * codes, and must produce a parameter value that starts with the base64 of the SPS and ends with
 * the base64 of the PPS. parseMetaData is run on onMetaData notifies, built by the notify helper
 * as AMF data, whose body is either a strict array or a JSON string.
 */
package com.veldano.server.stream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veldano.server.stream.sdp.SessionDescription;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.red5.io.amf.Output;
import org.red5.server.net.rtmp.event.Notify;
import org.springframework.core.io.FileSystemResource;

/**
 * SDP of a stream file for DESCRIBE, made by the parser of the file's extension; metadata of a notify.
 */
public class VeldaNoIOTest {

	/**
	 * A fresh folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createsSdpOfRawH264FileWithThreeByteStartCodes() throws Exception {
		// The expected SPS and PPS bytes, without their start codes.
		byte[] sps = { 0x67, 0x42, 0x00, 0x1f, (byte) 0xaa };
		byte[] pps = { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };
		// as common encoders write it: 4-byte start codes before SPS and PPS, 3-byte ones before SEI and IDR slice
		byte[] data = { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, (byte) 0xaa, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,
				0, 0, 1, 0x06, 0x05, (byte) 0x80, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0, 0, 1, 0x09, 0x10 };
		// The file is named "clip" and has no extension.
		File file = new File(folder.getRoot(), "clip");
		Files.write(file.toPath(), data);

		SessionDescription sdp = VeldaNoIO.createSDP(null, new FileSystemResource(file));

		assertNotNull(sdp);
		String spsBase64 = Base64.getEncoder().encodeToString(sps);
		String ppsBase64 = Base64.getEncoder().encodeToString(pps);
		// The SPS must open the value and the PPS must close it, so no start code and no SEI or
		// slice bytes may leak in.
		assertTrue(sdp.tracks.get(0).parameters.parameters.values().stream().anyMatch(v -> v.startsWith(spsBase64) && v.endsWith(ppsBase64)));
	}

	/**
	 * Writes the "onMetaData" string, then either an AMF array (for an Object[]) or a string; any
	 * other type makes the String cast fail.
	 */
	static Notify notify(Object data) {
		IoBuffer body = IoBuffer.allocate(64);
		body.setAutoExpand(true);
		Output output = new Output(body);
		output.writeString("onMetaData");
		if (data instanceof Object[]) {
			output.writeArray((Object[]) data);
		} else {
			output.writeString((String) data);
		}
		// Flips so the Notify reads the body from its first byte.
		body.flip();
		Notify notify = new Notify(body);
		notify.setAction("onMetaData");
		return notify;
	}

	@Test
	public void parsesStrictArrayAndNestedJsonMetadata() {
		// Strict-array metadata; the resulting map must hold "onMetaData" among its values.
		Map<?, ?> array = VeldaNoIO.parseMetaData(notify(new Object[] { "title", 2.0 }));
		assertTrue(array.containsValue("onMetaData"));
		// JSON metadata with a nested object, an array and a null value.
		Map<?, ?> json = VeldaNoIO.parseMetaData(notify("{\"title\":\"clip\",\"size\":{\"w\":640},\"tags\":[1,2],\"note\":null}"));
		assertTrue(json.containsValue("onMetaData"));
	}

}
