/*
 * Handles RTSP SET_PARAMETER: handle returns null for every request, and handleRequestHeaders adds
 * nothing to the reply.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class SetParameterHandler extends RTSPMethodHandler {

    @Override
    public RTSPMessage handle(IServer server, RTMPConnection conn, RTSPMessage msg) {
        return null;
    }

    @Override
    protected void handleRequestHeaders(RTSPMessage inMsg, RTSPMessage outMsg) {

    }
}
