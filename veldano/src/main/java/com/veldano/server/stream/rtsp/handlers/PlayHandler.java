/*
 * Answers an RTSP PLAY request and prepares the RTCP sender reports that go with it. handle checks
 * playback permission, records the target stream in the session attributes, and decides whether
 * the stream is live by looking for a client broadcast stream in the connection's scope. It builds
 * the reply's status, Range, Session and RTP-Info headers and creates one audio and one video
 * sender report, which it keeps in fields and in the session attributes. A live request attaches
 * the connection to a side stream of the broadcast. A request that is not live gets a PlayThread
 * instead. writeInitialRTCPPackets and startPlay both depend on state that handle has already set.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtcp.RTCPHeader;
import com.veldano.server.stream.rtcp.RTCPPacket;
import com.veldano.server.stream.rtcp.RTCPSenderInfo;
import com.veldano.server.stream.rtcp.handlers.RTCPHandler;
import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMethodHandler;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;
import com.veldano.server.stream.rtsp.RTSPVersion;
import com.veldano.server.stream.rtsp.header.RTSPRequestHeader;
import com.veldano.server.stream.rtsp.header.RTSPResponseHeader;
import com.veldano.server.stream.rtsp.header.TCPTransportHeader;
import com.veldano.server.stream.rtsp.request.RTSPRequestURI;
import com.veldano.server.stream.rtsp.response.RTSPStatusCodes;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;
import com.veldano.server.stream.sdp.SDPTrack;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IServiceCall;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IPlaylistSubscriberStream;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.api.stream.support.SimplePlayItem;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.PlaylistSubscriberStream;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;

/**
 * One instance keeps per-request state in live, playThread and the two sender reports, so that
 * state reflects the last handle call made on this instance.
 */
public class PlayHandler extends RTSPMethodHandler {
	
	/**
	 * Logger
	 */
	private static Logger log = Red5LoggerFactory.getLogger(PlayHandler.class);
	
	/**
	 * Stream buffer time
	 */
	private static int bufferTime = 1000;
	
	/**
	 * Playback thread
	 */
	private Thread playThread;

	/** Whether or not this is a live source. */
	private boolean live;
	
	// Sender report packets
	private RTCPPacket videoSenderReport;
	/**
	 * Both stay null until handle runs with an SDP present. writeInitialRTCPPackets sends whatever
	 * these hold.
	 */
	private RTCPPacket audioSenderReport;		

	/**
	 * Start play of specific stream.
	 * @param connection 
	 * 				current connection 
	 * @param request
	 * 				stream request 
	 * @param response
	 * 				stream response
	 * @param maxPending
	 * 				maximum pending messages count
	 */
	final void startPlay(RTSPMinaConnection connection, RTSPMessage request, RTSPMessage response, int maxPending) {
		// Get target stream name.				
		RTSPRequestURI requestUri = request.getRequestLine().getRequestURI();
		
		// Get target stream name.				
		String targetStream = requestUri.getPath();
		if (targetStream.endsWith(TCPTransportHandlerStrings.decrypt(""))) {
			targetStream = targetStream.substring(0, targetStream.length() - 1);								
		}		
		
		// Get current session attributes.
		ClientSessionAttributes sessionAttributes = ClientSessionAttributes.get(connection);
		IScope currentScope = connection.getScope();
		
		VeldaNoIO.debug(TCPTransportHandlerStrings.decrypt("") + connection.getScope().getContextPath());
		
		// Reads sessionAttributes.getTargetStream below, so handle must already have set the
		// target stream. The subscriber stream comes from the scope's application context, is
		// stored in the session, and is configured before start, then given a play item and
		// played.
		PlaylistSubscriberStream subscriberStream = (PlaylistSubscriberStream) connection.getScope().getContext().getBean(TCPTransportHandlerStrings.decrypt(""));
		sessionAttributes.setPlaylistSubscriberStream(subscriberStream);
		subscriberStream.setScope(currentScope);
		
		subscriberStream.setBroadcastStreamPublishName(sessionAttributes.getTargetStream());				
		subscriberStream.setConnection(connection);
		// Client buffer of 50. The live wrapper in handle uses 20.
		subscriberStream.setClientBufferDuration(50);				
		subscriberStream.start();

		// The item uses the request URI's stream name, start 0 and length -1000.
		SimplePlayItem item = SimplePlayItem.build(
				requestUri.getStreamName(), 0, -1000);
		((IPlaylistSubscriberStream) subscriberStream).addItem(item);
		
		// When handler is MULTITHREADED
		if (connection.getScope().getHandler() instanceof MultiThreadedApplicationAdapter ) {
			// Records the adapter only when the scope handler is multithreaded; otherwise the
			// session's adapter is left unchanged.
			MultiThreadedApplicationAdapter appAdapter = (MultiThreadedApplicationAdapter) connection.getScope().getHandler();
			sessionAttributes.setAppAdapter(appAdapter);
		}
		
		// An IOException from play is printed and swallowed, so startPlay returns normally even
		// when playback failed.
		try {
			subscriberStream.play();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		
	}	

	/**
	 * Call specific service.
	 * @param connection
	 * 				current connection
	 * @param call
	 * 				service call 
	 * @param arguments
	 * 				function arguments
	 * @return
	 * 				Check calling of service call.
	 */
	private boolean invokeService(RTMPConnection connection, IServiceCall call, Object arguments) {
		return connection.getScope().getContext().getServiceInvoker().invoke(call, arguments);
	}
	
	/**
	 * Handle various request headers.
	 * @see RTSPMethodHandler#handleRequestHeaders(RTSPMessage, RTSPMessage)
	 */
	@Override
	protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
		if (request.getHeaders().containsKey(RTSPRequestHeader.ACCEPT_LANGUAGE)) {
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.AUTHORIZATION)) {
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.FROM)) {
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.PROXY_REQUIRE)) {
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.REFERER)) {
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.REQUIRE)) {
		}
		if (request.getHeaders().containsKey(RTSPRequestHeader.USER_AGENT)) {
		}
	}	
	
	/**
	 * Flow: general and request headers, then the pending-count and drop-video overrides, then the
	 * SDP check. With an SDP it runs the security check, the live detection, the headers, both
	 * sender reports and the start of playback. Without one it sends fixed header values.
	 */
	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {		
		// Pipe
		RTSPMessage response = new RTSPMessage(null);		
		// Handle common RTSP headers.
		handleGeneralHeaders(request, response);		
		// Handle request specific RTSP headers.
		handleRequestHeaders(request, response);
		// Result			
		int l_maxPending = bufferTime;
		// A request header may override the maximum pending message count
		if ( request.getHeaders().containsKey(SetupHandler$AnnounceHandler.decrypt("")) ) {
			// Integer.valueOf throws NumberFormatException on a non-numeric header value, and
			// nothing here catches it. A value of "500" replaces the default 1000.
			l_maxPending = Integer.valueOf(request.getHeaders().get(SetupHandler$AnnounceHandler.decrypt("")).toString());
		}
		if ( request.getHeaders().containsKey(SetupHandler$AnnounceHandler.decrypt("")) ) {
			RTSPMinaConnection mConn = (RTSPMinaConnection)connection;
			if ( mConn != null ) {
				// Applies only when that header is present. The value is parsed the same way as
				// above.
				mConn.setDropVideoDuration(Integer.valueOf(request.getHeaders().get(SetupHandler$AnnounceHandler.decrypt("")).toString()));
			}
		}
		
				
		ClientSessionAttributes sessionAttributes = ClientSessionAttributes.get(connection);
		/* Establish RTP connection from here. */
		if (sessionAttributes.getSDP() != null) {
					
			// The request URI comes from a connection attribute, not from this request's own
			// request line.
			RTSPRequestURI requestUri = (RTSPRequestURI) connection.getAttribute(SetupHandler$AnnounceHandler.decrypt(""));
			IScope scopeParent = connection.getScope();
			VeldaNoIO.debug(SetupHandler$AnnounceHandler.decrypt("") + scopeParent);
						
			// May be null when nothing is published under that name. The live check below handles
			// that case.
			IBroadcastScope broadcastScope = scopeParent.getBroadcastScope(requestUri.getStreamName());

			// Check playback conditions
			IStreamSecurityService securityService = (IStreamSecurityService) ScopeUtils.getScopeService(connection.getScope(), IStreamSecurityService.class);
			if (securityService != null) {
				Set<IStreamPlaybackSecurity> handlers = securityService
						.getStreamPlaybackSecurity();
				for (IStreamPlaybackSecurity security : handlers) {
					// Every registered playback-security handler is asked in turn. The first one
					// that refuses returns an error response at once, before the target stream,
					// live flag or sender reports are touched.
					if (!security.isPlaybackAllowed(connection.getScope(),
							requestUri.getStreamName(), 0, -1, true)) {
						VeldaNoIO.debug(SetupHandler$AnnounceHandler.decrypt(""));
						response.setStatusLine(new RTSPStatusLine(RTSPVersion.version,
								SetupHandler$AnnounceHandler.decrypt(""), (String) RTSPStatusCodes.getStatusCodes().get(SetupHandler$AnnounceHandler.decrypt(""))));						
						return response;
					} else {
						VeldaNoIO.debug(SetupHandler$AnnounceHandler.decrypt(""));
					}
				}
			}		
						
			// Set the target stream
			sessionAttributes.setTargetStream(requestUri.getStreamName());

			// Start of the play range in milliseconds.
			int rangeFrom = 0;
			
			// Not live until a broadcast stream is found.
			live = false;
			
			// Taking current time as our clock.
			long ntpClock = System.currentTimeMillis(); 
						
			// Live means a broadcast scope exists and has a client broadcast stream. Otherwise
			// live stays false and rangeFrom stays 0.
			if (broadcastScope != null && broadcastScope.getClientBroadcastStream() != null) {
																		
				// The wrapper is created and announced only for a multithreaded adapter. live
				// becomes true either way.
				if (connection.getScope().getHandler() instanceof MultiThreadedApplicationAdapter) {
					MultiThreadedApplicationAdapter appAdapter = (MultiThreadedApplicationAdapter) connection.getScope().getHandler();// MultiThreadedApplicationAdapter
					sessionAttributes.setAppAdapter(appAdapter);
					MobileLiveWrapper mwrapper = new MobileLiveWrapper(connection, 
															   (ClientBroadcastStream)broadcastScope.getClientBroadcastStream());
					mwrapper.setBroadcastStreamPublishName(requestUri.getStreamName());
					mwrapper.setClientBufferDuration(20);
					sessionAttributes.setLivePlayEngineWrapper(mwrapper);
					
					try {
						// Exceptions from the adapter are printed and the PLAY continues.
						appAdapter.streamSubscriberStart(mwrapper);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Mark media player as live
				live = true;
				sessionAttributes.setLiveSubscriberScope(broadcastScope);
								
				if (broadcastScope.getClientBroadcastStream().getStatistics() != null) {
					// For a live stream the Range start is the broadcast's current timestamp in
					// milliseconds, when statistics exist.
					rangeFrom = broadcastScope.getClientBroadcastStream().getStatistics().getCurrentTimestamp();
				}
								
			}
			
			// Success status, built from the status-code table.
			response.setStatusLine(new RTSPStatusLine(
					RTSPVersion.version,
					SetupHandler$AnnounceHandler.decrypt(""),					
					(String) RTSPStatusCodes.getStatusCodes().get(
							SetupHandler$AnnounceHandler.decrypt(""))));
			
			// rangeFrom is converted to seconds by float division, e.g. 12500 becomes 12.5 and 0
			// becomes 0.0. The result sits between two fixed strings.
			response.addHeader(RTSPResponseHeader.RANGE.toString(), SetupHandler$AnnounceHandler.decrypt("")
					+ rangeFrom / 1000.0f
					+ SetupHandler$AnnounceHandler.decrypt(""));							
			
			// Adding dummy session id.
			IoSession session = ((RTSPMinaConnection) connection).getIOSession();			
			// The IoSession's hash code stands in as the session id. It is only as stable as that
			// session object.
			response.addHeader(RTSPResponseHeader.SESSION.toString(), String.valueOf(session.hashCode()));
			
			// Add initial RTP INFO
			String rtpInfo = SetupHandler$AnnounceHandler.decrypt("") + requestUri.getHost()
					+ SetupHandler$AnnounceHandler.decrypt("") + requestUri.getPort()
					+ SetupHandler$AnnounceHandler.decrypt("") + requestUri.getPath()
					+ SetupHandler$AnnounceHandler.decrypt("") + requestUri.getStreamName();
			
			// RTP-Info joins the URI's host, port, path and stream name with fixed separators.
			response.addHeader(RTSPResponseHeader.RTP_INFO.toString(), rtpInfo);
			
			// Using a helper class to set our RTCP packets.
			long ssrc = (long) (Math.random() * Long.MAX_VALUE);
			
			// The SSRC above is Math.random() scaled by Long.MAX_VALUE, so it is non-negative.
			// Audio and video each draw their own.
			this.audioSenderReport = new RTCPPacket();
			
			this.audioSenderReport.setReferenceDelta(ntpClock);
			
			RTCPHeader rtcpHeader = this.audioSenderReport.getHeader();
			
			// Version 2, no padding, a report count of 0 and packet type 200 make this an RTCP
			// sender report with no reception report blocks.
			rtcpHeader.setVersion((byte) 2);
			rtcpHeader.setPaddingFlag(false);
			rtcpHeader.setRc((byte) 0x00);
			rtcpHeader.setPacketType((byte) 200);			
			rtcpHeader.setSsrc(ssrc);
			
			RTCPSenderInfo senderInfo = rtcpHeader.getSenderInfo();
			senderInfo.setNtpTimeStamp(ntpClock);			
			// The first track whose announcement content matches sets the audio clock rate and
			// sample rate. If none matches, neither is set here.
			Iterator<SDPTrack> it = ClientSessionAttributes.get(connection).getSDP().tracks.iterator(); 
			while (it.hasNext()) {
				SDPTrack track = it.next();
				if (track.announcement.content.equals(SetupHandler$AnnounceHandler.decrypt(""))) {
					this.audioSenderReport.setReferenceClock(Long.valueOf(track.format.clockRate));
					senderInfo.setRTPSampleRate(Integer.valueOf(track.format.clockRate));					
					break;					
				}				
			}			
			
			// Packet and octet counts start at zero.
			senderInfo.setSendersOctetCount(0);
			senderInfo.setSendersPacketCount(0);
			
			senderInfo.setRTPOffset(ntpClock);
			// Runs after the NTP timestamp, sample rate and offset are set, since the RTP
			// timestamp is computed from them. With no matching audio track it runs without a
			// sample rate set here.
			senderInfo.calculateRTP();
						
			// Storing in our local memory.
			sessionAttributes.setAudioSsrc(ssrc);
			
			// Using a helper class to set our RTCP packets.			
			sessionAttributes.setAudioSenderReportPacket(this.audioSenderReport);
			
			
			ssrc = (long) (Math.random() * Long.MAX_VALUE);
			
			this.videoSenderReport = new RTCPPacket();
			
			this.videoSenderReport.setReferenceDelta(ntpClock);			
			// Video uses a fixed 90000 Hz RTP clock instead of a rate read from the SDP.
			this.videoSenderReport.setReferenceClock(90000L);
			
			rtcpHeader = this.videoSenderReport.getHeader();
			rtcpHeader.setVersion((byte) 2);
			rtcpHeader.setPaddingFlag(false);
			rtcpHeader.setRc((byte) 0x00);
			rtcpHeader.setPacketType((byte) 200);	
			rtcpHeader.setSsrc(ssrc);
			
			senderInfo = rtcpHeader.getSenderInfo();
			senderInfo.setNtpTimeStamp(ntpClock);
			
			senderInfo.setRTPSampleRate(90000);
			senderInfo.setRTPOffset(ntpClock);

			senderInfo.calculateRTP();
				
			// Packet and octet counts start at zero.
			senderInfo.setSendersOctetCount(0);
			senderInfo.setSendersPacketCount(0);
						
			// Storing in our local memory.
			sessionAttributes.setVideoSsrc(ssrc);
			
			// Using a helper class to set our RTCP packets.			
			sessionAttributes.setVideoSenderReportPAcket(this.videoSenderReport);									
			
			// The pending limit is either bufferTime or the header override. playbackStart is told
			// whether the stream is live.
			RTSPMinaConnection mConn = (RTSPMinaConnection)connection;
			if ( mConn != null ) {
				mConn.setMaxPendingMessages(l_maxPending);
				mConn.playbackStart(live);
			}
			
			/* Write thread implementation. */
			if (!live) {
				// Gets this handler, the connection, both messages and the pending limit. The
				// thread is only stored here.
				playThread =  new PlayThread(this, connection, request, response, l_maxPending);
			} else {				
				// The cast assumes the live broadcast stream is a ProStream. Any other type throws
				// ClassCastException.
				ProStream stream = (ProStream)broadcastScope.getClientBroadcastStream();

				// The context path is trimmed and given a fixed suffix and prefix when they are
				// missing. It is then formatted with the published name to form the side-stream
				// key.
				String streamPath = stream.getScope().getContextPath().trim();
				if (!streamPath.endsWith(SetupHandler$AnnounceHandler.decrypt("")))
					streamPath = streamPath.concat(SetupHandler$AnnounceHandler.decrypt(""));
				if (!streamPath.startsWith(SetupHandler$AnnounceHandler.decrypt("")))
					streamPath = SetupHandler$AnnounceHandler.decrypt("").concat(streamPath);

				// build the side stream name
				String dvbPse = String.format(SetupHandler$AnnounceHandler.decrypt(""), 
						streamPath, 
						broadcastScope.getClientBroadcastStream().getPublishedName().trim());
				
				ISideStream dvbSs = stream.getSideStream(dvbPse);
				
				// With no side stream under that key, the connection gets no live data and only an
				// error is logged. The PLAY response is still returned as a success.
				if ( dvbSs != null ) {
					dvbSs.onAddSubscriber((RTSPMinaConnection)connection);
				} else {
					log.error(SetupHandler$AnnounceHandler.decrypt(""), dvbPse);
				}				
				
			}
								
		}  else {
			// Without an SDP the reply uses a fixed status and fixed Range, Session and RTP-Info
			// values, and no RTCP state is built. live keeps its previous value.
			response.setStatusLine(new RTSPStatusLine(
					RTSPVersion.version,
					SetupHandler$AnnounceHandler.decrypt(""),
					(String) RTSPStatusCodes.getStatusCodes().get(
							SetupHandler$AnnounceHandler.decrypt(""))));
			// Adding dummy values.
			response.addHeader(RTSPResponseHeader.RANGE.toString(),
					SetupHandler$AnnounceHandler.decrypt(""));
			response.addHeader(RTSPResponseHeader.SESSION.toString(),
					SetupHandler$AnnounceHandler.decrypt(""));
			response.addHeader(RTSPResponseHeader.RTP_INFO.toString(),
					SetupHandler$AnnounceHandler.decrypt(""));
							
		}						
		
		// handle always returns a response object, including the security-refusal case above.
		return response;
	}
	
	/**
	 * Write initial RTCP packets.
	 * @param connection
	 */
	public void writeInitialRTCPPackets(RTSPMinaConnection connection) {
		// If the IoSession carries either connector attribute, the reports go over datagram
		// connectors. Otherwise they are interleaved on this TCP connection.
		if (connection.getIOSession().containsAttribute(SetupHandler$AnnounceHandler.decrypt("")) || 
			connection.getIOSession().containsAttribute(SetupHandler$AnnounceHandler.decrypt(""))) {					
			// Each connector is optional. Its handler must be an RTCPHandler, or the cast fails.
			NioDatagramConnector audioConnector = (NioDatagramConnector) connection.getIOSession().getAttribute(SetupHandler$AnnounceHandler.decrypt(""));
			if (audioConnector != null) {
				((RTCPHandler) audioConnector.getHandler()).write(this.audioSenderReport);
			}
			NioDatagramConnector videoConnector = (NioDatagramConnector) connection.getIOSession().getAttribute(SetupHandler$AnnounceHandler.decrypt(""));
			if (videoConnector != null) {
				((RTCPHandler) videoConnector.getHandler()).write(this.videoSenderReport);
			}
		} else {
			// Sender reports go out on each track's control channel.
			if (ClientSessionAttributes.get(connection).getSDP().hasAudio()) {
				// Only the first matching track is used. Its control channel id frames the audio
				// report.
				Iterator<SDPTrack> it = ClientSessionAttributes.get(connection).getSDP().tracks.iterator(); 
				while (it.hasNext()) {
					SDPTrack track = it.next();
					if (track.announcement.content.equals(SetupHandler$AnnounceHandler.decrypt(""))) {						
						// writeRaw sends the framed report directly on this connection.
						connection.writeRaw(new TCPTransportHeader(track.controlChannelId, this.audioSenderReport).toByteBuffer());
						break;							
					}				
				}
				
			}
			
			// Same lookup as for audio, matched on a different content string and carrying the
			// video report.
			if (ClientSessionAttributes.get(connection).getSDP().hasVideo()) {
				Iterator<SDPTrack> it = ClientSessionAttributes.get(connection).getSDP().tracks.iterator(); 
				while (it.hasNext()) {
					SDPTrack track = it.next();
					if (track.announcement.content.equals(SetupHandler$AnnounceHandler.decrypt(""))) {							
						connection.writeRaw(new TCPTransportHeader(track.controlChannelId, this.videoSenderReport).toByteBuffer());
						break;							
					}				
				} 
			}
		}				
	}		

	
	/**
	 * @return the playThread
	 */
	public Thread getPlayThread() {
		return playThread;
	}

	/**
	 * @return the live
	 */
	public boolean isLive() {
		return live;
	}

	/**
	 * @param live the live to set
	 */
	public void setLive(boolean live) {
		// Overrides the value handle derived. The next handle call with an SDP resets it.
		this.live = live;
	}


	/**
	 * @return the bufferTime
	 */
	public static int getBufferTime() {
		return bufferTime;
	}

	
	/**
	 * @param bufferTime the bufferTime to set
	 */
	public static void setBufferTime(int bufferTime) {
		// Affects every PlayHandler from the next handle call on.
		PlayHandler.bufferTime = bufferTime;
	}
	
}
