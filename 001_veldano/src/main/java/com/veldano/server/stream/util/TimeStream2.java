package com.veldano.server.stream.util;

import java.util.concurrent.TimeUnit;

/**
 * Accumulates 32-bit RTP timestamps across wraps as milliseconds relative to
 * the first timestamp.
 */
public class TimeStream2 {

    /** Last raw packet time. */
    private long lastRaw = Long.MIN_VALUE;

    /** Last total accumulated delta. */
    private long total = Long.MIN_VALUE;

    private long unitDivisor;

    private long firstValue;

    /**
     * Creates time stream using specified clock rate.
     *
     * @param clockRate clock rate
     */
    public TimeStream2(long clockRate) {
        unitDivisor = clockRate / 1000;
    }



    public long deltaScaled(long currentRaw) {
        if (lastRaw == Long.MIN_VALUE) {
            lastRaw = currentRaw;
        }

        if (currentRaw >= lastRaw) {
            long dt = (currentRaw - lastRaw);
            lastRaw = currentRaw;
            if (total == Long.MIN_VALUE) {
                total = currentRaw / unitDivisor;
                firstValue = total;
            } else {
                total += dt / unitDivisor;
            }
            total &= 0xffffffffL;
            return total - firstValue;
        } else {
            // We wrapped or there is a huge gap in stream?
            long rel = currentRaw - (lastRaw - 0xffffffffl);
            lastRaw = currentRaw;
            total += rel / unitDivisor;
            total &= 0xffffffffl;
            return total - firstValue;
        }
    }



    public static void main(String[] args) {
        TimeStream ts = new TimeStream(TimeUnit.MILLISECONDS, 90000);
        long pts = 4294957295L;

        for (int i = 0; i < 1000; ++i) {
            System.out.println(pts + TimeStream$TimeStream2.decryptString("") + ts.deltaScaled(0xffffffffL & pts));
            pts += 2000;
        }
    }
}
