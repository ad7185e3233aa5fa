/*
 * Parses one RTSP request line into a method, request URI fields and a version, and keeps the raw
 * text as the toString result. parse splits the line into parts, maps the first to an RTSPMethod,
 * breaks the second into protocol, host, port, path and stream name on an RTSPRequestURI, and
 * stores the third as the version. Each parse call installs a new RTSPRequestURI, so one taken
 * earlier from getRequestURI keeps its old values.
 */
package com.veldano.server.stream.rtsp.request;

import com.veldano.server.stream.rtsp.RTSPMessage;
import com.veldano.server.stream.rtsp.RTSPMessageLine;
import com.veldano.server.stream.rtsp.RTSPMethod;

import org.apache.commons.lang3.StringUtils;

public class RTSPRequestLine implements RTSPMessageLine {
	
	private RTSPMethod method;
	
	private RTSPRequestURI requestURI = new RTSPRequestURI();
	
	private String version;
	
	private String rawLine;

	public RTSPRequestLine(){

	}

	public RTSPMethod getMethod() {
		return method;
	}

	public void setMethod(RTSPMethod method) {
		this.method = method;
	}

	public RTSPRequestURI getRequestURI() {
		return requestURI;
	}

	@Override
	public String toString() {
		return rawLine;
	}
	
	@Override
	public void parse(String line, int last) throws RTSPRequestException {
		rawLine = line;
		final String[] parts = rawLine.split(RTSPRequestStrings.decrypt(""));
		this.requestURI = new RTSPRequestURI();
		RTSPMessage.log.debug(RTSPRequestStrings.decrypt(""), rawLine,
				parts.length);
		// Fewer than three parts is rejected below, and parts beyond the third are ignored.
		if (parts.length >= 3) {
			try {
				// valueOf matches constant names exactly, so an unknown method becomes a checked
				// RTSPRequestException.
				this.method = RTSPMethod.valueOf(parts[0]);
			} catch (IllegalArgumentException e) {
				throw new RTSPRequestException(e.getMessage());
			}
			final String[] subParts = (parts[1]).split(RTSPRequestStrings.decrypt(""));
			// The protocol is the first sub-part with its last character dropped.
			requestURI.setProtocol(subParts[0].substring(0, subParts[0].length()-1));
			if (subParts.length > 2) {
				final String[] subParts2 = (subParts[2]).split(RTSPRequestStrings.decrypt(""));
				requestURI.setHost(subParts2[0]);
				if (subParts2.length > 1) {
					requestURI.setPort(subParts2[1]);
				}
			}
			// The search starts at index 8, so no match is taken in the first eight characters of
			// the URI.
			if ((parts[1]).indexOf(RTSPRequestStrings.decrypt(""), 8) != -1) {
				final String uriPart = ((parts[1]).substring((parts[1]).indexOf(RTSPRequestStrings.decrypt(""), 8)));
				requestURI.setPath(StringUtils.substring(uriPart,1,uriPart.lastIndexOf(RTSPRequestStrings.decrypt(""))));
				int eIdx;
				// The stream name is whatever follows the last match of the first delimiter, or
				// else of the second; if neither matches, it stays null in the new URI.
				if (uriPart.indexOf(RTSPRequestStrings.decrypt("")) > -1) {
					eIdx = uriPart.lastIndexOf(RTSPRequestStrings.decrypt(""));
					requestURI.setStreamName(StringUtils.substring((uriPart), eIdx + 1));
				} else if ((eIdx = uriPart.lastIndexOf(RTSPRequestStrings.decrypt(""))) > -1) {
					requestURI.setStreamName(StringUtils.substring((uriPart), eIdx + 1));
				}
			}

			version = parts[2];

		} else {
			throw new RTSPRequestException(RTSPRequestStrings.decrypt(""));
		}

	}

	public String getVersion() {
		return version;
	}
	
	

}
