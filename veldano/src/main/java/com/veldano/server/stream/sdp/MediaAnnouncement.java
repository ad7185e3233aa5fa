/*
 * Holds one media line of an SDP description. One constructor splits a line into content, port,
 * transport and payload type. toString joins those four fields back, with decoded separator text
 * before each. attributes and extensions are stored alongside.
 */
package com.veldano.server.stream.sdp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaAnnouncement {
    public String content;
    public String port;
    public String transport;
    public String payloadType;

    public Map<String, String> attributes = new HashMap<String, String>();

    private List<MediaExtension> extensions  = new ArrayList<MediaExtension>();

    public MediaAnnouncement() {
    }

    /**
     * split treats the decoded delimiter as a regular expression. A line with fewer than four
     * fields throws ArrayIndexOutOfBoundsException, and fields after the fourth are dropped.
     */
    public MediaAnnouncement(String line) {
        String[] parameters = line.split(SDPStringDecryptor.decrypt(""));
        this.content = parameters[0];
        this.port = parameters[1];
        this.transport = parameters[2];
        this.payloadType = parameters[3];
    }

    /**
     * Only the four fields are written, in constructor order, so fields dropped by the constructor
     * do not reappear. A null field prints as "null".
     */
    public String toString() {
        return SDPStringDecryptor.decrypt("") + this.content + SDPStringDecryptor.decrypt("") + this.port + SDPStringDecryptor.decrypt("") + this.transport + SDPStringDecryptor.decrypt("") + this.payloadType;
    }

    public void addExtension(MediaExtension extension) {
        extensions.add(extension);
    }
}
