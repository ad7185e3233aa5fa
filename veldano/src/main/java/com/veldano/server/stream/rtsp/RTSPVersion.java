/*
 * Holds the version string in a non-final public static field set at class load.
 */
package com.veldano.server.stream.rtsp;

public class RTSPVersion {
    public static String version = RTSPFeatureStringDecoder.decode("");
}
