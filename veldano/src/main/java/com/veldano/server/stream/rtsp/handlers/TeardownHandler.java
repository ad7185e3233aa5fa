/*
 * Ends a client's RTSP streaming state and answers the request. The second handle builds a
 * response with the general headers and a status line, then clears the per-connection data held in
 * ClientSessionAttributes for rtmpConn. It also disposes any UDP connectors that data holds and
 * removes two attributes from the underlying MINA IoSession, so rtmpConn must be an
 * RTSPMinaConnection or the cast throws.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.Transport;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;

import java.util.Iterator;
import java.util.List;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class TeardownHandler extends RTSPMethodHandler {

    @Override
    public RTSPMessage handle(RTSPMessage req, MultiThreadedApplicationAdapter app, IoSession session) {
        return null;
    }

    @Override
    public RTSPMessage handle(IServer conn, RTMPConnection rtmpConn, RTSPMessage req) {
        List<NioDatagramConnector> connectors;

        RTSPMessage resp = new RTSPMessage(null);
        //general header
        handleGeneralHeaders(req, resp);
        // request header
        handleRequestHeaders(req, resp);

        // The reason phrase is looked up in the status-code table by the same code string passed
        // to the status line, so code and text stay in step.
        String statusText = (String) RTSPStatusCodes.getStatusCodes().get(TCPTransportHandlerStrings.decrypt(""));
        resp.setStatusLine(new RTSPStatusLine(RTSPVersion.version,
        		TCPTransportHandlerStrings.decrypt(""),
                statusText));

        ClientSessionAttributes clientSessionAttributes = ClientSessionAttributes.get(rtmpConn);
        // Clearing the record name, transport and subscription drops the client's stream setup, so
        // any later request starts from an empty state.
        clientSessionAttributes.setRecordStreamName(null);
        clientSessionAttributes.setTransport(Transport.UNKNOWN);
        clientSessionAttributes.unsubscribe();
        // Each UDP connector is disposed before the list is cleared, so its socket resources are
        // released and a repeated teardown finds an empty list and skips this block.
        if ((connectors = clientSessionAttributes.getConnectors()).size() > 0) {
            final Iterator iterator = connectors.iterator();
            while (iterator.hasNext()) {
                ((NioDatagramConnector) iterator.next()).dispose();
            }
            connectors.clear();
        }
        ((RTSPMinaConnection) rtmpConn).getIOSession().removeAttribute(TCPTransportHandlerStrings.decrypt(""));
        ((RTSPMinaConnection) rtmpConn).getIOSession().removeAttribute(TCPTransportHandlerStrings.decrypt(""));
        return resp;
    }

    /**
     * Kept empty, so the handleRequestHeaders call in handle adds nothing beyond the general
     * headers.
     */
    @Override
    protected void handleRequestHeaders(RTSPMessage req, RTSPMessage resp) {
    }

}
