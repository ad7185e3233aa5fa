/*
 * Filters info-level log messages by category: each event type is one bit, and a message is
 * written only when its type shares a bit with the mutable LogLevel mask.
 */
package com.veldano.io.cycle;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * MESSAGE CONSTRAINTS
 * some predetermined log items to record data messages in certain scenarios
 *
 */
public class CrtcEvent {

	private static Logger logger = Red5LoggerFactory.getLogger(CrtcEvent.class);

	public static long SessionEvent = 0x01L;
	public static long NodeEvent = 0x02L;
	public static long StreamEvent = 0x04L;
	public static long BitstreamEvent = 0x08L;

	public static long LogLevel = SessionEvent | NodeEvent | StreamEvent;
	
	public CrtcEvent() {
		
	}
	
	// LOGGING HANDLER
	public static void Log(long type, String message) {
		if (isLevelEnabled(type)) {
			logger.info(message);
		}
	}

	public static void Log(long type, String message, Object... params) {
		if (isLevelEnabled(type)) {
			logger.info(message, params);
		}
	}

	public static void Log(long type, String message, Object param) {
		if (isLevelEnabled(type)) {
			logger.info(message, param);
		}
	}

	private static boolean isLevelEnabled(long type) {
		// With the default mask 0x07, BitstreamEvent (0x08) gives 0 and is dropped, while a
		// combined type such as 0x0C still passes through its stream bit.
		return ((LogLevel & type) != 0);
	}
}
