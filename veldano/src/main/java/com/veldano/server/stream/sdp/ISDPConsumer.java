/*
 * Callback that receives a SessionDescription through onSDP.
 */
package com.veldano.server.stream.sdp;

public interface ISDPConsumer {
    void onSDP(SessionDescription sdp);
}
