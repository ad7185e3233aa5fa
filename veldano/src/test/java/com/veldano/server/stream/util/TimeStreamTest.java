/*
 * Checks TimeStream and TimeStream2, which turn 32-bit media timestamps at a given clock rate into
 * time elapsed since the first value read. The first value gives 0; TimeStream gives milliseconds
 * as doubles, TimeStream2 as whole numbers. The tests cover unwrapping past 2^32, reset, and a
 * smaller value read as a step back, not a wrap.
 */
package com.veldano.server.stream.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeStreamTest {

	@Test
	public void unwrapsA32BitWrap() {
		TimeStream stream = new TimeStream(TimeUnit.MILLISECONDS, 90000);
		assertEquals(0.0, stream.deltaScaled(0xFFFFFFFFL - 44999), 0.0);
		// 90000 ticks later the 32-bit timestamp has wrapped to 45000
		assertEquals(1000.0, stream.deltaScaled(45000), 1e-9);
		// 135000 is 90000 ticks past 45000, one more second: 2000 ms.
		assertEquals(2000.0, stream.deltaScaled(135000), 1e-9);
	}

	@Test
	public void resetStartsFromTheGivenValue() {
		TimeStream stream = new TimeStream(TimeUnit.MILLISECONDS, 48000);
		stream.deltaScaled(1000);
		stream.reset(500);
		// After reset the next value counts as the start again and gives 0.
		assertEquals(0.0, stream.deltaScaled(7000), 0.0);
		assertEquals(1500.0, stream.deltaScaled(55000), 1e-9);
	}

	@Test
	public void aReorderedPacketStepsBackInsteadOfWrapping() {
		TimeStream stream = new TimeStream(TimeUnit.MILLISECONDS, 90000);
		stream.deltaScaled(9000);
		assertEquals(100.0, stream.deltaScaled(18000), 1e-9);
		// 17100 is 900 ticks below 18000, so the result drops to 90 ms instead of jumping forward
		// a whole 2^32 wrap.
		assertEquals(90.0, stream.deltaScaled(17100), 1e-9);
		assertEquals(200.0, stream.deltaScaled(27000), 1e-9);
	}

	@Test
	public void timeStream2KeepsTheTicksRemainderAndUnwraps() {
		TimeStream2 stream = new TimeStream2(90000);
		assertEquals(0, stream.deltaScaled(0));
		// 2000 ticks at 90 kHz are 22.2 ms; nine of them 200 ms
		for (int i = 1; i < 9; i++) {
			stream.deltaScaled(i * 2000);
		}
		assertEquals(200, stream.deltaScaled(18000));
		// a reordered packet steps back
		assertEquals(190, stream.deltaScaled(17100));
		assertEquals(200, stream.deltaScaled(18000));

		stream = new TimeStream2(44100);
		stream.deltaScaled(0xFFFFFFFFL - 22049);
		// 44100 ticks later the 32-bit timestamp has wrapped to 22050
		assertEquals(1000, stream.deltaScaled(22050));
	}

}
