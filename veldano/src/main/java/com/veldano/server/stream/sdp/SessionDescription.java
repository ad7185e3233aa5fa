/*
 * Holds a parsed session description and writes it back out as text. Media announcements, formats,
 * format parameters and extensions are added one at a time through the overloaded addElement
 * methods. parseTracks then joins each announcement with the format and parameters that share its
 * payload type into an SDPTrack. toString writes media sections only from those tracks, so
 * parseTracks must run before output can include any media. The video and audio flags are set as
 * announcements are added and are read by hasVideo and hasAudio.
 */
package com.veldano.server.stream.sdp;

import com.veldano.server.stream.VeldaNoIO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SessionDescription {
	public static String AUDIO = SessionDescriptionStrings.decrypt("JwBB2DZs6Y960S2d2CDjQw");
	public static String VIDEO = SessionDescriptionStrings.decrypt("j+xB4bBTB/lF1Oc35108kA");

	/**
	 * Next value handed out by getDynamicPayloadId; it starts at 96 and each successful call
	 * advances it by one.
	 */
	private int nextPayloadId = 96;
	/**
	 * Successive calls return 96, 97 and so on up to 127, which is thirty-two values; the
	 * thirty-third call finds 128 and throws an Error instead of returning.
	 */
	public int getDynamicPayloadId() {
		if(nextPayloadId == 128) {
			throw new Error(SessionDescriptionStrings.decrypt("hS6F6G6Ea4arNcRl+as2MK8YV90QfeKV53eNPvu7j0iovbjq2x0sdaozThU7NMyJa6gSvS8kQ5TqVfykjGI3J+QkHIoxr0naOim23uBT0RLtXtf0/yVHI2c0pu+os9pM"));
		}
		return nextPayloadId++;
	}

	public String version = SessionDescriptionStrings.decrypt("2yVCID8ZMPpuMQFoNBmVqQ");
	public String sessionName = SessionDescriptionStrings.decrypt("2yVCID8ZMPpuMQFoNBmVqQ");
	public String connectionData = SessionDescriptionStrings.decrypt("2yVCID8ZMPpuMQFoNBmVqQ");
	public String maxBandwidth = SessionDescriptionStrings.decrypt("2yVCID8ZMPpuMQFoNBmVqQ");

	//string,string attributes
	public Map<String, String> attributes = new HashMap<String, String>();
	private List<MediaAnnouncement> mediaAnnouncements = new ArrayList<MediaAnnouncement>();
	private List<MediaFormat> formats = new ArrayList<MediaFormat>();
	private List<MediaParameters> formatParameters = new ArrayList<MediaParameters>();

	private List<MediaExtension> extensions = new ArrayList<MediaExtension>();

	/**
	 * Stays empty until parseTracks runs, and parseTracks appends without clearing, so a second
	 * call duplicates every track.
	 */
	public List<SDPTrack> tracks = new ArrayList<SDPTrack>();

	/**
	 * Both flags are set only in addElement(MediaAnnouncement); nukeVideo clears videoPresent, and
	 * nothing shown clears audioPresent.
	 */
	private boolean videoPresent;
	private boolean audioPresent;
	private Map<Object, Object> metadata;

	/**
	 * Builds one track for each announcement, in list order: it collects control values from the
	 * announcement's attributes, picks a format and then picks parameters. The format is the first
	 * one whose payloadType equals the announcement's; failing that, it is a new MediaFormat built
	 * from the first format whose encoding matches the compared string ignoring case. If neither
	 * search matches, track.format stays null.
	 */
	public void parseTracks() {
		for (MediaAnnouncement announcement : mediaAnnouncements) {
			SDPTrack track = new SDPTrack();
			track.setSession(this);
			track.announcement = announcement;

			// Each attribute of the announcement is checked for a control
			Iterator<Map.Entry<String, String>> attribs = announcement.attributes.entrySet().iterator();
			while (attribs.hasNext()) {
				Map.Entry<String, String> attrib = attribs.next();
				// Because the attributes are a map, at most one value per key reaches
				// track.controls from this loop.
				if (attrib.getKey().equals(SessionDescriptionStrings.decrypt("OyigvEu9EyTCIKKC6qxfxg"))) {
					track.controls.add(attrib.getValue());
				}
			}

			boolean formatFound = false;
			boolean needsEncodingReplaced = false;
			//go through formats
			MediaFormat format = null;
			for (MediaFormat f : formats) {
				if (f.payloadType.equals(announcement.payloadType)) {
					track.format = f;
					formatFound = true;
					break;
				}
			}

			if (!formatFound) {
				// No format for this payload type, use a copy of the first format with a matching encoding
				needsEncodingReplaced = true;
				for (MediaFormat f : formats) {
					if (f.encoding.equalsIgnoreCase(SessionDescriptionStrings.decrypt("l3XQzgO4fADmTzQmfw+R6A"))) {
						// Only this newly built object has its encoding overwritten below; the
						// entry that stays in formats is not reassigned here.
						format = new MediaFormat(f.asCopy());
						track.format = format;
						formatFound = true;
						break;
					}
				}
			}

			// Match parameters by payload type
			for (MediaParameters p : formatParameters) {
				if (p.payloadType.equals(announcement.payloadType)) {
					track.parameters = p;
					// format is non-null only on the fallback path, so a format matched directly
					// by payload type never has its encoding replaced.
					if(needsEncodingReplaced && format != null && track.parameters.parameters.containsKey(SessionDescriptionStrings.decrypt("cIuMO8n/iSrgHAK5XPTzJA"))) {
						track.format.encoding = track.parameters.parameters.get(SessionDescriptionStrings.decrypt("cIuMO8n/iSrgHAK5XPTzJA"));
					}
				}
			}

			// After this step every track has parameters; toString prints them only when their map
			// is non-empty.
			if (track.parameters == null) {
				// No parameters for this track, create empty ones.
				track.parameters = new MediaParameters();
				track.parameters.payloadType = announcement.payloadType;
			}

			tracks.add(track);
		}

	}

	/**
	 * Removes only the first announcement whose content equals VIDEO and then clears the flag,
	 * even if another video announcement remains. Tracks already built by parseTracks are not
	 * touched, so the video drops out of toString output only if this runs before parseTracks.
	 */
	public void nukeVideo() {
		//Remove the video from the SDP
		MediaAnnouncement video = null;
		for (MediaAnnouncement m : mediaAnnouncements) {
			if (m.content.equals(VIDEO)) {
				video = m;
				break;
			}
		}

		if (video != null) {
			mediaAnnouncements.remove(video);
			videoPresent = false;
		}
	}

	/**
	 * The flags follow only announcements passed here; a list installed through
	 * setMediaAnnouncements leaves them unchanged.
	 */
	public void addElement(MediaAnnouncement mAnn) {
		if(mAnn.content.equals(VIDEO)) {
			videoPresent = true;
		}
		if(mAnn.content.equals(AUDIO)) {
			audioPresent = true;
		}
		mediaAnnouncements.add(mAnn);
	}

	public boolean hasVideo() {
		return videoPresent;
	}

	public boolean hasAudio() {
		return audioPresent;
	}

	public void addElement(MediaParameters params) {
		formatParameters.add(params);
	}

	public void addElement(MediaFormat format) {
		formats.add(format);
	}

	@Override
	public String toString() {
		// Session-level lines are written first, in a fixed order, each even when its field still
		// holds the initial value. Session attributes follow, then metadata, then one block per
		// track.
		String sdpString = "";

		sdpString = sdpString.concat(SessionDescriptionStrings.decrypt("PX1nV1ftPom4jNQsvpsV8A")+version+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
		sdpString = sdpString.concat(SessionDescriptionStrings.decrypt("fgHdSHvLECcleY73mANtbA")+sessionName+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
		sdpString = sdpString.concat(SessionDescriptionStrings.decrypt("jMKpcWrk+VhsMca7YQUoCQ")+connectionData+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
		sdpString = sdpString.concat(SessionDescriptionStrings.decrypt("GUXtnPshx4+J+AZtkyo5Q")+maxBandwidth+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));

		VeldaNoIO.debug(SessionDescriptionStrings.decrypt("zCDF4F5DJ6SXxD1aNA7/ywIUEuCh+fnHYu6nBkIP2+w=")+attributes.toString());
		for (Map.Entry<String, String> s : attributes.entrySet()) {
			sdpString = sdpString.concat(SessionDescriptionStrings.decrypt("L7un5R1I4M22aeh6CRn7jw")+s.getKey().toString()+SessionDescriptionStrings.decrypt("RfdUNEmBwpsw92L+aYb3lA")+s.getValue().toString()+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
		}

		// Every metadata entry is joined with the same separators and the result is terminated
		// once, so the whole map becomes a single line.
		if (metadata != null) {
			String m = SessionDescriptionStrings.decrypt("");
			for (Map.Entry<Object, Object> s : metadata.entrySet()) {
				m = m.concat(s.getKey().toString()+SessionDescriptionStrings.decrypt("BsgOe03pna9fKwrdHlongQ")+s.getValue().toString()+SessionDescriptionStrings.decrypt("bmZa0e+UlxjEbIMkEj52TA"));
			}
			m = m + SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ");
			sdpString = sdpString.concat(m);
		}

		// Tracks without an announcement are skipped entirely; for the others, the announcement's
		// own attributes come after the format and parameters lines.
		for (SDPTrack track : tracks) {
			if (track.announcement != null) {
				sdpString = sdpString.concat(track.announcement.toString()+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
				if (track.format != null) {
					sdpString = sdpString.concat(track.format.toString()+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
				}
				if (track.parameters != null && track.parameters.parameters.size() > 0) {
					sdpString = sdpString.concat(track.parameters.toString()+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
				}
				for (Map.Entry<String, String> attr : track.announcement.attributes.entrySet()) {
					String key = attr.getKey();
					String value = attr.getValue();
					sdpString = sdpString.concat(SessionDescriptionStrings.decrypt("6dbm+IPizKDUKHEEO6V18g")+key+SessionDescriptionStrings.decrypt("zDHLwxy8La22WaVC9Hk+GA")+value+SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
				}
				if (track.controls != null) {
					for (String c : track.controls) {
						// Control lines use a different suffix from every other line written here.
						sdpString = sdpString.concat(SessionDescriptionStrings.decrypt("t1Jprd7Umc1HY")+c+SessionDescriptionStrings.decrypt(""));
					}
				}
			}
		}
		return sdpString;
	}

	public List<MediaAnnouncement> getMediaAnnouncements() {
		return mediaAnnouncements;
	}

	public void setMediaAnnouncements(List<MediaAnnouncement> mediaAnnouncements) {
		this.mediaAnnouncements = mediaAnnouncements;
	}

	/**
	 * Attaches the extension to the most recently added announcement; an extension added before
	 * any announcement is kept only in extensions.
	 */
	public void addElement(MediaExtension mediaExtension) {
		extensions.add(mediaExtension);
		if(mediaAnnouncements.size()>0){
			mediaAnnouncements.get(mediaAnnouncements.size()-1).addExtension(mediaExtension);
		}
	}

	public void setMetadata(Map<Object, Object> metadata) {
		this.metadata = metadata;
	}

	public Map<Object, Object> getMetadata() {
		return metadata;
	}

	private String audioBandwidth = SessionDescriptionStrings.decrypt("e0gRa4cfjfVJBRpu4t6jyQ");
	private String videoBandwidth = SessionDescriptionStrings.decrypt("e0gRa4cfjfVJBRpu4t6jyQ");

	public void setVideoBandwidth(String videoBandwidth) {
		this.videoBandwidth = videoBandwidth;
	}
	public String getVideoBandwidth() {
		return videoBandwidth;
	}

	public void setAudioBandwidth(String audioBandwidth) {
		this.audioBandwidth = audioBandwidth;
	}
	public String getAudioBandwidth() {
		return audioBandwidth;
	}

	/**
	 * Returns the first track whose announcement content equals AUDIO, or null if there is none,
	 * so it finds nothing before parseTracks has run. A track with a null announcement would throw
	 * a NullPointerException here.
	 */
	public SDPTrack getAudioTrack(){
		for (SDPTrack track : tracks) {
			if(track.announcement.content.equals(AUDIO)){
				return track;
			}
		}
		return null;
	}

	public SDPTrack getVideoTrack(){
		for (SDPTrack track : tracks) {
			if(track.announcement.content.equals(VIDEO)){
				return track;
			}
		}
		return null;
	}

}
