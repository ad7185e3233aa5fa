/*
 * Answers an RTSP RECORD request for the connection it arrives on. The stream name from the
 * request URI is stored in the connection's session attributes. When those attributes already hold
 * an SDP, the reply copies headers from the request, stores a header value on the connection, and
 * takes its status line from the streamExists flag given to the constructor. With no attributes,
 * or no SDP, the reply carries a bad-request status.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.request.RTSPRequestURI;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * RTSP RECORD Method Handler
 */
public class RecordHandler extends RTSPMethodHandler {

    /**
     * Fixed at construction and never changed here, so one instance picks the same status for
     * every RECORD that reaches the SDP branch.
     */
    private boolean streamExists;

    public boolean isStreamExists() {
        return streamExists;
    }

    @SuppressWarnings("unused")
    public RecordHandler(int port, boolean streamExists2) {
        streamExists = streamExists2;
    }

    @Override
    public RTSPMessage handle(IServer server, RTMPConnection conn, RTSPMessage msg) {
        RTSPRequestURI requestURI = msg.getRequestLine().getRequestURI();
        String host = requestURI.getPath();
        // Only the last character is cut off, so a 10-character path becomes 9 characters,
        // whatever the length of the matched suffix.
        if (host.endsWith(TCPTransportHandlerStrings.decode(""))) {
            host = host.substring(0, host.length() - 1);
        }
        String stream = requestURI.getStreamName();
        String path = String.format(TCPTransportHandlerStrings.decode(""), host, stream);

        Object session = null;
        RTSPMessage outMessage;
        // A null result means the connection has no session attributes, and control drops straight
        // to the bad-request reply.
        ClientSessionAttributes attrs = ClientSessionAttributes.get(conn);
        if (attrs != null) {
            // The name is stored before the SDP check, so it is kept even when the request is then
            // rejected for lacking an SDP.
            attrs.setRecordStreamName(stream);
            if (attrs.getSDP() != null) {
                outMessage = new RTSPMessage(null);
                this.handleGeneralHeaders(msg, outMessage);
                this.handleRequestHeaders(msg, outMessage);
                session = null;

                VeldaNoIO.debug(TCPTransportHandlerStrings.decode("")
                        + msg.getHeaders().toString());
                // On this path the connection attribute is always set: to the trimmed header value
                // when the header is present, otherwise to a fixed default.
                if (msg.getHeaders().containsKey(TCPTransportHandlerStrings.decode(""))) {
                    String len = msg.getHeaders().get(TCPTransportHandlerStrings.decode("")).toString().trim();
                    conn.setAttribute(TCPTransportHandlerStrings.decode(""), len);
                    VeldaNoIO.debug(TCPTransportHandlerStrings.decode("") + len);
                } else {
                    conn.setAttribute(TCPTransportHandlerStrings.decode(""), TCPTransportHandlerStrings.decode(""));
                }

                // When set, the status text comes from the BAD_REQUEST entry, but the code in the
                // status line is a separate decoded value.
                if(streamExists) {
                    String statusText = (String) RTSPStatusCodes.getStatusCodes().get(RTSPStatusCodes.BAD_REQUEST);
                    outMessage.setStatusLine(new RTSPStatusLine(RTSPVersion.version, TCPTransportHandlerStrings.decode(""), statusText));
                } else {
                    String statusText = (String) RTSPStatusCodes.getStatusCodes().get(TCPTransportHandlerStrings.decode(""));
                    outMessage.setStatusLine(new RTSPStatusLine(RTSPVersion.version, TCPTransportHandlerStrings.decode(""), statusText));
                }

                return outMessage;
            }
        }

        //No attributes or no SDP
        outMessage = new RTSPMessage(null);
        // Headers are copied just as in the SDP branch, so the rejection also carries them.
        this.handleGeneralHeaders(msg, outMessage);
        this.handleRequestHeaders(msg, outMessage);
        String statusText = (String) RTSPStatusCodes.getStatusCodes().get(RTSPStatusCodes.BAD_REQUEST);
        outMessage.setStatusLine(new RTSPStatusLine(RTSPVersion.version, RTSPStatusCodes.BAD_REQUEST, statusText));
        return outMessage;
    }

    /**
     * Copies a single header, by its string form, from request to reply, and only when the request
     * contains it.
     */
    @Override
    protected void handleRequestHeaders(RTSPMessage inMsg, RTSPMessage outMsg) {
        if (inMsg.getHeaders().containsKey(SetupHandler$AnnounceHandler.decrypt(""))) {
            String val = inMsg.getHeaders().get(SetupHandler$AnnounceHandler.decrypt("")).toString();
            outMsg.addHeader(SetupHandler$AnnounceHandler.decrypt(""), val);
        }
    }

}
