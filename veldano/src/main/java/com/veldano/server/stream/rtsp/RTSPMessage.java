/*
 * Holds one RTSP message: a first line (request or status), an insertion-ordered header map, an
 * optional body and the last raw text. parse splits raw text into a head and a body, parses the
 * head's first line according to messageType, and turns the remaining head lines into stripped
 * key/value headers. toString rebuilds the text from line, headers and body and stores it back as
 * rawString; getSize measures that rebuilt text.
 */
package com.veldano.server.stream.rtsp;

import com.veldano.server.stream.rtsp.request.RTSPRequestException;
import com.veldano.server.stream.rtsp.request.RTSPRequestLine;
import com.veldano.server.stream.rtsp.response.RTSPStatusLine;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.Red5;
import org.slf4j.Logger;

/**
 * Encapsulates an RTSP Message with the RTSP Message Line which represents 
 * either the RTSPRequestLine or the RTSPStatusLine, the Headers that relate 
 * to the message, if any, and the message body itself, if any.
 */
public class RTSPMessage implements RTSPMarker {
	
	private final static String logTag = RTSPStrings.decrypt("");
	
	public static Logger log = Red5LoggerFactory.getLogger(RTSPMessage.class, RTSPStrings.decrypt(""));

	/**
	 * LinkedHashMap keeps parse order for toString; a repeated header name replaces the value but
	 * keeps its first position.
	 */
	Map<String, Object> headers = new LinkedHashMap<String, Object>();
	
	private RTSPMessageLine line;

	private String messageBody;

	private String rawString;

	private MessageType messageType;

	public String getRawString() {
		return rawString;
	}
	
	/**
	 * The line starts as a request line for either type until parse or a setter replaces it.
	 */
	public RTSPMessage(MessageType type){
		messageType = type;
		line = new RTSPRequestLine();
	}

	public void setMessageBody(String body) {
		messageBody = body;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}
	
	public void addHeader(String header, Object value){
		headers.put(header, value);
	}

	public void parse(String rawRequestData, int offSet)
			throws RTSPRequestException {

		// Save the raw data
		this.rawString = rawRequestData;

		String[] reqArr = null;
		
		// The first marker found decides the split; with neither, the whole input is the head and
		// any earlier body is left unchanged.
		if(rawRequestData.indexOf(RTSPStrings.decrypt("")) > -1){
			log.debug(RTSPStrings.decrypt(""), rawRequestData);
			reqArr = rawRequestData.split(RTSPStrings.decrypt(""));
		} else if(rawRequestData.indexOf(RTSPStrings.decrypt("")) > -1){
			log.debug(RTSPStrings.decrypt(""), rawRequestData);
			reqArr = rawRequestData.split(RTSPStrings.decrypt(""));
		} else {
			log.debug(RTSPStrings.decrypt(""), rawRequestData);
			reqArr = new String[] { rawRequestData };
		}
		// Only the second piece becomes the body, so later pieces are dropped; String.split also
		// drops trailing empty pieces, so an empty body leaves length 1.
		if (reqArr.length > 1) {
			// Wire in the message body
			setMessageBody(reqArr[1]);
		}
		// Split into Beginning and Headers
		String[] lines = reqArr[0].split(RTSPStrings.decrypt(""));

		if (messageType == MessageType.REQUEST) {
			// Parse the  Line and add it to the message
			line = new RTSPRequestLine();
			// When the first line equals this constant it is not parsed and the fresh request line
			// stays empty.
			if(!lines[0].equals(RTSPStrings.decrypt(""))){
				line.parse(lines[0], 0);
			}
		} else {
			line = new RTSPStatusLine();
			line.parse(lines[0], 0);
		}
		
		// Remove the first Line
		String[] reqLines = (String[]) ArrayUtils.subarray(lines, 0 + 1,
				lines.length);

		// With a single head line the subarray is empty and no headers are added.
		if (reqLines.length > 0) {

			// Parse the headers and add to Request
			String[] headers = reqLines;

			for (int i = 0; i < headers.length; i++) {

				// Get the respective Header line
				String header = headers[i];
				// Limit 2 keeps any later separator inside the value instead of splitting it
				// again.
				String[] hData = header.split(RTSPStrings.decrypt(""), 2);
				// Lines without a separator, such as blank ones, are skipped.
				if (hData.length < 2) {
					continue;
				}
				// hData: Key,Value
				addHeader(StringUtils.strip(hData[0]), StringUtils.strip(hData[1]));
				// This one header is also copied onto the current thread's Red5 connection, only
				// when one is bound.
				if(StringUtils.strip(hData[0]).equals(RTSPStrings.decrypt("")) && Red5.getConnectionLocal() != null){
					Red5.getConnectionLocal().setAttribute(RTSPStrings.decrypt(""), StringUtils.strip(hData[1]));
				}
			}
		}
	}

	/**
	 * rawString is overwritten here, so after any toString or getSize call getRawString returns
	 * the rebuilt text, not the parsed input.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(line);
		buf.append(RTSPSideStreamStrings.decryptString(""));
		
		if (!getHeaders().isEmpty()) {
			for (Iterator<Entry<String, Object>> it = getHeaders().entrySet().iterator(); it.hasNext();) {
				Entry<String, Object> mapEntry = it.next();
				buf.append(mapEntry.getKey());
				buf.append(RTSPSideStreamStrings.decryptString(""));
				buf.append(mapEntry.getValue());
				buf.append(RTSPSideStreamStrings.decryptString(""));
			}
		}
		buf.append(RTSPSideStreamStrings.decryptString(""));
		if (getMessageBody() != null && !getMessageBody().equals("")) {
			buf.append(messageBody);
		}
		rawString = buf.toString();
		return rawString;
	}

	public void setRequestLine(RTSPRequestLine line) {
		this.line = line;
	}

	/**
	 * The cast throws ClassCastException when the line is a status line.
	 */
	public RTSPRequestLine getRequestLine() {
		return (RTSPRequestLine) line;
	}

	public void setStatusLine(RTSPStatusLine line) {
		this.line = line;
	}

	/**
	 * Unlike getRequestLine, this returns null rather than casting a request line.
	 */
	public RTSPStatusLine getStatusLine() {
		if (line instanceof RTSPStatusLine) {
			return (RTSPStatusLine) line;
		} else {
			return null;
		}
	}

	@Override
	public void serialize(IoBuffer buf) throws IOException {
		
	}

	/**
	 * Rebuilds the text on each call and counts bytes in the platform default charset, so
	 * non-ASCII characters may count as several bytes.
	 */
	@Override
	public int getSize() {
		return toString().getBytes().length;
	}

}
