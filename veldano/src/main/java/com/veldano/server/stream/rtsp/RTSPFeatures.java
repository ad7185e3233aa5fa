package com.veldano.server.stream.rtsp;

import java.util.Collections;
import java.util.Set;

/**
 * Feature tags (Require header) that the server supports.
 */
public class RTSPFeatures {

	/**
	 * Supported feature tags; the server implements no option tags, so a request requiring one
	 * is answered as unsupported.
	 */
	private static final Set<String> features = Collections.emptySet();

	/**
	 * Whether the required feature is supported.
	 * 
	 * @param feature value of the Require header
	 * @return true if supported
	 */
	public static boolean contains(String feature) {
		return features.contains(feature.trim());
	}

}
