/*
 * Holds one orientation change on a timeline: a fixed timestamp and orientation value, plus a
 * duration set only through its setter and a width and height set by the four-argument constructor
 * or setters. The builders read all of these for each event, and events sort by timestamp.
 */
package com.veldano.util.ffmpeg;

public class OrientationEvent implements Comparable<OrientationEvent> {

    private final double timestamp;

    private final int orientation;

    /**
     * Neither constructor sets it, so it stays 0.0 until setDuration is called; the builders pass
     * it as is.
     */
    private double duration;

    private int width;

    private int height;

    /**
     * Leaves width and height at 0 until their setters are called.
     */
    public OrientationEvent(double timestamp, int orientation) {
        this.timestamp = timestamp;
        this.orientation = orientation;
    }

    public OrientationEvent(double timestamp, int orientation, int width, int height) {
        this.timestamp = timestamp;
        this.orientation = orientation;
        setWidth(width);
        setHeight(height);
    }

    /**
     * @return the timestamp
     */
    public double getTimestamp() {
        return timestamp;
    }

    /**
     * @return the orientation
     */
    public int getOrientation() {
        return orientation;
    }
    /**
     * @return the duration
     */
    public double getDuration() {
        return duration;
    }

    /**
     * @param duration the duration to set
     */
    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * Orders by timestamp only, ascending. Events with equal timestamps, or where either timestamp
     * is NaN, compare as 0 whatever their orientation.
     */
    @Override
    public int compareTo(OrientationEvent oe) {
        if (this.timestamp > oe.getTimestamp()) {
            return 1;
        } else if (this.timestamp < oe.getTimestamp()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }
}
