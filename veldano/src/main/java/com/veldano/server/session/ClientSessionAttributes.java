/*
 * Holds the per-client RTSP session state (target and record stream names, SDP, transport, SSRCs,
 * UDP ports, connectors and acceptors, RTCP sender reports, codec map and user agent) and ties one
 * instance to a client under a decoded attribute key. Handlers reach the instance through the
 * static get and set methods. get(IConnection) creates and attaches an instance on first use, so
 * later lookups through the connection or, for RTSP connections, through its MINA IoSession return
 * the same object. unsubscribe tears down live and playlist playback while this session's
 * connection is the Red5 current connection.
 */
package com.veldano.server.session;

import com.veldano.server.stream.rtcp.RTCPPacket;
import com.veldano.server.stream.rtp.handlers.codec.RTPCodec;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;
import com.veldano.server.stream.rtsp.Transport;
import com.veldano.server.stream.rtsp.handlers.MobileLiveWrapper;
import com.veldano.server.stream.sdp.SessionDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.stream.PlaylistSubscriberStream;

public class ClientSessionAttributes {

	/**
	 * The lookups below decode their key inline and do not read this constant.
	 */
	public final static String ATTRIBUTE_NAME = StringDecoder.decode("");

	private String targetStream;
	/**
	 * Both SSRCs are zero until their setters are called.
	 */
	private long audioSsrc, videoSsrc;
	private PlaylistSubscriberStream playlistSubscriberStream;
	private SessionDescription sdp;
	/**
	 * Starts as UNKNOWN, so getTransport has a value before any transport is set.
	 */
	private Transport transport = Transport.UNKNOWN;
	/**
	 * These three lists are created eagerly and their getters return them directly, so callers
	 * share and can change this session's contents.
	 */
	private List<Integer> rtpServerPorts = new ArrayList<Integer>();
	private List<NioDatagramConnector> connectors = new ArrayList<NioDatagramConnector>();
	private List<NioDatagramAcceptor> acceptors = new ArrayList<NioDatagramAcceptor>();
	private RTSPMinaConnection connection;
	private String recordStreamName;
	private IBroadcastScope liveSubscriberScope;
	private RTCPPacket audioSenderReportPacket;
	private RTCPPacket videoSenderReportPacket;
	private Object[] params;
	private String userAgent = StringDecoder.decode("");
	private Map<Integer, RTPCodec> codecMap;
	private MultiThreadedApplicationAdapter appAdapter;
	private MobileLiveWrapper livePlayEngineWrapper;
	private long rtspDescribeTime;

	/**
	 * Returns the stored audio report object itself, or null if none was set.
	 */
	public RTCPPacket getRtcpPacketAudio() {
		return audioSenderReportPacket;
	}

	/**
	 * Builds a new RTCPPacket from the stored video report, unlike the audio getter, which hands
	 * back the stored object.
	 */
	public RTCPPacket getRtcpPacketVideo() {
		return new RTCPPacket(videoSenderReportPacket);
	}

	/**
	 * Only reads the IoSession attribute: it returns null when nothing is attached and never
	 * creates an instance, unlike get(IConnection).
	 */
	public static ClientSessionAttributes
			get(IoSession ioSession) {
		if (ioSession.containsAttribute(StringDecoder.decode(""))) {
			return (ClientSessionAttributes) ioSession.getAttribute(StringDecoder.decode(""));
		}
		return null;
	}

	/**
	 * Replaces any instance already stored under the key on this IoSession.
	 */
	public static void set(ClientSessionAttributes clientSessionAttributes, IoSession session) {
		session.setAttribute(StringDecoder.decode(""), clientSessionAttributes);
	}

	/**
	 * Returns the attached instance when one is present; otherwise it creates one and stores it on
	 * the connection and, for an RTSPMinaConnection, also on its IoSession, so get(IoSession)
	 * later finds the same object.
	 */
	public static ClientSessionAttributes get(IConnection connection) {
		if (connection.hasAttribute(StringDecoder.decode(""))) {
			ClientSessionAttributes clientSessionAttributes = (ClientSessionAttributes) connection.getAttribute(StringDecoder.decode(""));
			if (clientSessionAttributes != null) {
				return clientSessionAttributes;
			} else {
				clientSessionAttributes = new ClientSessionAttributes((RTSPMinaConnection) connection);
				connection.setAttribute(StringDecoder.decode(""), clientSessionAttributes);
				if (connection instanceof RTSPMinaConnection) {
					((RTSPMinaConnection) connection).getIOSession().setAttribute(StringDecoder.decode(""), clientSessionAttributes);
				}
				return clientSessionAttributes;
			}
		} else {
			// A connection that is not an RTSPMinaConnection gets an instance whose connection is
			// null, and unsubscribe then runs its calls with that null connection.
			RTSPMinaConnection rtspConnection = connection instanceof RTSPMinaConnection ? (RTSPMinaConnection) connection : null;
			ClientSessionAttributes clientSessionAttributes = new ClientSessionAttributes(rtspConnection);
			connection.setAttribute(StringDecoder.decode(""), clientSessionAttributes);
			if (connection instanceof RTSPMinaConnection) {
				((RTSPMinaConnection) connection).getIOSession().setAttribute(StringDecoder.decode(""), clientSessionAttributes);
			}
			return clientSessionAttributes;
		}
	}

	public ClientSessionAttributes(RTSPMinaConnection connection) {
		this.connection = connection;
	}

	public List<NioDatagramAcceptor> getAcceptors() {
		return acceptors;
	}

	public SessionDescription getSDP() {
		return sdp;
	}

	public void setSDP(SessionDescription sdp) {
		this.sdp = sdp;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public Transport getTransport() {
		return transport;
	}

	public void addRTPServerPort(Integer rtpServerPort) {
		rtpServerPorts.add(rtpServerPort);
	}

	public List<Integer> getRTPServerPorts() {
		return rtpServerPorts;
	}

	public void addConnector(NioDatagramConnector connector) {
		connectors.add(connector);
	}

	public List<NioDatagramConnector> getConnectors() {
		return connectors;
	}

	public void addAcceptor(NioDatagramAcceptor acceptor) {
		acceptors.add(acceptor);
	}

	public RTSPMinaConnection getConnection() {
		return connection;
	}

	public void setRecordStreamName(String recordStreamName) {
		this.recordStreamName = recordStreamName;
	}

	public String getRecordStreamName() {
		return recordStreamName;
	}

	public void setTargetStream(String targetStream) {
		this.targetStream = targetStream;
	}

	public String getTargetStream() {
		return targetStream;
	}

	public long getAudioSsrc() {
		return audioSsrc;
	}

	public void setAudioSsrc(long audioSsrc) {
		this.audioSsrc = audioSsrc;
	}

	public void setVideoSsrc(long videoSsrc) {
		this.videoSsrc = videoSsrc;
	}

	public long getVideoSsrc() {
		return videoSsrc;
	}

	public PlaylistSubscriberStream getPlaylistSubscriberStream() {
		return playlistSubscriberStream;
	}

	public void setPlaylistSubscriberStream(PlaylistSubscriberStream playlistSubscriberStream) {
		this.playlistSubscriberStream = playlistSubscriberStream;
	}

	public void setLiveSubscriberScope(IBroadcastScope liveSubscriberScope) {
		this.liveSubscriberScope = liveSubscriberScope;
	}

	/**
	 * Saves the caller's thread-local connection and makes this session's connection current, so
	 * the unsubscribe, close and stop calls run against it; the saved one is restored at the end.
	 */
	public void unsubscribe() {
		IConnection conn = Red5.getConnectionLocal();
		Red5.setConnectionLocal(connection);
		if (liveSubscriberScope != null) {
			liveSubscriberScope.unsubscribe(connection);
			liveSubscriberScope = null;
			// The adapter is told the subscriber closed only when a live scope was subscribed and
			// both the adapter and the wrapper are set; any exception is printed and dropped so
			// the playlist stop below still runs.
			if (appAdapter != null && livePlayEngineWrapper != null) {
				try {
					appAdapter.streamSubscriberClose(livePlayEngineWrapper);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (playlistSubscriberStream != null) {
			playlistSubscriberStream.stop();
			// Clearing the scope and stream fields makes a second unsubscribe call skip both
			// teardown steps.
			playlistSubscriberStream = null;
		}
		Red5.setConnectionLocal(conn);
	}

	public void setAudioSenderReportPacket(RTCPPacket udpPacket) {
		audioSenderReportPacket = udpPacket;
	}

	public void setVideoSenderReportPAcket(RTCPPacket tcpPacket) {
		videoSenderReportPacket = tcpPacket;
	}

	/**
	 * Does the same as setParams: both replace the one params array.
	 */
	public void setConParams(Object[] paramObjects) {
		params = paramObjects;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] paramObjects) {
		params = paramObjects;
	}

	public boolean isLAVF() {
		// Lowercases the user agent and tests for either of two decoded substrings; isPro instead
		// needs an exact, case-sensitive match with one decoded string.
		return userAgent.toLowerCase().contains(StringDecoder.decode("")) || userAgent.toLowerCase().contains(StringDecoder.decode(""));
	}

	public boolean isPro() {
		return userAgent.equals(StringDecoder.decode(""));
	}

	public void setUserAgent(String userAgentStr) {
		userAgent = userAgentStr;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public boolean hasAudio() {
		// A session with no SDP yet reports no audio, and hasVideo likewise reports no video.
		if (sdp == null) {
			return false;
		}
		return sdp.hasAudio();
	}

	public boolean hasVideo() {
		if (sdp == null) {
			return false;
		}
		return sdp.hasVideo();
	}

	public void setCodecMap(Map<Integer, RTPCodec> map) {
		this.codecMap = map;
	}

	public Map<Integer, RTPCodec> getCodecMap() {
		return this.codecMap;
	}

	public void setAppAdapter(MultiThreadedApplicationAdapter appAdapter) {
		this.appAdapter = appAdapter;
	}

	public MultiThreadedApplicationAdapter getAppAdapter() {
		return this.appAdapter;
	}

	public void setLivePlayEngineWrapper(MobileLiveWrapper livePlayEngineWrapper) {
		this.livePlayEngineWrapper = livePlayEngineWrapper;
	}

	public MobileLiveWrapper getLivePLayEngineWrapper() {
		return this.livePlayEngineWrapper;
	}

	/**
	 * Stored as given; this class never reads or compares the time itself.
	 */
	public void setRTSPDescribeTime(long rtspDescribeTime) {
		this.rtspDescribeTime = rtspDescribeTime;
	}

	public long getRtspDescibeTime() {
		return this.rtspDescribeTime;
	}

}
