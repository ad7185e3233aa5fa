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

    private long clockRate;

    /** Ticks times 1000 not yet counted in the total. */
    private long remainder;

    private long firstValue;

    /**
     * Creates time stream using specified clock rate.
     *
     * @param clockRate clock rate
     */
    public TimeStream2(long clockRate) {
        unitDivisor = clockRate / 1000;
        this.clockRate = clockRate;
    }



    public long deltaScaled(long currentRaw) {
        if (lastRaw == Long.MIN_VALUE) {
            lastRaw = currentRaw;
        }

        // a step back of more than half the 32-bit range is a wrap, a smaller one a reordered packet
        if (lastRaw - currentRaw < 0x80000000L) {
            long dt = (currentRaw - lastRaw);
            lastRaw = currentRaw;
            if (total == Long.MIN_VALUE) {
                total = currentRaw / unitDivisor;
                firstValue = total;
            } else {
                long ticks = dt * 1000 + remainder;
                total += ticks / clockRate;
                remainder = ticks % clockRate;
            }
            total &= 0xffffffffL;
            return total - firstValue;
        } else {
            // We wrapped or there is a huge gap in stream?
            long rel = currentRaw - (lastRaw - 0x100000000L);
            lastRaw = currentRaw;
            long ticks = rel * 1000 + remainder;
            total += ticks / clockRate;
            remainder = ticks % clockRate;
            total &= 0xffffffffl;
            return total - firstValue;
        }
    }



    public static void main(String[] args) {
        TimeStream ts = new TimeStream(TimeUnit.MILLISECONDS, 90000);
        long pts = 4294957295L;

        for (int i = 0; i < 1000; ++i) {
            System.out.println(pts + TimeStreamStrings.decryptString("") + ts.deltaScaled(0xffffffffL & pts));
            pts += 2000;
        }
    }
}
