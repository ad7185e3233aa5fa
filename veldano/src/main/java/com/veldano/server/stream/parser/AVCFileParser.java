/*
 * Reads a raw H.264 stream through an AVCTagReader, both to serve its tags and to build a session
 * description for it. open closes any earlier reader, opens a new one over the resource and
 * decodes its header, and getTagReader hands out that reader, so it is null until open has run.
 * createSDP works on a file with its own reader and leaves the field alone. It fills one video
 * track's media, format and parameter lines from the SPS and PPS found in the header.
 */
package com.veldano.server.stream.parser;

import com.veldano.server.stream.sdp.MediaAnnouncement;
import com.veldano.server.stream.sdp.MediaFormat;
import com.veldano.server.stream.sdp.MediaParameters;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.SessionDescription;

import java.io.File;
import java.io.IOException;

import net.iharder.Base64;

import org.red5.io.ITagReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Parser for raw H264 file.
 *
 */
public class AVCFileParser implements IVeldaNoParser {
	public static String FOUR_CC = StringDecoder.decode("");
	
	public static String DYNAMIC_TYPE_96 = StringDecoder.decode("");
	
	protected static Logger log = LoggerFactory.getLogger(AVCFileParser.class);
	
	private static String[] fileExtensions = new String[] {
		StringDecoder.decode(""), StringDecoder.decode("")
	};
	
	private static String[] protocolClasses = new String[] {
		StringDecoder.decode(""), StringDecoder.decode("")
	};
	
	/**
	 * Set only by open and kept until the next open closes it.
	 */
	private AVCTagReader tagReader;

	@Override
	public String[] getFileExtensions() {
		return fileExtensions;
	}

	@Override
	public String[] getProtocolClasses() {
		return protocolClasses;
	}

	@Override
	public ITagReader getTagReader() {
		return tagReader;
	}
	
	@Override
	public boolean open(Resource resource, String type, String params) {
		if(tagReader != null) {
			tagReader.close();
		}
		try {
			// The field is assigned before decodeHeader, so if decoding throws, the field still
			// holds this new reader even though open returns false.
			tagReader = new AVCTagReader(resource);
			tagReader.decodeHeader();
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public SessionDescription createSDP(File file) {
		SessionDescription sessionDescription = null;
    	try {
    		// This local reader shadows the field and is closed straight after the header is
    		// decoded; SPS and PPS are read from it after close.
    		AVCTagReader tagReader = new AVCTagReader(file);
			tagReader.decodeHeader();
			tagReader.close();
			// Without private data, or on an IOException, the method returns null.
			if(tagReader.foundPrivateData()) {
		    	sessionDescription = new SessionDescription();
		    	
		    	//Media section
				SDPTrack videoTrack = new SDPTrack();
				videoTrack.controls.add(StringDecoder.decode(""));
				videoTrack.setSession(sessionDescription);

				sessionDescription.tracks.add(videoTrack);
				
				byte[] spsBytes = tagReader.getSPS();
				byte[] pps = tagReader.getPPS();
				
		    	//m section
		    	videoTrack.announcement = new MediaAnnouncement();
		    	videoTrack.announcement.payloadType = DYNAMIC_TYPE_96;
		    	videoTrack.announcement.content = StringDecoder.decode("");
		    	videoTrack.announcement.port = StringDecoder.decode("");
		    	videoTrack.announcement.transport = StringDecoder.decode("");
		    	sessionDescription.addElement(videoTrack.announcement);

		    	//a=rtpmap
		    	videoTrack.format = new MediaFormat();
		    	videoTrack.format.payloadType = DYNAMIC_TYPE_96;
		    	videoTrack.format.clockRate = StringDecoder.decode("");
		    	videoTrack.format.encoding = FOUR_CC;
		    	sessionDescription.addElement(videoTrack.format);
		    	
		        //a=fmtp meta
		        videoTrack.parameters = new MediaParameters();
		        videoTrack.parameters.payloadType = DYNAMIC_TYPE_96;
		        videoTrack.parameters.parameters.put(StringDecoder.decode(""), StringDecoder.decode(""));
		        
		        // Masking with 0xFF turns the signed byte into 0 to 255; for example, -1 becomes
		        // 255 and gives "ff", while 10 gives "a", which is one character and so gets the
		        // prefix. The SPS needs at least four bytes for indexes 1 to 3.
		        String byte1 = Integer.toString(spsBytes[1] & 0xFF, 0x10);
		        if (byte1.length() == 1) {
		        	byte1 = StringDecoder.decode("") + byte1;
		        }
		        
		        String byte2 = Integer.toString(spsBytes[2] & 0xFF, 0x10);
		        if (byte2.length() == 1) {
		        	byte2 = StringDecoder.decode("") + byte2;
		        }
		        String byte3 = Integer.toString(spsBytes[3] & 0xFF, 0x10);
		        if (byte3.length() == 1) {
		        	byte3 = StringDecoder.decode("") + byte3;
		        }
		        // The three padded hex pairs from SPS bytes 1 to 3 are joined into one value.
		        videoTrack.parameters.parameters.put(StringDecoder.decode(""), byte1 + byte2 + byte3);
		        log.debug(StringDecoder.decode("") + spsBytes.length + StringDecoder.decode("") + pps);
		        
		        // The whole SPS and PPS arrays are Base64-encoded and stored as one value with a
		        // separator between them.
		        String sps = Base64.encodeBytes(spsBytes);
		        String pp = Base64.encodeBytes(pps);
		        
		        videoTrack.parameters.parameters.put(StringDecoder.decode(""), sps + StringDecoder.decode("") + pp);
		        sessionDescription.addElement(videoTrack.parameters);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return sessionDescription;
	}

}
