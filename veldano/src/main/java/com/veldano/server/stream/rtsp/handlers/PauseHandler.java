/*
 * Answers RTSP PAUSE requests with a fixed status after copying the general headers; the
 * connection and stream are left unchanged.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * Handler for PAUSE request
 * 
 * 
 */

public class PauseHandler extends RTSPMethodHandler {
	

	

	/**
	 * Create handler.
	 * 
	 */
	public PauseHandler(){		
		//we dont need any stuff here
	}

	
    

    /** {@inheritDoc} */
    @Override
    protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {

    }
    
    
    /** {@inheritDoc} */
    @Override
    public RTSPMessage handle(IServer server, RTMPConnection conn, RTSPMessage request) {
    	// Built fresh per request, with no state kept between calls.
    	RTSPMessage response = new RTSPMessage(null);
		this.handleGeneralHeaders(request, response);
    	// Overridden to do nothing, so only general headers reach the response.
    	this.handleRequestHeaders(request, response);
    	
    	// Respond with a fixed status line
    	String message = RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.O(""));
    	// Status code and message come from the same code lookup, so every PAUSE gets the same
    	// reply.
    	response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.O(""), message));
    	return response;
	}
	
	
}
