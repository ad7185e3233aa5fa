/*
 * Parses a header string into two values, url and rtptime. It splits the string into parts,
 * recognises each trimmed part by its leading token, and keeps the text after that part's first
 * separator. getFPS then scans the query portion of url for a rate entry. A field stays null when
 * no part matches it.
 */
package com.veldano.server.stream.rtp;

public class RTPInfo {
	
	public RTPInfo(String header) {
		String[] parts = header.split(RTPStreamPacket.RTPStrings.decodeString(""));
		
		for (String part : parts) {
			if (part.trim().indexOf(RTPStreamPacket.RTPStrings.decodeString("")) == 0) {
				// A limit of 2 keeps any further separators inside the value.
				String[] val = part.split(RTPStreamPacket.RTPStrings.decodeString(""), 2);
				url = val[1].trim();
			} else if (part.trim().indexOf(RTPStreamPacket.RTPStrings.decodeString("")) == 0) {
				String[] val = part.split(RTPStreamPacket.RTPStrings.decodeString(""), 2);
				rtptime = val[1].trim();
			}
		}
	}
	
	public double getFPS() {
		int index = url.indexOf(RTPStreamPacket.RTPStrings.decodeString(""));
		
		// If the marker is absent, indexOf gives -1 and substring(0) scans the whole url.
		String q = url.substring(index+1);
		
		String[] qParts = q.split(RTPStreamPacket.RTPStrings.decodeString(""));
		
		for (String part : qParts) {
			if (part.trim().indexOf(RTPStreamPacket.RTPStrings.decodeString("")) == 0) {
				String[] val = part.split(RTPStreamPacket.RTPStrings.decodeString(""));
				return Double.valueOf(val[1].trim());
			}
		}
		
		// Returned when no query part matches.
		return -1;
	}
	
	private String url;
	
	private String rtptime;
	
	public String getUrl() {
		return url;
	}

	public String getRtptime() {
		return rtptime;
	}

}
