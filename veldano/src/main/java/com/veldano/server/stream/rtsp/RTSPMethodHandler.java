package com.veldano.server.stream.rtsp;

import com.veldano.server.stream.rtsp.handlers.IRTSPMethodHandler;
import com.veldano.server.stream.rtsp.header.RTSPGeneralHeader;

import org.apache.mina.core.session.IoSession;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * Base of the RTSP method handlers.
 */
public abstract class RTSPMethodHandler implements IRTSPMethodHandler {

	/** {@inheritDoc} */
	@Override
	public abstract RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request);

	/**
	 * Handles a request outside of a connection; handlers that do not serve it return null.
	 * 
	 * @param request request
	 * @param application application adapter
	 * @param session io session
	 * @return response or null
	 */
	public RTSPMessage handle(RTSPMessage request, MultiThreadedApplicationAdapter application, IoSession session) {
		return null;
	}

	/**
	 * Handles the request headers of the method.
	 * 
	 * @param request request
	 * @param response response
	 */
	protected abstract void handleRequestHeaders(RTSPMessage request, RTSPMessage response);

	/**
	 * Handles the general headers: the response carries the sequence number of its request.
	 * 
	 * @param request request
	 * @param response response
	 */
	protected void handleGeneralHeaders(RTSPMessage request, RTSPMessage response) {
		String cseq = RTSPGeneralHeader.CSEQ.toString();
		if (request.getHeaders().containsKey(cseq)) {
			response.addHeader(cseq, request.getHeaders().get(cseq));
		}
	}

}
