package com.veldano.server.stream.sdp;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class SessionDescriptionTest {

	@Test
	public void aTrackTakesItsControlWhereverItStandsAmongTheAttributes() {
		MediaAnnouncement video = new MediaAnnouncement();
		video.content = SessionDescription.VIDEO;
		video.payloadType = "96";
		// the control key as the SDP string stand-in returns it; "rtpmap" comes first in the attribute map
		video.attributes.put("rtpmap", "96 H264/90000");
		video.attributes.put("OyigvEu9EyTCIKKC6qxfxg", "trackID=1");
		SessionDescription sdp = new SessionDescription();
		sdp.addElement(video);

		sdp.parseTracks();

		assertEquals(Collections.singletonList("trackID=1"), sdp.tracks.get(0).controls);
	}

}
