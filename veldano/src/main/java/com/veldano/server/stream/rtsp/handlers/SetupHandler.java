package com.veldano.server.stream.rtsp.handlers;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtcp.handlers.RTCPHandler;
import com.veldano.server.stream.rtcp.handlers.RTCPProtocolDecoder;
import com.veldano.server.stream.rtcp.handlers.RTCPProtocolEncoder;
import com.veldano.server.stream.rtcp.handlers.RTCPServerHandler;
import com.veldano.server.stream.rtcp.handlers.RTCPServerProtocolDecoder;
import com.veldano.server.stream.rtcp.handlers.RTCPServerProtocolEncoder;
import com.veldano.server.stream.rtp.handlers.RTPHandler;
import com.veldano.server.stream.rtp.handlers.RTPProtocolDecoder;
import com.veldano.server.stream.rtp.handlers.RTPProtocolEncoder;
import com.veldano.server.stream.rtp.handlers.RTPServerHandler;
import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.Transport;
import com.veldano.server.stream.rtsp.header.RTSPGeneralHeader;
import com.veldano.server.stream.rtsp.header.RTSPRequestHeader;
import com.veldano.server.stream.rtsp.header.RTSPResponseHeader;
import com.veldano.server.stream.rtsp.request.RTSPRequestURI;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;
import com.veldano.server.stream.sdp.SDPTrack;

import java.net.InetSocketAddress;
import java.util.Locale;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class SetupHandler extends RTSPMethodHandler {

	/**
	 * Utility method to create the RTP and RTCP data and control channel datagrams and client connection
	 * 
	 * @param streamName stream name used in the session attribute keys
	 * @param client the client session
	 * @param clientPorts data and control ports of the client
	 */
	private void connectDatagramClients(String streamName, IoSession client, String[] clientPorts) {
		ClientSessionAttributes csAttrs = ClientSessionAttributes.get(client);
		//connect the data channel to the client
		NioDatagramConnector dataConnector = new NioDatagramConnector();
		dataConnector.setHandler(new RTPHandler());
		try {
			DefaultIoFilterChainBuilder dataChain = new DefaultIoFilterChainBuilder();
			ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new RTPProtocolEncoder(), new RTPProtocolDecoder());
			dataChain.addFirst(TCPTransportHandlerStrings.decrypt(""), codecFilter);
	        dataConnector.setFilterChainBuilder(dataChain);
	        InetSocketAddress address = new InetSocketAddress(getRemoteHost(client), Integer.valueOf(clientPorts[0]));
	        dataConnector.setDefaultRemoteAddress(address);
	        dataConnector.connect();
	        // store the connector in the session attributes
	        csAttrs.addConnector(dataConnector);
	        client.setAttribute(TCPTransportHandlerStrings.decrypt("") + streamName, dataConnector);			
		} catch (Exception e) {
			client.closeNow();
			e.printStackTrace();
		}
		//connect the control channel to the client
		NioDatagramConnector controlConnector = new NioDatagramConnector();
		controlConnector.setHandler(new RTCPHandler());
		try {
			DefaultIoFilterChainBuilder controlChain = new DefaultIoFilterChainBuilder();
			ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new RTCPProtocolEncoder(), new RTCPProtocolDecoder());
			controlChain.addFirst(TCPTransportHandlerStrings.decrypt(""), codecFilter);
	        controlConnector.setFilterChainBuilder(controlChain);
	        InetSocketAddress address = new InetSocketAddress(getRemoteHost(client), Integer.valueOf(clientPorts[1]));
	        controlConnector.setDefaultRemoteAddress(address);
	        controlConnector.connect();
	        // store the connector in the session attributes
	        csAttrs.addConnector(controlConnector);
	        client.setAttribute(TCPTransportHandlerStrings.decrypt("") + streamName, controlConnector);
		} catch (Exception e) {
			client.closeNow();
			e.printStackTrace();
		}		
	}
	
	/**
	 * Utility method to create the RTP and RTCP data and control channel datagram servers
	 * @param streamName stream name used in the session attribute keys
	 * @param client the client session
	 * @param clientPorts ports to bind the data and control servers on
	 */
	private void bindDatagramServers(String streamName, IoSession client, Integer[] clientPorts) {
		ClientSessionAttributes csAttrs = ClientSessionAttributes.get(client);
		//create the data channel server
		NioDatagramAcceptor dataAcceptor = new NioDatagramAcceptor();
		dataAcceptor.setHandler(new RTPServerHandler());
		try {					
			DefaultIoFilterChainBuilder dataChain = new DefaultIoFilterChainBuilder();
			ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new RTPProtocolEncoder(), new RTPProtocolDecoder());
			dataChain.addFirst(TCPTransportHandlerStrings.decrypt(""), codecFilter);
			dataAcceptor.setFilterChainBuilder(dataChain);
			dataAcceptor.bind(new InetSocketAddress(clientPorts[0]));
			dataAcceptor.setCloseOnDeactivation(true);

			// store the acceptor in the session attributes
			csAttrs.addAcceptor(dataAcceptor);
			client.setAttribute(TCPTransportHandlerStrings.decrypt("") + streamName, dataAcceptor);
		} catch (Exception e) {
			client.closeNow();
			e.printStackTrace();
		}
		//create the control channel server
		NioDatagramAcceptor controlAcceptor = new NioDatagramAcceptor();
		controlAcceptor.setHandler(new RTCPServerHandler());
		try {
			DefaultIoFilterChainBuilder controlChain = new DefaultIoFilterChainBuilder();
			ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new RTCPServerProtocolEncoder(), new RTCPServerProtocolDecoder());
			controlChain.addFirst(TCPTransportHandlerStrings.decrypt(""), codecFilter);
			controlAcceptor.setFilterChainBuilder(controlChain);
			controlAcceptor.bind(new InetSocketAddress(clientPorts[1]));	
			// store the acceptor in the session attributes
			csAttrs.addAcceptor(controlAcceptor);
			client.setAttribute(TCPTransportHandlerStrings.decrypt("") + streamName, controlAcceptor);
		} catch (Exception e) {
			client.closeNow();
			e.printStackTrace();
		}		
	}

	private String getRemoteHost(IoSession session) {
		String host = session.getRemoteAddress().toString().split(SetupHandler$AnnounceHandler.decrypt(""))[0].substring(1);
		return host;
	}
	
	@Override
	protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
		
		if (request.getHeaders().containsKey(RTSPRequestHeader.ACCEPT_LANGUAGE)) {
			// The ACCEPT-LANGUAGE general-header field is similar to [HTTP]
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.AUTHORIZATION)) {
			// The AUTHORIZATION general-header field is similar to [HTTP].
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.FROM)) {
			// The FROM request-header field, if given, SHOULD contain an Internet e-mail address for the human user who
			// controls the requesting user agent.
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.PROXY_REQUIRE)) {
			// The PROXY-REQUIRE general-header field is ignored.
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.REFERER)) {
			// The Referer request-header field allows the
			// client to specify, for the server's benefit, the address (URI) of the resource from which the Request-URI was obtained 
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.REQUIRE)) {
			// Feature tags are ignored.
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.USER_AGENT)) {
			// The User-Agent request-header field contains information
			// about the user agent originating the request.
		}

	}

	@Override
	public RTSPMessage handle(IServer server, RTMPConnection conn, RTSPMessage request) {
		ClientSessionAttributes csAttrs = ClientSessionAttributes.get(conn);
		
		SDPTrack videoTrack = null; 
		IoSession client = ((RTSPMinaConnection) conn).getIOSession();
		
		String transportDetail = "";
		
		// response from setup will contain the same cseq header... add it
		RTSPMessage response = new RTSPMessage(null);
		if (request.getHeaders().containsKey(RTSPGeneralHeader.CSEQ.toString())) {
			response.addHeader(RTSPGeneralHeader.CSEQ.toString(), request.getHeaders().get(RTSPGeneralHeader.CSEQ.toString()));		
		}

		// Handle the known headers
		handleGeneralHeaders(request, response); // handle the general headers
		handleRequestHeaders(request, response); // handle the request headers

		// setup request will contain a transport header
		if (request.getHeaders().containsKey(RTSPRequestHeader.TRANSPORT.toString())) {
			String transport = (String) request.getHeaders().get(RTSPRequestHeader.TRANSPORT.toString());
			int indexTCP = transport.toLowerCase(Locale.US).indexOf(SetupHandler$AnnounceHandler.decrypt(""));

			int indexInterleaved = transport.toLowerCase(Locale.US).indexOf(SetupHandler$AnnounceHandler.decrypt(""));
			int indexTrailer = transport.toLowerCase(Locale.US).indexOf(SetupHandler$AnnounceHandler.decrypt(""));
			
			RTSPRequestURI uri = request.getRequestLine().getRequestURI();			

			// get the correct video track info for the request
			TRACK_SEARCH: for (SDPTrack track : csAttrs.getSDP().tracks) {
				for (String trackName : track.controls) {
					if (trackName.equals(uri.getStreamName())) {
						videoTrack = track;
						break TRACK_SEARCH;
					}
				}
			}
			if (videoTrack == null) {
				conn.close();
				return response;
			}			
			
			csAttrs.setTransport(Transport.UDP); // default UDP				
			if (indexTCP > -1) {
				csAttrs.setTransport(Transport.TCP);
			}	
			if (indexInterleaved > -1) {
				csAttrs.setTransport(Transport.RTSP);
				transportDetail = transport.substring(indexInterleaved);
				int idxOfEnd = transportDetail.indexOf(SetupHandler$AnnounceHandler.decrypt(""));
				if (idxOfEnd > 0) {
					transportDetail = transportDetail.substring(0, idxOfEnd);				
				}
				String[] strings = new String[0];
				if (transportDetail.indexOf(SetupHandler$AnnounceHandler.decrypt("")) > -1) {
					strings = transportDetail.split(SetupHandler$AnnounceHandler.decrypt(""));
				} else if (transportDetail.indexOf(SetupHandler$AnnounceHandler.decrypt("")) > -1) {
					strings = transportDetail.split(SetupHandler$AnnounceHandler.decrypt(""));					
				}
				String[] outPorts = strings.length > 1 ? strings[1].split(SetupHandler$AnnounceHandler.decrypt("")) : new String[0];
				// put the incoming transport details in the clients ioSession attributes
				client.setAttribute(SetupHandler$AnnounceHandler.decrypt("") + uri.getStreamName(), transportDetail);
				if (videoTrack != null && outPorts.length > 1) {
					try {
		                videoTrack.mediaChannelId = Integer.valueOf(outPorts[0].trim());
		                videoTrack.controlChannelId = Integer.valueOf(outPorts[1].trim());
					} catch (NumberFormatException e) {
						conn.close();
					}
				}
			}		
			if (indexTrailer > -1) {
				// incoming data
				String[] transportParts = transport.split(SetupHandler$AnnounceHandler.decrypt(""));
				if (transportParts.length > 2) {
					String[] trailerParts = transportParts[2].split(SetupHandler$AnnounceHandler.decrypt(""));
					if (trailerParts.length > 1) {
						String trailerSettings = trailerParts[1];
						// for now just all into an array without checking
						final String[] udpVals = trailerSettings.split(SetupHandler$AnnounceHandler.decrypt(""));
						client.setAttribute(SetupHandler$AnnounceHandler.decrypt("") + uri.getStreamName(), udpVals);
					}
				}
			}
		}

		// only the interleaved RTSP transport gets a transport and session reply
		if (csAttrs.getTransport() != Transport.RTSP) {
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.decrypt(""),
					RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.decrypt(""))));
			return response;
		}

		// send back the transport details with the session id
		response.addHeader(RTSPResponseHeader.TRANSPORT.toString(), SetupHandler$AnnounceHandler.decrypt("") + transportDetail);
		csAttrs.setTransport(Transport.RTSP);
		if (videoTrack != null) {
			videoTrack.interleavedVal = transportDetail;
		}
		response.addHeader(RTSPResponseHeader.SESSION.toString(), client.hashCode()); // session id
		
		String statusCode = RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.decrypt(""));
		response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, SetupHandler$AnnounceHandler.decrypt(""), statusCode));		
		return response;
	}

}
