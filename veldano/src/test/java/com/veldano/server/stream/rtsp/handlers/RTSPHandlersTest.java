/*
 * Builds an RTSPMinaConnection over a MINA DummySession, already attached to an application scope
 * named "live", plus a request carrying CSeq 3. Each test then calls one RTSP method handler's
 * handle directly: GET_PARAMETER, OPTIONS, SETUP, TEARDOWN, ANNOUNCE, RECORD or PLAY. It checks
 * the reply and the per-connection state read through ClientSessionAttributes.get(conn). JUnit
 * runs setUp before every test, so each test starts from a new session, connection and request.
 * The handlers share no other state.
 */
package com.veldano.server.stream.rtsp.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;
import com.veldano.server.stream.rtsp.Transport;
import com.veldano.server.stream.rtsp.header.RTSPGeneralHeader;
import com.veldano.server.stream.rtsp.header.RTSPRequestHeader;
import com.veldano.server.stream.rtsp.header.RTSPResponseHeader;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import org.apache.mina.core.session.DummySession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.junit.Before;
import org.junit.Test;
import org.red5.server.Context;
import org.red5.server.Server;
import org.red5.server.api.IServer;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;

/**
 * RTSP method handlers on a connection as sessionCreated leaves it (after the licence gate).
 */
public class RTSPHandlersTest {

	/**
	 * The MINA session under the connection; SETUP's Session header is checked against its
	 * hashCode.
	 */
	private DummySession session;

	private RTSPMinaConnection conn;

	/**
	 * The base request with CSeq "3"; tests add headers, a path, a stream name or a body to it
	 * before calling a handler.
	 */
	private RTSPMessage request;

	@Before
	public void setUp() {
		session = new DummySession();
		// An anonymous subclass whose initializer sets the scope field directly, so the connection
		// counts as connected to an application without first running OPTIONS.
		conn = new RTSPMinaConnection() {
			{
				// connected to an application scope, as after OPTIONS
				scope = new Scope(null, ScopeType.APPLICATION, "live", false);
				// Code that asks the scope's context for a class loader gets the test's own
				// loader, because the context has no application behind it.
				scope.setContext(new Context() {
					@Override
					public ClassLoader getClassLoader() {
						return RTSPHandlersTest.class.getClassLoader();
					}
				});
			}
		};
		// SETUP replies with this session's hashCode as the Session header, so the connection must
		// be bound to it before any handler runs.
		conn.setIoSession(session);
		request = new RTSPMessage(null);
		request.addHeader(RTSPGeneralHeader.CSEQ.toString(), "3");
	}

	@Test
	public void getParameterKeepsAliveWithTheRequestSequence() {
		// The server argument is null because GET_PARAMETER only answers from the request; the
		// reply copies the request's CSeq back.
		RTSPMessage response = new GetParameterHandler().handle(null, conn, request);
		assertEquals("3", response.getHeaders().get(RTSPGeneralHeader.CSEQ.toString()));
		assertNotNull(response.getStatusLine());
	}

	@Test
	public void optionsTakesTheConnectionParametersFromTheRequest() {
		// the parameter header's name and separator are hidden strings ("" in this build):
		// the request's one header is read and split into characters
		request.addHeader(RTSPGeneralHeader.CSEQ.toString(), "ab");
		RTSPMessage response = new OptionHandler(null).handle(null, conn, request);
		assertArrayEquals(new Object[] { "a", "b" }, ClientSessionAttributes.get(conn).getParams());
		assertNotNull(response.getStatusLine());
	}

	/** A SETUP over interleaved TCP for the given stream name, on a description holding the track as trackID=1. */
	private RTSPMessage setupInterleaved(SDPTrack track, String streamName) {
		SessionDescription sdp = new SessionDescription();
		// SETUP matches the request's stream name against the track's control entries, so this
		// track answers to "trackID=1".
		track.controls.add("trackID=1");
		sdp.tracks.add(track);
		ClientSessionAttributes.get(conn).setSDP(sdp);
		request.getRequestLine().getRequestURI().setStreamName(streamName);
		// The interleaved=2-3 parameter asks for RTP and RTCP on channels 2 and 3 of the RTSP TCP
		// connection instead of separate UDP ports.
		request.addHeader(RTSPRequestHeader.TRANSPORT.toString(), "RTP/AVP/TCP;unicast;interleaved=2-3");
		return new SetupHandler().handle(null, conn, request);
	}

	@Test
	public void setupInterleavedBindsTrackAndReturnsSession() {
		SDPTrack track = new SDPTrack();
		// The stream name equals the control added by the helper, so this track is the one set up.
		RTSPMessage response = setupInterleaved(track, "trackID=1");
		ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);

		// Transport.RTSP records that media for this connection goes interleaved over the RTSP
		// connection itself.
		assertEquals(Transport.RTSP, attributes.getTransport());
		assertNotNull(track.interleavedVal);
		assertEquals(session.hashCode(), response.getHeaders().get(RTSPResponseHeader.SESSION.toString()));
		assertNotNull(response.getStatusLine());
	}

	@Test
	public void teardownDisposesConnectorsAndResetsTransport() {
		ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);
		// A fresh datagram connector is registered with the connection, so the test can see
		// whether TEARDOWN disposes it.
		NioDatagramConnector connector = new NioDatagramConnector();
		attributes.addConnector(connector);
		attributes.setTransport(Transport.RTSP);
		attributes.setRecordStreamName("stream1");

		// TEARDOWN disposes the registered connectors and empties their list. It puts the
		// transport back to UNKNOWN and clears the record stream name.
		RTSPMessage response = new TeardownHandler().handle(null, conn, request);

		assertTrue(connector.isDisposed());
		assertTrue(attributes.getConnectors().isEmpty());
		assertEquals(Transport.UNKNOWN, attributes.getTransport());
		assertNull(attributes.getRecordStreamName());
		assertNotNull(response.getStatusLine());
	}

	@Test
	public void announceStoresSdpAndStartsMuxer() {
		// With path "live/" and stream name "stream1", ANNOUNCE stores "stream1" as the name to
		// record under.
		request.getRequestLine().getRequestURI().setPath("live/");
		request.getRequestLine().getRequestURI().setStreamName("stream1");
		// A minimal description with one video media line of payload type 96. ANNOUNCE parses it
		// into the stored SDP and starts a mux agent on the connection.
		request.setMessageBody("v=0\r\nm=video 0 RTP/AVP 96\r\n");
		ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);

		new AnnounceHandler().handle(null, conn, request);

		assertEquals("stream1", attributes.getRecordStreamName());
		assertNotNull(attributes.getSDP());
		assertNotNull(conn.getMuxAgent());
	}

	@Test
	public void announceWithoutBodyKeepsNoSdp() {
		request.getRequestLine().getRequestURI().setStreamName("stream1");
		ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);
		// With no message body there is nothing to parse, so neither an SDP nor a mux agent is
		// set, yet a reply is still built.
		RTSPMessage response = new AnnounceHandler().handle(null, conn, request);
		assertNull(attributes.getSDP());
		assertNull(conn.getMuxAgent());
		assertNotNull(response.getStatusLine());
	}

	@Test
	public void recordNamesTheStreamFromTheRequestUri() {
		request.getRequestLine().getRequestURI().setPath("live/");
		request.getRequestLine().getRequestURI().setStreamName("stream1");
		ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);
		// RECORD follows ANNOUNCE, so a description is put in place first, as ANNOUNCE would leave
		// it.
		attributes.setSDP(new SessionDescription());

		RTSPMessage response = new RecordHandler(1, true).handle(null, conn, request);

		assertEquals("stream1", attributes.getRecordStreamName());
		assertNotNull(response.getStatusLine());
	}

	@Test
	public void playTakesTheVideoDropDurationFromTheRequest() {
		// the header names are hidden strings ("" in this build): the request's one header gives the duration
		request.addHeader(RTSPGeneralHeader.CSEQ.toString(), "250");
		RTSPMessage response = new PlayHandler().handle(null, conn, request);
		assertEquals(250, conn.getDropVideoDuration());
		assertNotNull(response.getStatusLine());
	}

	@Test
	public void setupOfATrackNotInTheDescriptionEndsWithoutASessionReply() {
		// The track answers only to "trackID=1", so a SETUP for "trackID=2" finds no match. The
		// transport stays UNKNOWN and the reply has no status line.
		RTSPMessage response = setupInterleaved(new SDPTrack(), "trackID=2");
		ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);

		assertEquals(Transport.UNKNOWN, attributes.getTransport());
		assertNull(response.getStatusLine());
	}

	@Test
	public void optionsRefusesATopLevelScopeWithoutConnecting() {
		// the host's server and resolver give the global scope (depth 0) for the request's path
		final GlobalScope global = new GlobalScope();
		global.setContext(new Context() {
			@Override
			public IScope resolveScope(IScope root, String path) {
				return root;
			}
		});
		// The server hands back that global scope for any host and context path.
		IServer server = new Server() {
			@Override
			public IGlobalScope lookupGlobal(String hostName, String contextPath) {
				return global;
			}
		};
		// A connection with no scope set, as before its first OPTIONS.
		RTSPMinaConnection unconnected = new RTSPMinaConnection();
		unconnected.setIoSession(new DummySession());
		request.getRequestLine().getRequestURI().setPath("live/");

		// Given a top-level scope, OPTIONS leaves the connection unconnected but still answers
		// with a status line.
		RTSPMessage response = new OptionHandler(server).handle(server, unconnected, request);

		assertFalse(unconnected.isConnected());
		assertNotNull(response.getStatusLine());
	}

}
