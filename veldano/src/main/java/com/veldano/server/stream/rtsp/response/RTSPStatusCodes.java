/*
 * Supplies RTSP status strings in two forms: a set of public static String constants and a shared
 * map, with every value produced by RTSPStatusCodesStrings.decryptString. The constants are
 * assigned once, in declaration order, when the class is initialized. The map starts empty and is
 * filled by the constructor. getStatusCodes runs that constructor on its first call, while the map
 * is still empty, and then returns the same map instance on every call. Code that reads the raw
 * field directly sees an empty map until getStatusCodes or the constructor has run.
 */
package com.veldano.server.stream.rtsp.response;

import java.util.HashMap;
import java.util.Map;

public class RTSPStatusCodes {

    /**
     * These fields are not final, so any code can reassign them, and the values set here hold only
     * until then. Each one is computed during class initialization, before the statusCodes map
     * below is created.
     */
    public static String CONTINUE = RTSPStatusCodesStrings.decryptString("");
    public static String OK = RTSPStatusCodesStrings.decryptString("");
    public static String CREATED = RTSPStatusCodesStrings.decryptString("");
    public static String LOW_ON_STORAGE_SPACE = RTSPStatusCodesStrings.decryptString("");
    public static String MULTIPLE_CHOICES = RTSPStatusCodesStrings.decryptString("");
    public static String MOVED_PERMANENTLY = RTSPStatusCodesStrings.decryptString("");
    public static String MOVED_TEMPORARILY = RTSPStatusCodesStrings.decryptString("");
    public static String SEE_OTHER = RTSPStatusCodesStrings.decryptString("");
    public static String BAD_REQUEST = RTSPStatusCodesStrings.decryptString("");

    /**
     * All instances and static callers share this one map. It is package-visible, so classes in
     * this package can read or change it directly without going through the lazy fill in
     * getStatusCodes.
     */
    static Map<String,String> statusCodes = new HashMap<String,String>();

    /**
     * Returns the live map, not a copy, so a caller that modifies it changes what every later
     * caller sees.
     */
    public static Map<String,String> getStatusCodes() {
        // An empty map is the only sign that filling has not happened yet. The constructor's first
        // put makes the map non-empty, so later calls skip this branch.
        if(statusCodes.isEmpty()) {
            // The new object is thrown away; the call is made only for the constructor's side
            // effect of writing into the static map.
            new RTSPStatusCodes();
        }
        return statusCodes;
    }

    /**
     * Writes 44 key/value pairs into the static map, one put per line, with both key and value
     * produced by decryptString. Because the map is static, every construction writes into the
     * same map, and a key already present has its value replaced. If two lines yield equal keys,
     * the later line wins and the map holds fewer than 44 entries.
     */
    public RTSPStatusCodes() {
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
        statusCodes.put(RTSPStatusCodesStrings.decryptString(""), RTSPStatusCodesStrings.decryptString(""));
    }
}
