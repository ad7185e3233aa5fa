/*
 * Answers an RTSP ANNOUNCE request received over an RTMPConnection. The stream name from the
 * request URI is saved as the session's record stream, and the general and request headers are
 * copied into a fresh response. Any non-blank message body is then read as SDP: the decoded
 * description is stored on the per-connection ClientSessionAttributes and passed to
 * initiateMuxAgent before the status line is set. A missing or blank body gets a separate status
 * line and no SDP handling. The MINA IoSession overload returns null.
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
import com.veldano.server.stream.sdp.SessionDescription;
import com.veldano.server.stream.sdp.SessionDescriptionProtocolDecoder;

import java.util.Scanner;

import org.apache.mina.core.session.IoSession;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.RTMPConnection;

public class AnnounceHandler extends RTSPMethodHandler {

	@Override
	public RTSPMessage handle(RTSPMessage request, MultiThreadedApplicationAdapter connection, IoSession session) {
		return null;
	}
	
	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {
		// The attributes for this connection must already exist, because the result is used
		// directly with no null check.
		ClientSessionAttributes sessionAttributes = ClientSessionAttributes.get(connection);
			
		RTSPRequestURI _requestUri = request.getRequestLine().getRequestURI();	
		String streamName = _requestUri.getStreamName();
		sessionAttributes.setRecordStreamName(streamName);
		
		RTSPMessage response = new RTSPMessage(null);

		//-- 'General' headers
		handleGeneralHeaders(request, response);
		
		//-- 'Request' headers
		handleRequestHeaders(request, response);		
		
		final String sdpString = request.getMessageBody();
		// A null body and a whitespace-only body both take the else branch, so no decoder is built
		// for them.
		if (sdpString != null && sdpString.trim().length() != 0) {
			SessionDescriptionProtocolDecoder decoder = new SessionDescriptionProtocolDecoder();
			Scanner scan = new Scanner(sdpString);
			// Feeds the body to the decoder one line at a time; Scanner strips the line
			// terminators, so CRLF and LF bodies reach readLine in the same form.
			while(scan.hasNextLine()) {
				decoder.readLine(scan.nextLine());
			}
			scan.close();		

			SessionDescription sdp = decoder.decode();
			// Binds this connection to the current thread through Red5's thread-local, so
			// Red5.getConnectionLocal called later on this thread returns it.
			Red5.setConnectionLocal(connection);
			VeldaNoIO.debug(sdp.toString());

			String requestPath = request.getRequestLine().getRequestURI().getPath();
			// When the path ends with this suffix, its last character is dropped before the
			// resource base is built.
			if (requestPath.endsWith(TCPTransportHandlerStrings.decrypt(""))) {
				requestPath = requestPath.substring(0, requestPath.length() - 1); 
			}

			String contentResourceBase = requestPath + TCPTransportHandlerStrings.decrypt("") + request.getRequestLine().getRequestURI().getStreamName();		
			// The SDP is stored on the session before initiateMuxAgent receives it.
			sessionAttributes.setSDP(sdp);
			sessionAttributes.getConnection().initiateMuxAgent(sdp);
			String statusMessage = RTSPStatusCodes.getStatusCodes().get(TCPTransportHandlerStrings.decrypt(""));
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, TCPTransportHandlerStrings.decrypt(""), statusMessage));			
			
		} else {
			String statusMessage = RTSPStatusCodes.getStatusCodes().get(TCPTransportHandlerStrings.decrypt(""));
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, TCPTransportHandlerStrings.decrypt(""), statusMessage));			
		}
		return response;
	}	

	@Override
	protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
		if (request.getHeaders().containsKey(TCPTransportHandlerStrings.decrypt(""))) {
			String type = request.getHeaders().get(TCPTransportHandlerStrings.decrypt("")).toString();
			// Echoes the matched request header's value under the response header name; nothing is
			// added when the request lacks that header.
			response.addHeader(TCPTransportHandlerStrings.decrypt(""), type);
		}
	}
	
}
