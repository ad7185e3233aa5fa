/*
 * Bundles one media track's announcement, format, parameters, controls, channel ids and codec with
 * the session it belongs to. toString writes the announcement, format and parameters in that
 * order, each only if it is set.
 */
package com.veldano.server.stream.sdp;

import com.veldano.server.stream.rtp.handlers.codec.RTPCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SDPTrack {

    public MediaAnnouncement announcement;
    public MediaFormat format;
    public MediaParameters parameters;
    public List<String> controls = new ArrayList<String>();
    public int mediaChannelId = 0;
    public int controlChannelId = 0;
    public RTPCodec codec;
    private SessionDescription session;

    public String interleavedVal;

    public boolean isSetup = false;

    public String toString() {
        String s = "";
        if (announcement != null) {
            s = s.concat(announcement.toString());
        }

        if (format != null) {
            s = s.concat(format.toString());
        }
        if(parameters != null) {
            s = s.concat(parameters.toString());
            // Announcement attributes are appended only when parameters is set. In that case
            // announcement must also be non-null, or this loop throws NullPointerException.
            for(Map.Entry<String, String> eachEntry : announcement.attributes.entrySet()) {
                String property = eachEntry.getKey();
                String value = eachEntry.getValue();
                s+=""+SDPStringDecryptor.decrypt("")+ property +""+SDPStringDecryptor.decrypt("")+value;
            }
        }
        return s;
    }

    public SessionDescription getSession() {
        return session;
    }

    public void setSession(SessionDescription session) {
        this.session = session;
    }
}
