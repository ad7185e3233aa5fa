package com.veldano.server.stream.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtp.RTPHeader;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.sdp.MediaAnnouncement;
import com.veldano.server.stream.sdp.MediaFormat;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.red5.server.Client;
import org.red5.server.messaging.IProvider;
import org.red5.server.messaging.InMemoryPushPushPipe;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RTSPMinaConnectionTest {

	final List<IoBuffer> written = new ArrayList<IoBuffer>();
	RTSPMinaConnection conn;

	@Before
	public void play() {
		DummySession session = new DummySession();
		session.setRemoteAddress(new InetSocketAddress("127.0.0.1", 40000));
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				written.add((IoBuffer) message);
			}
		});
		// as RTSPMinaIOHandler.sessionCreated builds it after the licence gate, then the DESCRIBE/SETUP state
		conn = new RTSPMinaConnection();
		conn.setHandler(new RTSPHandler());
		conn.setIoSession(session);
		ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);
		SessionDescription sdp = new SessionDescription();
		SDPTrack video = new SDPTrack();
		video.announcement = new MediaAnnouncement();
		video.announcement.content = SessionDescription.VIDEO;
		video.format = new MediaFormat();
		video.format.payloadType = "96";
		video.mediaChannelId = 2;
		sdp.tracks.add(video);
		attributes.setSDP(sdp);
		attributes.setVideoSsrc(0x11223344);
	}

	@After
	public void shutdown() {
		conn.executor.shutdownNow();
	}

	/** A video frame of the given number of packets, as the side stream dispatches it. */
	void videoFrame(long streamTime, boolean key, int count) throws Exception {
		SideStreamPacketGroup group = new SideStreamPacketGroup();
		group.type = 9;
		group.key = key;
		group.streamTime = streamTime;
		for (int i = 0; i < count; i++) {
			RTPPacket packet = new RTPPacket();
			packet.setHeader(new RTPHeader());
			packet.setPayLoad(new byte[] { 1, 2, 3 });
			group.packets.add(packet);
		}
		group.count = count;
		conn.consumeSideStream(group);
	}

	@Test
	public void sideStreamVideoIsWrittenAsInterleavedFramesOnTheTrackChannel() throws Exception {
		// a frame in two packets, then one: each packet has its own RTP sequence number
		videoFrame(500, true, 2);
		videoFrame(540, false, 1);

		assertEquals(3, written.size());
		for (int i = 0; i < 3; i++) {
			IoBuffer frame = written.get(i);
			assertEquals('$', frame.get(0));
			assertEquals(2, frame.get(1));
			assertEquals(15, frame.getUnsignedShort(2));
			assertEquals(96, frame.get(5) & 0x7F);
			assertEquals(i + 1, frame.getUnsignedShort(6));
			assertEquals(0x11223344, frame.getInt(12));
			byte[] payload = new byte[3];
			frame.position(16);
			frame.get(payload);
			assertArrayEquals(new byte[] { 1, 2, 3 }, payload);
		}
		// the written packets move the network play time to the last frame's stream time
		assertEquals(540, conn.networkPlayTime);
	}

	@Test
	public void lateVideoPausesUntilAKeyFrameArrivesInTime() throws Exception {
		conn.setNetworkPlayTime(1000);
		// 3 s behind the 2 s limit: a pause control frame instead of the video
		videoFrame(4000, true, 1);
		assertTrue(conn.videoPaused);
		assertEquals(1, written.size());
		assertEquals(4, written.get(0).get(1));
		// back in time but no key frame: dropped
		videoFrame(1100, false, 1);
		assertEquals(1, written.size());
		// a key frame in time resumes: control frame, then the video
		videoFrame(1100, true, 1);
		assertFalse(conn.videoPaused);
		assertEquals(3, written.size());
		assertEquals(4, written.get(1).get(1));
		assertEquals(2, written.get(2).get(1));
	}

	@Test
	public void red5SharedObjectUpdateTakesTheConnectionsJsonPath() {
		// as Red5's SharedObject.sendUpdates calls each RTMPConnection listener
		RTMPConnection listener = conn;
		try {
			listener.sendSharedObjectMessage("room", 2, false,
					Collections.<ISharedObjectEvent>singleton(new SharedObjectEvent(ISharedObjectEvent.Type.CLIENT_UPDATE_DATA, "color", "red")));
			fail("the update went to Red5's RTMP message and write(Packet)");
		} catch (StringIndexOutOfBoundsException e) {
			// JSONConverter cuts its text at a hidden string ("" in this build), so the JSON is not sent
			assertTrue(Arrays.toString(e.getStackTrace()).contains("JSONConverter.toJson"));
		}
	}

	@Test
	public void removingTheSideStreamEndsOnceItsEndMarkerIsSent() throws Exception {
		RTSPSideStream sideStream = new RTSPSideStream("live/stream1", null, null, "stream1");
		sideStream.onAddSubscriber(conn);
		sideStream.onActivate();
		// the dispatch loop starts after 2 s
		Thread.sleep(2500);
		long start = System.currentTimeMillis();
		sideStream.onRemove();
		// the end marker went out on the control channel, and onRemove did not wait out its 1 s
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertEquals(1, written.size());
		assertEquals(4, written.get(0).get(1));
	}

	@Test
	public void closeAfterTheProviderDisconnectedStillEndsTheConnection() {
		final List<RTMPConnection> closed = new ArrayList<RTMPConnection>();
		conn.setHandler(new RTSPHandler() {
			@Override
			public void connectionClosed(RTMPConnection connection) {
				closed.add(connection);
			}
		});
		conn.setClient(new Client("1", null));
		conn.onPipeConnectionEvent(PipeConnectionEvent.build(new InMemoryPushPushPipe(),
				PipeConnectionEvent.EventType.PROVIDER_DISCONNECT, (IProvider) null, Collections.<String, Object>emptyMap()));
		conn.close();
		assertEquals(Collections.singletonList(conn), closed);
		assertTrue(conn.executor.isShutdown());
	}

}
