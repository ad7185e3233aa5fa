/*
 * Holds the two byte arrays sps and pps as public fields, with no behavior.
 */
package com.veldano.override.cauldron;

public class VideoProcessSetup{
	public byte[] sps;
	public byte[] pps;
}
