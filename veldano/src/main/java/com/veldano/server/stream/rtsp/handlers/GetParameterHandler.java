/*
 * Answers GET_PARAMETER with a bodiless response that copies the request's CSeq and carries a
 * fixed status line; no parameter named in the request is read.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class GetParameterHandler extends RTSPMethodHandler {

	/**
	 * Left empty, so no request header changes the response.
	 */
	@Override
	protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
	}

	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {
	
		RTSPMessage response = new RTSPMessage(null);

		// General Headers
		handleGeneralHeaders(request, response);
		
		// Request Headers
		handleRequestHeaders(request, response);		
		
		// Response 
		String statusMessage = RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.decrypt(""));
		// The status text is looked up in the status-code table by the same code that is placed in
		// this line.
		response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.decrypt(""), statusMessage));	
		return response;
	}

}
