/*
 * Stores RTSP message headers as a map from name to value. parse fills the map from raw lines, and
 * get and toString read it back.
 */
package com.veldano.server.stream.rtsp.response;

import com.veldano.server.stream.rtsp.request.RTSPRequestException;

import java.util.HashMap;

public class RTSPMessageHeader {
    HashMap<String, String> headers = new HashMap<String, String>();

    public String field;
    public Object value;

    public String toString() {
        return headers.toString();
    }

    public void parse(String[] lines) throws RTSPRequestException {
        String[] splits;
        for (int i = 0; i < lines.length; i++) {
            splits = lines[i].split(RTSPStringDecryptor.decryptString(""));
            // Each line is split on a separator taken from decryptString. Piece 0 becomes the name
            // and piece 1 the value, and any later pieces are dropped. A repeated name keeps its
            // last value, and a line that yields only one piece throws
            // ArrayIndexOutOfBoundsException.
            headers.put(splits[0], splits[1]);
        }
    }

    public Object get(String string) {
        // value stored under the given header name, if any
        if(headers != null) {
            Object stringObject = headers.get(string);
            return stringObject;
        }
        else
            return null;
    }
}
