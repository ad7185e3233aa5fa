package com.veldano.server.stream.rtp;

public class RTPInfo {
	
	public RTPInfo(String header) {
		String[] parts = header.split(RTPStreamPacket.RTPInfo.decodeString(""));
		
		for (String part : parts) {
			if (part.trim().indexOf(RTPStreamPacket.RTPInfo.decodeString("")) == 0) {
				String[] val = part.split(RTPStreamPacket.RTPInfo.decodeString(""), 2);
				url = val[1].trim();
			} else if (part.trim().indexOf(RTPStreamPacket.RTPInfo.decodeString("")) == 0) {
				String[] val = part.split(RTPStreamPacket.RTPInfo.decodeString(""), 2);
				rtptime = val[1].trim();
			}
		}
	}
	
	public double getFPS() {
		int index = url.indexOf(RTPStreamPacket.RTPInfo.decodeString(""));
		
		String q = url.substring(index+1);
		
		String[] qParts = q.split(RTPStreamPacket.RTPInfo.decodeString(""));
		
		for (String part : qParts) {
			if (part.trim().indexOf(RTPStreamPacket.RTPInfo.decodeString("")) == 0) {
				String[] val = part.split(RTPStreamPacket.RTPInfo.decodeString(""));
				return Double.valueOf(val[1].trim());
			}
		}
		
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
