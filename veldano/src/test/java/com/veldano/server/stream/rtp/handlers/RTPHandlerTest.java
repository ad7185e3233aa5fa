/*
 * Drives RTPHandler.sendPacket with a 3000-byte AAC audio message on a one-track SDP, over a dummy
 * MINA session whose handler records each message it reports as sent. Sending finishes after the
 * call returns, so the test polls until three messages arrive, or about 2 s pass, then closes the
 * session and checks the count.
 */
package com.veldano.server.stream.rtp.handlers;

import static org.junit.Assert.assertEquals;

import com.veldano.server.session.ClientSessionAttributes;
import com.veldano.server.stream.rtp.handlers.codec.AAC;
import com.veldano.server.stream.sdp.MediaAnnouncement;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.message.Packet;

public class RTPHandlerTest {

	@Test
	public void audioFrameOfSeveralRtpPacketsSendsEachOfThem() throws Exception {
		// Thread-safe, because the send reports and the test thread's polling touch the list at
		// the same time.
		final List<Object> sent = new CopyOnWriteArrayList<Object>();
		DummySession session = new DummySession();
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				sent.add(message);
			}
		});
		// the audio track's content type is a hidden string ("" in this build)
		SDPTrack audio = new SDPTrack();
		audio.announcement = new MediaAnnouncement();
		// The content string is the one the handler compares; the test relies on this empty value.
		audio.announcement.content = "";
		audio.codec = new AAC();
		SessionDescription sdp = new SessionDescription();
		sdp.tracks.add(audio);
		RTPHandler handler = new RTPHandler();
		handler.setSession(session);

		// an AAC frame in three RTP payloads
		byte[] frame = new byte[3000];
		// FLV audio tag header: 0xAF for AAC, then 1 for a raw frame rather than a configuration.
		frame[0] = (byte) 0xAF;
		frame[1] = 1;
		// Attributes built with no connection; the SDP holds the audio track and its codec.
		handler.sendPacket(new ClientSessionAttributes(null), sdp, new Packet(new Header(), new AudioData(IoBuffer.wrap(frame))));
		// Waits in steps of 20 ms, at most 100 times (2 s), until three sends are seen.
		for (int i = 0; i < 100 && sent.size() < 3; i++) {
			Thread.sleep(20);
		}
		// Closing the session before the assertion stops the handler's sending for this session.
		handler.sessionClosed(session);

		// The 3000-byte frame gives three RTP packets, as AACTest also expects.
		assertEquals(3, sent.size());
	}

}
