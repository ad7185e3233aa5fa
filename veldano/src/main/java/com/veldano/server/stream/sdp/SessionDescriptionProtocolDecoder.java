/*
 * Turns session description text into a SessionDescription, one line at a time. The String
 * constructor splits the input and passes each piece to readLine. readLine dispatches on the
 * character before the first separator, either setting session fields directly or handing the
 * value to private parsers that add objects to the shared SessionDescription. The latest media
 * line sets currentPayloadType and currentMediaType, which later attribute and bandwidth lines
 * rely on. decode has to be called last, because it runs parseTracks to build the tracks.
 */
package com.veldano.server.stream.sdp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionDescriptionProtocolDecoder {
	private static Logger logger = LoggerFactory.getLogger(SessionDescriptionProtocolDecoder.class);

	private static final String metadataAttributeKey = SessionDescriptionStrings.decrypt("Yrx9mfp+VFVWM7HUitwcZw");
	private static final String rtpmapKey = SessionDescriptionStrings.decrypt("v7LWWw1wRmbZ4/cA7aH4ig");
	private static final String fmtpKey = SessionDescriptionStrings.decrypt("ko6O73fbWtE00ngpyOYaAA");
	private static final String extensionKey = SessionDescriptionStrings.decrypt("VM8VIsVvSwTc258zGQ/6rA");
	private static final String bandwidthKey = SessionDescriptionStrings.decrypt("85NkHa8VDHKLTngB1ydKsA");

	private static final String videoMediaType = SessionDescriptionStrings.decrypt("j+xB4bBTB/lF1Oc35108kA");
	private static final String audioMediaType = SessionDescriptionStrings.decrypt("JwBB2DZs6Y960S2d2CDjQw");

	private static final String generalAttributeKey = SessionDescriptionStrings.decrypt("OyigvEu9EyTCIKKC6qxfxg");


	private SessionDescription sessionDescription;
	private String currentPayloadType;
	private String currentMediaType;

	public SessionDescriptionProtocolDecoder() {
		sessionDescription = new SessionDescription();
	}

	public SessionDescriptionProtocolDecoder(String sdp) {
		sessionDescription = new SessionDescription();
		String[] newLines = sdp.split(SessionDescriptionStrings.decrypt("UaFeqJNEWFm0wt2vG0UwCQ"));
		for (String line : newLines) {
			logger.trace(SessionDescriptionStrings.decrypt("zSYcSj6xpTV5K3gT90llMA"), line);
			readLine(line);
		}
	}

	/**
	 * Splits the line at the first separator and ignores lines that contain none. If the separator
	 * is the first character, prefix[0] is empty and charAt(0) throws a
	 * StringIndexOutOfBoundsException.
	 */
	public void readLine(String input) {
		String prefix[] = new String[2];
		int index = input.indexOf(SessionDescriptionStrings.decrypt("ePfKYdj/ENkiRvDbDvH4kw"));
		if (index < 0 ) return;

		prefix[0] = input.substring(0, index);
		prefix[1] = input.substring(index + 1);
		prefix[1] = prefix[1].replace(SessionDescriptionStrings.decrypt("XIHt+ehoU7yBtqdThVkxJA"), "");
		prefix[1] = prefix[1].replace(SessionDescriptionStrings.decrypt("XCqKKwybXGf0UkohUzl0Rw"), "");

		String sdpLine = input;
		sdpLine = sdpLine.replace(SessionDescriptionStrings.decrypt("XIHt+ehoU7yBtqdThVkxJA"), "");
		sdpLine = sdpLine.replace(SessionDescriptionStrings.decrypt("XCqKKwybXGf0UkohUzl0Rw"), "");

		// Only these five leading characters are handled; lines of any other type are dropped
		// without notice.
		switch (prefix[0].charAt(0)) {
			case 'v' :
				sessionDescription.version = prefix[1];
				break;

			case 's' :
				sessionDescription.sessionName = prefix[1];
				break;

			case 'b' :
				parseBandwidth(prefix[1]);
				break;

			case 'a':
				parseAttribute(prefix[1]);
				break;

			case 'm':
				parseMedia(prefix[1]);
				break;
		}

	}

	/**
	 * Splitting with a limit of 2 keeps any later separators inside the value. Without a separator
	 * the array has length 1, so any branch that matches its key and reads index 1 without a
	 * length check throws an ArrayIndexOutOfBoundsException.
	 */
	private void parseAttribute(String attributePair) {
		String[] attributeParts = attributePair.split(SessionDescriptionStrings.decrypt("ePfKYdj/ENkiRvDbDvH4kw"), 2);

		// Copies the value onto every announcement whose payload type matches the most recent
		// media line.
		if (metadataAttributeKey.equals(attributeParts[0]) && attributeParts.length > 1) {
			for (MediaAnnouncement announcement : sessionDescription.getMediaAnnouncements()) {
				if (announcement.payloadType.equals(currentPayloadType)) {
					announcement.attributes.put(SessionDescriptionStrings.decrypt("vfV7hzZ1hndgyMzg77T1gg"), attributeParts[1].trim());
				}
			}
		}

		// Each such line replaces the whole metadata map. Pieces that split into fewer than two
		// parts are dropped, and parts beyond the second are ignored.
		if (metadataAttributeKey.equals(attributeParts[0]) && attributeParts.length > 1) {
			Map<Object, Object> metaData = new LinkedHashMap<Object, Object>();
			String[] values = attributeParts[1].split(SessionDescriptionStrings.decrypt("bikekBq9nyCBPPrG07R7Pg"));
			for (String keyValue : values) {
				String[] keyAndValue = keyValue.split(SessionDescriptionStrings.decrypt("QHupP5WY1hmC4hslvYlDlA"));
				if (keyAndValue.length > 1)
					metaData.put(keyAndValue[0].trim(), keyAndValue[1].trim() );
			}
			sessionDescription.setMetadata(metaData);
		}

		if (SessionDescriptionStrings.decrypt("m6ENkb19f+gfh3vorWaDLg").equals(attributeParts[0])) {
			sessionDescription.attributes.put(SessionDescriptionStrings.decrypt("m6ENkb19f+gfh3vorWaDLg"), attributeParts[1].trim());
		}

		if (SessionDescriptionStrings.decrypt("oBPh/Cz/RWs3JsnJ5E4BHw").equals(attributeParts[0])) {
			sessionDescription.attributes.put(SessionDescriptionStrings.decrypt("EFCNSyl4FGIoRARU5/24eQ"), attributeParts[1].trim());
		}

		if (SessionDescriptionStrings.decrypt("vzqxaYNEg/pys8GNO+PI3w").equals(attributeParts[0])) {
			sessionDescription.attributes.put(SessionDescriptionStrings.decrypt("jT8DKiSkCPPqpWDSCSCGXQ"), attributeParts[1].trim());
		}

		// The same key that stored a session attribute above also creates a format from the value.
		if (SessionDescriptionStrings.decrypt("vzqxaYNEg/pys8GNO+PI3w").equals(attributeParts[0])) {
			parseFormat(attributeParts[1]);
		}

		if (SessionDescriptionStrings.decrypt("XnqzGP9imHC+6uMpzWN5YA").equals(attributeParts[0])) {
			parseParameters(attributeParts[1]);
		}

		if (extensionKey.equals(attributeParts[0])) {
			parseExtension(attributeParts[1]);
		}

	}

	private void parseExtension(String ext) {
		MediaExtension me = new MediaExtension(ext);
		sessionDescription.addElement(me);
	}

	private void parseFormat(String line) {
		MediaFormat mf = new MediaFormat(line);
		sessionDescription.addElement(mf);

	}

	private void parseParameters(String line) {
		MediaParameters params = new MediaParameters(line);
		sessionDescription.addElement(params);
	}

	/**
	 * Sets the current media context, so the attribute and bandwidth lines that follow apply to
	 * this media.
	 */
	private void parseMedia(String line) {
		MediaAnnouncement mAnn = new MediaAnnouncement(line);
		sessionDescription.addElement(mAnn);

		currentMediaType = mAnn.content;
		currentPayloadType = mAnn.payloadType;
	}

	/**
	 * tokens[1] is read without a length check, so a value without the separator throws. A
	 * matching first token sets the session maximum, and the value is also stored as video or
	 * audio bandwidth according to the current media type.
	 */
	private void parseBandwidth(String input) {
		String[] tokens = input.split(SessionDescriptionStrings.decrypt("ePfKYdj/ENkiRvDbDvH4kw"));

		if (tokens[0].equals(SessionDescriptionStrings.decrypt("8D6I+zRGW3h1g5YzxpH/3w"))) {
			sessionDescription.maxBandwidth = tokens[1];
		}

		if (currentMediaType != null) {
			if (videoMediaType.equals(currentMediaType)) sessionDescription.setVideoBandwidth(tokens[1]);
			else if (audioMediaType.equals(currentMediaType)) sessionDescription.setAudioBandwidth(tokens[1]);
		}

	}


	/**
	 * Each call runs parseTracks again, so repeated calls append duplicate tracks.
	 */
	public SessionDescription decode() {
		sessionDescription.parseTracks();
		return sessionDescription;
	}

	public static void main(String[] args) {

	}
}
