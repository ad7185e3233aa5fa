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
		assertEquals(2000.0, stream.deltaScaled(135000), 1e-9);
	}

	@Test
	public void resetStartsFromTheGivenValue() {
		TimeStream stream = new TimeStream(TimeUnit.MILLISECONDS, 48000);
		stream.deltaScaled(1000);
		stream.reset(500);
		assertEquals(0.0, stream.deltaScaled(7000), 0.0);
		assertEquals(1500.0, stream.deltaScaled(55000), 1e-9);
	}

}
