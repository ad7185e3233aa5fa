/*
 * Holds input bytes, a time value and a queue of processed byte arrays.
 */
package com.veldano.override.cauldron;

import java.util.LinkedList;
import java.util.Queue;

public class VideoProcessData {
	public VideoProcessData() {
		processed = new LinkedList<byte[]>();
	}
	public byte[] data;
	public Queue<byte[]> processed;
	public long time;
}
