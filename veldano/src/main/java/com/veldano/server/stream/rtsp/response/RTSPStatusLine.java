/*
 * Holds an RTSP status line as three parts: version, status code and reason. The parts come either
 * from the three-argument constructor or from parse, and toString joins them back together with
 * separators.
 */
package com.veldano.server.stream.rtsp.response;

import com.veldano.server.stream.rtsp.RTSPMessageLine;
import com.veldano.server.stream.rtsp.request.RTSPRequestException;

public class RTSPStatusLine implements RTSPMessageLine {

    private String version;
    private String statusCode;
    private String reason;
    private String rawLine;


    public RTSPStatusLine(String version, String statusCode, String reason) {
        this.version = version;
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public RTSPStatusLine() {
    }

    public String toString() {
        return version + RTSPStringDecryptor.decryptString("") + statusCode + RTSPStringDecryptor.decryptString("") + reason;
    }

    public void parse(String rawLine, int lineNumber) throws RTSPRequestException {

        this.rawLine = rawLine;
        // The limit of 3 keeps any further separators inside the reason. If a short line yields
        // fewer pieces, the missing parts keep their previous values, which are still null on an
        // instance made with the no-argument constructor.
        String[] spli = this.rawLine.split(RTSPStringDecryptor.decryptString(""), 3);
        if (spli.length > 0) {
            version = spli[0];
        }
        if (spli.length > 1) {
            statusCode = spli[1];
        }
        if (spli.length > 2) {
            reason = spli[2];
        }
    }
}
