package com.veldano.override.cauldron;

/**
 * Settings with which a stream's media process is opened.
 */
public class ProcessConfiguration {

	public int processFramerate;

	public int processBitrate;

	public int processType;

	public int processTiming;

	public int processFormat;

	public int processReturnType;

}
