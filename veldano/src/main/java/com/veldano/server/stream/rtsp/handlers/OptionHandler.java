/*
 * Answers RTSP OPTIONS requests for an RTMP-backed connection. handle copies the general headers
 * and stores any client connection parameters on the connection's session attributes. If the
 * connection is not yet connected, it attaches it to a scope through connectToScope; on failure it
 * returns an error status there and skips later checks. It then rejects a Require value that
 * RTSPFeatures lacks. It then picks the Public header and a connection attribute by whether the
 * URI names a stream and whether that stream has a live, connected publisher.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtsp.RTSPFeatures;
import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.header.RTSPRequestHeader;
import com.veldano.server.stream.rtsp.header.RTSPResponseHeader;
import com.veldano.server.stream.rtsp.request.RTSPRequestURI;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;

import java.util.HashMap;
import java.util.Map;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IContext;
import org.red5.server.api.IServer;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.exception.ScopeNotFoundException;
import org.red5.server.exception.ScopeShuttingDownException;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;

/**
 * Handler for OPTIONS requests
 * 
 */
public class OptionHandler extends RTSPMethodHandler {
	/**
	 * Shared by every instance; each message or parameter is a decoded string rather than a
	 * literal.
	 */
	private static Logger logger = Red5LoggerFactory.getLogger(OptionHandler.class, TCPTransportHandlerStrings.decrypt(""));
	/**
	 * When false, a resolved scope with depth below 1 makes connectToScope write an error reply
	 * itself and report failure.
	 */
	private boolean strictScope;
	/**
	 * Server instance
	 */
	private IServer server;

	/**
	 * Create handler.
	 * 
	 * @param server
	 *            Server used for scope lookup
	 */
	public OptionHandler(IServer server) {
		// Kept for connectToScope's global scope lookup; handle's own server argument is not used
		// for that lookup.
		this.server = server;
	}

	
    

    /** {@inheritDoc} */
    @Override
    protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
         
        if (request.getHeaders().containsKey(RTSPRequestHeader.ACCEPT_LANGUAGE))  {

        }

        if (request.getHeaders().containsKey(RTSPRequestHeader.AUTHORIZATION)) {

        }
         
        if (request.getHeaders().containsKey(RTSPRequestHeader.FROM))      {

        }

        if (request.getHeaders().containsKey(RTSPRequestHeader.PROXY_REQUIRE))    {

        }
         
        if (request.getHeaders().containsKey(RTSPRequestHeader.REFERER))   {

        }

        if (request.getHeaders().containsKey(RTSPRequestHeader.REQUIRE))   {

        }

        if (request.getHeaders().containsKey(RTSPRequestHeader.USER_AGENT))       {

        }
    }
    
    private Object[] splitParams(String clientParams) {
    	
		// String.split drops trailing empty pieces but keeps leading and inner ones, so the loops
		// below filter empties.
		String[] values = clientParams.split(SetupHandler$AnnounceHandler.O(""));
		// First pass only counts non-empty pieces, so the result array can be sized exactly.
		int size = 0;
		for(String value: values) {
			if(value.toString().length()>0) {
				size++;
			}
		}
		if(size == 0) {
			// A header made only of separators yields null, not an empty array.
			return null;
		}
		String[] finalArray = new String[size];
		int i = 0;
   		for(String value: values) {
   			if(value.toString().length()>0) {
   				// Second pass copies the kept pieces in their original order; pieces a, empty, b
   				// give size 2 and the array a, b.
   				finalArray[i++] = value.toString();
   			}
   		}		
   		
   		return finalArray;
    }
    
	/** {@inheritDoc}
	 * @param conn RTMPConnection
	 */
	@Override
	public RTSPMessage handle(IServer server, RTMPConnection conn, RTSPMessage request) {
    	// General headers come first, then request headers, so later steps build on the filled
    	// response.
    	RTSPMessage response = new RTSPMessage(null);
    	this.handleGeneralHeaders(request, response);
    	this.handleRequestHeaders(request, response);
    	//check for connection parameters		
		if(request.getHeaders().containsKey(TCPTransportHandlerStrings.decrypt(""))) {		
			// The header value is taken as text via toString before splitting.
			String clientParams = request.getHeaders().get(TCPTransportHandlerStrings.decrypt("")).toString();
			logger.info(clientParams);				
			Object[] conParams = splitParams(clientParams);
			
			ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);
			// The split array, or null, is stored on this connection's session attributes before
			// any scope connect is tried.
			attributes.setConParams((Object[])conParams);				
		}		
				
		//check if we are connected or not
		if (!conn.isConnected()) {
			logger.info(TCPTransportHandlerStrings.decrypt(""));
			// connectToScope may already have written its own error reply to the connection; the
			// status set here goes back as well.
			if (!connectToScope(conn, request)) {
				logger.error(TCPTransportHandlerStrings.decrypt(""));
				String message = RTSPStatusCodes.getStatusCodes().get(TCPTransportHandlerStrings.decrypt(""));
				response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, TCPTransportHandlerStrings.decrypt(""), message));
				return response;
			}
			logger.debug(TCPTransportHandlerStrings.decrypt(""), conn.getScope());
		}
		// Check "Require" header
		String require = (String) request.getHeaders().get(RTSPRequestHeader.REQUIRE.toString());
		// Only a present Require header is checked; a missing one passes.
		if (require != null) {
			if (!RTSPFeatures.contains(require)) {
				String message = RTSPStatusCodes.getStatusCodes().get(TCPTransportHandlerStrings.decrypt(""));
				response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, TCPTransportHandlerStrings.decrypt(""), message));
				// The unsupported value is echoed back in the Unsupported header so the client
				// sees what was refused.
				response.addHeader(RTSPResponseHeader.UNSUPPORTED.toString(), require);
				return response;
			}
		}
		//if we have no stream name in the request, just return default stuff
		if (request.getRequestLine().getRequestURI().getStreamName() == null) {
			//send the public info
			response.addHeader(RTSPResponseHeader.PUBLIC.toString(), 
					TCPTransportHandlerStrings.decrypt(""));
			// Records on the connection the mode chosen for a request without a stream name.
			conn.setAttribute(TCPTransportHandlerStrings.decrypt(""), TCPTransportHandlerStrings.decrypt(""));
			String message = RTSPStatusCodes.getStatusCodes().get(TCPTransportHandlerStrings.decrypt(""));
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, TCPTransportHandlerStrings.decrypt(""), message));
			return response;
		}
		// Check broadcast scope validity for playing
		IBroadcastScope scope = (IBroadcastScope) conn.getScope().getBroadcastScope(request.getRequestLine().getRequestURI().getStreamName());
		// Each clause guards the next dereference: scope, its broadcast stream, and that stream's
		// connection must all be non-null. The publisher's connection must also still be
		// connected.
		if (scope != null && scope.getClientBroadcastStream() != null 
			&& scope.getClientBroadcastStream().getConnection() != null 
			&& scope.getClientBroadcastStream().getConnection().isConnected()){
			response.addHeader(RTSPResponseHeader.PUBLIC.toString(), 
								TCPTransportHandlerStrings.decrypt(""));
			conn.setAttribute(TCPTransportHandlerStrings.decrypt(""), TCPTransportHandlerStrings.decrypt(""));
			logger.debug(TCPTransportHandlerStrings.decrypt(""));
		} else {
			// Reached when the stream is unknown or has no connected publisher, so a different
			// Public list and attribute value are used.
			response.addHeader(RTSPResponseHeader.PUBLIC.toString(), 
					TCPTransportHandlerStrings.decrypt(""));
			conn.setAttribute(TCPTransportHandlerStrings.decrypt(""), TCPTransportHandlerStrings.decrypt(""));
			logger.debug(TCPTransportHandlerStrings.decrypt(""));
		}	
		logger.debug(TCPTransportHandlerStrings.decrypt(""));
		String message = RTSPStatusCodes.getStatusCodes().get(TCPTransportHandlerStrings.decrypt(""));
		// Both broadcast branches end with the same status line.
		response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, TCPTransportHandlerStrings.decrypt(""), message));
		return response;
	}



	/**
	 * Try to connect to scope.
	 * 
	 * @param conn     RTMP connection
	 * @param request  RTSP request
	 * @return true if the connection to the scope succeeded
	 */
	private boolean connectToScope(RTMPConnection conn, RTSPMessage request) {		
		// Stays false on every path that does not reach conn.connect.
		boolean success = false;
		// Get URI
		final RTSPRequestURI requestURI = request.getRequestLine().getRequestURI();
		// Get host and path
		String host = requestURI.getHost();
		String path = requestURI.getPath();
		logger.debug(SetupHandler$AnnounceHandler.O(""), path);
		// No path means no scope can be resolved; no error reply is written here.
		if (path == null) {
			return success;
		} else if (path.contains(SetupHandler$AnnounceHandler.O(""))) {
			int slashPos = path.lastIndexOf(SetupHandler$AnnounceHandler.O(""));
			if (slashPos != -1) {
				// Keeps only the text before the last separator, dropping the final segment.
				path = path.substring(0, slashPos);
			}
		}
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// If a marker occurs at index 5 of a 12-character path, substring(5) puts 7 characters,
		// marker included, into the map, and path keeps characters 0 to 4.
		if (path.indexOf(SetupHandler$AnnounceHandler.O("")) != -1) {
			int qmIndex = path.indexOf(SetupHandler$AnnounceHandler.O(""));
			paramMap.put(SetupHandler$AnnounceHandler.O(""), path.substring(qmIndex));
			path = path.substring(0, qmIndex);
		}
		// Put path and request into parameters map
		paramMap.put(SetupHandler$AnnounceHandler.O(""), path);		
		// The raw request travels with the path so the scope side can read it.
		paramMap.put(SetupHandler$AnnounceHandler.O(""), request);
		if (logger.isTraceEnabled()) {
			logger.trace(SetupHandler$AnnounceHandler.O(""), path, request);
		}
		//find the scope
		conn.setup(host, path, paramMap);
		// Lookup uses host and the trimmed path; a null result leaves success false and sends
		// nothing.
		final IGlobalScope global = server.lookupGlobal(host, path);
		logger.info(SetupHandler$AnnounceHandler.O(""), path, global);
		if (global != null) {
			// Resolve where the requested scope is within the given context
			final IContext context = global.getContext();
			IScope scope = null;
			try {
				// May throw the two exceptions caught below instead of returning.
				scope = context.resolveScope(global, path);
				logger.debug(SetupHandler$AnnounceHandler.O(""), scope);
				if (scope.getDepth() < 1 && !strictScope) {
					// scope path depth is less than 1 and strict scope is disabled
					RTSPMessage outRtspMsg = new RTSPMessage(null);
					// The error reply is written straight to the connection because this method
					// returns only a boolean; this needs conn to be an RTSPMinaConnection.
					outRtspMsg.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.O(""), RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.O(""))));
					((RTSPMinaConnection)conn).write(outRtspMsg, true);
					return success;
				}

				if (scope != null) {
					if (logger.isTraceEnabled()) {
						logger.trace(SetupHandler$AnnounceHandler.O(""), scope);
					} else {
						logger.debug(SetupHandler$AnnounceHandler.O(""), scope.getName());
					}
				}
				ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);
				logger.info(SetupHandler$AnnounceHandler.O(""), attributes.getParams());
				if(attributes.getParams() != null) {
					// Stored session params take priority; otherwise the param map is passed as
					// the single connect argument.
					success = conn.connect(scope,  attributes.getParams());
				} else {
					success = conn.connect(scope, new Object[] { paramMap });
				}	
			} catch (ScopeNotFoundException e) {
				// Post errors to log
				logger.warn(SetupHandler$AnnounceHandler.O(""), e);
				RTSPMessage outRtspMsg = new RTSPMessage(null);
				// A missing scope is answered directly on the connection, and success stays false.
				outRtspMsg.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.O(""), RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.O(""))));
				((RTSPMinaConnection)conn).write(outRtspMsg, true);
				logger.info(SetupHandler$AnnounceHandler.O(""), path, host);
			} catch (ScopeShuttingDownException e) {
				// Post errors to log
				logger.warn(SetupHandler$AnnounceHandler.O(""), e);
				RTSPMessage outRtspMsg = new RTSPMessage(null);
				// A scope that is shutting down gets its own error reply, also written directly,
				// with success left false.
				outRtspMsg.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.O(""), RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.O(""))));
				((RTSPMinaConnection)conn).write(outRtspMsg, true);
				logger.info(SetupHandler$AnnounceHandler.O(""), path, host);
			}
		}
		return success;
	}	
	
}
