package com.veldano.util.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class FilterComplexBuilderTest {

	// each orientation event gives its rotated part and its filler, labelled with the event's number; the four
	// pending parts are paired into two, and one last entry joins what is left
	@Test
	public void orientVideoGivesEntriesPerOrientationEvent() {
		FilterComplex fc = FilterComplexBuilder.orientVideo(Paths.get("in.mp4"), Paths.get("out.mp4"),
				Arrays.asList(new OrientationEvent(0, 90), new OrientationEvent(2, 180)));
		String[] entries = fc.toString().split(";");
		assertEquals(7, entries.length);
		assertTrue(entries[0].endsWith("1]") && entries[1].endsWith("1]"));
		assertTrue(entries[2].endsWith("2]") && entries[3].endsWith("2]"));
	}

}
