package com.veldano.override.cauldron;

/**
 * A media process of the native media library: opened with a configuration, fed with media, tuned with key/value
 * pairs and closed by its handle.
 */
public interface IProcess {

	/**
	 * Opens a process.
	 * 
	 * @return the process handle, 0 if none was opened
	 */
	long open(int framerate, int bitrate, int type, int timing, int format, int returnType);

	long brew(int kind, long value);

	/**
	 * Writes media to the process.
	 */
	int write(long handle, byte[] firstBuffer, byte[] secondBuffer, long value);

	int read(byte[] firstBuffer, byte[] secondBuffer, long value);

	/**
	 * Applies a key/value pair to the process.
	 */
	int apply(long handle, String firstText, String secondText, long value);

	/**
	 * Closes the process.
	 */
	long close(long handle);

}
