package com.veldano.server.stream.rtsp.response;

import java.util.HashMap;
import java.util.Map;

public class RTSPStatusCodes {

    public static String CONTINUE = RTSPStatusCodes$RTSPMessageHeader.decryptString("");
    public static String OK = RTSPStatusCodes$RTSPMessageHeader.decryptString("");
    public static String CREATED = RTSPStatusCodes$RTSPMessageHeader.decryptString("");
    public static String LOW_ON_STORAGE_SPACE = RTSPStatusCodes$RTSPMessageHeader.decryptString("");
    public static String MULTIPLE_CHOICES = RTSPStatusCodes$RTSPMessageHeader.decryptString("");
    public static String MOVED_PERMANENTLY = RTSPStatusCodes$RTSPMessageHeader.decryptString("");
    public static String MOVED_TEMPORARILY = RTSPStatusCodes$RTSPMessageHeader.decryptString("");
    public static String SEE_OTHER = RTSPStatusCodes$RTSPMessageHeader.decryptString("");
    public static String BAD_REQUEST = RTSPStatusCodes$RTSPMessageHeader.decryptString("");

    static Map<String,String> statusCodes = new HashMap<String,String>();

    public static Map<String,String> getStatusCodes() {
        if(statusCodes.isEmpty()) {
            new RTSPStatusCodes();
        }
        return statusCodes;
    }

    public RTSPStatusCodes() {
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
        statusCodes.put(RTSPStatusCodes$RTSPMessageHeader.decryptString(""), RTSPStatusCodes$RTSPMessageHeader.decryptString(""));
    }
}
