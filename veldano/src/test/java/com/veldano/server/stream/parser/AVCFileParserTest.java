package com.veldano.server.stream.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.red5.io.ITag;
import org.red5.io.ITagReader;
import org.springframework.core.io.FileSystemResource;

/**
 * Raw H.264 file: the units a reader of an opened file gives, and the file handles the parser keeps.
 */
public class AVCFileParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File write(byte[] data) throws IOException {
		File file = new File(folder.getRoot(), "clip");
		Files.write(file.toPath(), data);
		return file;
	}

	/** Handles this process holds open on the file (Linux). */
	static long openHandles(File file) throws IOException {
		Path target = file.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void readerOfAnOpenedFileGivesEveryUnitAndReopeningClosesTheLastReader() throws Exception {
		// SPS, PPS, an IDR slice and a slice, the last unit without a start code after it
		File file = write(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, (byte) 0xaa, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,
				0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x10 });
		AVCFileParser parser = new AVCFileParser();
		parser.open(new FileSystemResource(file), null, null);
		parser.open(new FileSystemResource(file), null, null);
		assertEquals(1, openHandles(file));

		ITagReader reader = parser.getTagReader();
		int count = 0;
		ITag last = null;
		while (reader.hasMoreTags()) {
			last = reader.readTag();
			assertNotNull(last);
			count++;
		}
		// the header took the parameter sets; the slices follow, the last to the file's end
		assertEquals(2, count);
		assertEquals(1, last.getDataType());
		assertEquals(4, last.getBodySize());
		reader.close();
		assertEquals(0, openHandles(file));
	}

	@Test
	public void sdpOfAFileEndingWithItsPpsAndTheFileIsClosed() throws Exception {
		File file = write(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f, (byte) 0xaa, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 });
		assertNotNull(new AVCFileParser().createSDP(file));
		assertEquals(0, openHandles(file));
	}

}
