package com.veldano.server.stream.util;

import java.util.concurrent.TimeUnit;

/**
 * Accumulates 32-bit RTP timestamps across wraps and scales the elapsed time
 * to the selected time unit.
 */
public class TimeStream {

    /**
     * Time unit we use.
     */
    private TimeUnit unit;

    /**
     * Timescale of the timestamps.
     */
    private double clockRate;

    /**
     * Timestamp of previous packet. -1 means this is first packet.
     */
    private long lastTimestamp = -1L;

    /**
     * Accumulated scaled time, kept below 2^32 - 1.
     */
    private double accumulated = 0.0d;

    /**
     * Scale factor according specified time unit.
     */
    private double scale = 1.0d;

    /**
     * Value the accumulated time starts from at the first timestamp.
     */
    private double startValue = 0.0d;

    /**
     * Creates time stream using specified time unit and clock rate.
     *
     * @param unit rtp time unit
     * @param clockRate clock rate
     */
    public TimeStream(TimeUnit unit, long clockRate) {
        this.unit = unit;
        this.clockRate = clockRate;

        switch (this.unit) {
        case MINUTES:
            scale = 1.0 / 60.0;
            break;
        case MILLISECONDS:
            scale = 1000.0;
            break;
        case MICROSECONDS:
            scale = 1000000.0;
            break;
        case NANOSECONDS:
            scale = 1000000000.0;
            break;
        case HOURS:
            scale = 1.0 / 3600.0;
            break;
        case DAYS:
            scale = 1.0 / 86400.0;
            break;
        case SECONDS:
            // do nothing, scale set to 1
            break;
        }
    }

    /**
     * Resets time stream to start timestamp.
     *
     * @param startValue start timestamp
     */
    public void reset(double startValue) {
        this.lastTimestamp = -1L;
        this.startValue = startValue;
    }

    /**
     * Works delta in selected clock rate and current time unit.
     *
     * @param timestamp RTP timestamp to calculate delta from, this can be present
     * time stamp
     * @return accumulated time in the selected unit, 0 for the first timestamp
     */
    public double deltaScaled(long timestamp) {
        if (lastTimestamp == -1) {
            lastTimestamp = timestamp;
            accumulated = startValue;
            return 0.0;
        } else if (lastTimestamp - timestamp >= 0x80000000L) {
            // a step back of more than half the 32-bit range is a wrap, a smaller one a reordered packet
            System.out.println(TimeStreamStrings.decryptString(""));
            double dt = (double) timestamp - (lastTimestamp - 0x100000000L);
            lastTimestamp = timestamp;
            accumulated += (dt / clockRate) * scale;
            if (accumulated > 0xffffffffL) {
                accumulated -= 0xffffffffL;
            }
        } else {
            double dt = (double) timestamp - lastTimestamp;
            lastTimestamp = timestamp;
            accumulated += (dt / clockRate) * scale;
            if (accumulated > 0xffffffffL) {
                accumulated -= 0xffffffffL;
            }
        }

        return accumulated;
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
