package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtsp.RTSPFeatures;
import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.header.RTSPEntityHeader;
import com.veldano.server.stream.rtsp.header.RTSPRequestHeader;
import com.veldano.server.stream.rtsp.header.RTSPResponseHeader;
import com.veldano.server.stream.rtsp.request.RTSPRequestURI;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;
import com.veldano.server.stream.sdp.SessionDescription;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IServer;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.api.stream.IStreamFilenameGenerator.GenerationType;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.stream.DefaultStreamFilenameGenerator;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.springframework.core.io.Resource;

public class DescribeHandler extends RTSPMethodHandler {

	protected static Logger log = Red5LoggerFactory.getLogger(DescribeHandler.class);
	
	@Override
	protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
		// Accept
		if (request.getHeaders().containsKey(RTSPRequestHeader.ACCEPT.toString())) {
			// This request header can be used to specify certain media types which are
			// acceptable for the response. Accept headers can be used to indicate that the
			// request is specifically limited to a small set of desired types, as in the
			// case of a request for an in-line image
		}
		// Accept-Language
		if (request.getHeaders().containsKey(RTSPRequestHeader.ACCEPT_LANGUAGE)) {
			// This request header is similar to the Accept header, but restricts the set of
			// natural languages.
		}
		// Authorization
		if (request.getHeaders().containsKey(RTSPRequestHeader.AUTHORIZATION)) {
			// A user agent desiring to authenticate itself with a server--usually, but not
			// necessarily, after receiving a 401 response--does so by including an
			// Authorization request-header
		}
		// From
		if (request.getHeaders().containsKey(RTSPRequestHeader.FROM)) {
			// The From request-header field, if given, should contain an Internet e-mail
			// address for the human user who controls the requesting user agent.
		}
		// Proxy-Require
		if (request.getHeaders().containsKey(RTSPRequestHeader.PROXY_REQUIRE)) {
			// This is used to indicate proxy-sensitive
			// features that must be supported by the proxy.
		}
		// Referer
		if (request.getHeaders().containsKey(RTSPRequestHeader.REFERER)) {
			// This header allows the client to specify, for the server's benefit, the 
			// address (RTSP URL) of the resource from which the Request-Target was obtained.
		}
		// Require
		if (request.getHeaders().containsKey(RTSPRequestHeader.REQUIRE.toString())) {
			// Using this header, the client notifies the server of RTSP extensions that
			// the client must support in order to perform the request properly.
			String features = (String) request.getHeaders().get(RTSPRequestHeader.REQUIRE.toString());
			if (features != null && features != null) {
				if (!RTSPFeatures.contains(features)) {
					String statusMessage = RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.decrypt(""));
					response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.decrypt(""), statusMessage));
					// Unsupported
					response.addHeader(RTSPResponseHeader.UNSUPPORTED.toString(), features);
				} else {
					String statusMessage = RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.decrypt(""));
					response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.decrypt(""), statusMessage));
					// Server can return a list of features it *does* support
					response.addHeader(RTSPResponseHeader.PUBLIC.toString(), features);
				}
			}			
		}		
		
	}
	
	private void describeStream(IServer server, RTMPConnection connection, RTSPMessage request, RTSPMessage response) {
		
		if (connection.isConnected()) {
			
			ClientSessionAttributes sessionAttributes = ClientSessionAttributes.get(connection);
			
			RTSPRequestURI _requestUri = request.getRequestLine().getRequestURI();
			String path = _requestUri.getPath();
			String streamName = _requestUri.getStreamName();
			sessionAttributes.setTargetStream(streamName);
			if (path.startsWith(SetupHandler$AnnounceHandler.decrypt(""))) {
				path = path.substring(1);
			}
			if (path.endsWith(SetupHandler$AnnounceHandler.decrypt(""))) {
				path = path.substring(0, path.length() - 1);   
			}
			String contentResourceBase = String.format(SetupHandler$AnnounceHandler.decrypt(""), path, streamName);		
			if (log.isDebugEnabled()) {
				log.debug(SetupHandler$AnnounceHandler.decrypt(""), contentResourceBase);
				log.debug(SetupHandler$AnnounceHandler.decrypt(""), connection.getScope().getContextPath());
			}
			
			SessionDescription sdp = null;
			if (streamName.indexOf(SetupHandler$AnnounceHandler.decrypt("")) < 0) {
				// Creates the SDP based on stream name.
				log.debug(SetupHandler$AnnounceHandler.decrypt(""));
				sdp = VeldaNoIO.createSDP(connection.getScope(), streamName);
			} else {
				log.debug(SetupHandler$AnnounceHandler.decrypt(""));
				// Resolves the stream file resource.
				IScope scope = connection.getScope();
				IStreamFilenameGenerator generator =
					(IStreamFilenameGenerator) ScopeUtils.getScopeService(scope, IStreamFilenameGenerator.class, DefaultStreamFilenameGenerator.class);
				String streamPath = generator.generateFilename(scope, streamName, GenerationType.PLAYBACK);
				Resource streamResource = null;
				if (!generator.resolvesToAbsolutePath()) {
					streamResource = scope.getContext().getResource(streamPath);		
				} else {
					streamResource = scope.getResource(SetupHandler$AnnounceHandler.decrypt("") + streamPath);
				}
				log.debug(SetupHandler$AnnounceHandler.decrypt(""), streamResource);
				
				// Creates the SDP based on stream file.		
				sdp = VeldaNoIO.createSDP(scope, streamResource);
			}
				
			// SDP body
			StringBuffer rslt = new StringBuffer();
			if (sdp != null) {
				sdp.connectionData = String.format(SetupHandler$AnnounceHandler.decrypt(""), request.getRequestLine().getRequestURI().getHost());
				rslt.append(sdp.toString());
				sessionAttributes.setSDP(sdp);
				sessionAttributes.setRTSPDescribeTime(System.currentTimeMillis());
				connection.setAttribute(SetupHandler$AnnounceHandler.decrypt(""), sdp);
				connection.setAttribute(SetupHandler$AnnounceHandler.decrypt(""), _requestUri);
			}
			
			// Response Line
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.decrypt(""), RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.decrypt(""))));
			
			// Response Headers	
			String uri = String.format(SetupHandler$AnnounceHandler.decrypt(""),
					request.getRequestLine().getRequestURI().getHost(),
					request.getRequestLine().getRequestURI().getPort(),
					request.getRequestLine().getRequestURI().getPath(),
					request.getRequestLine().getRequestURI().getStreamName());
			log.debug(SetupHandler$AnnounceHandler.decrypt(""), uri);
			
			response.addHeader(RTSPEntityHeader.CONTENT_BASE.toString(), uri);
			response.addHeader(RTSPEntityHeader.CONTENT_TYPE.toString(), SetupHandler$AnnounceHandler.decrypt(""));		
			response.addHeader(RTSPEntityHeader.CONTENT_LENGTH.toString(), rslt.toString().length());
			
			// Add the message body.
			response.setMessageBody(rslt.toString());		
		}
	}	

	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {

		RTSPMessage response = new RTSPMessage(null);

		// General Headers
		handleGeneralHeaders(request, response);		
		
		// Request Headers
		handleRequestHeaders(request, response);		
		
		// Doing the 'describe' part
		describeStream(server, connection, request, response);
		
		return response;
	}
	
}
