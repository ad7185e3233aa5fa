/*
 * Pairs an RTPHeader with raw payload bytes and implements RTSPMarker's size and serialization.
 * serialize writes the header's wire form followed by the payload. getSize reports the combined
 * length, and toString reads each header field for logging.
 */
package com.veldano.server.stream.rtp;

import com.veldano.server.stream.rtsp.RTSPMarker;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class RTPPacket implements RTSPMarker {

	private RTPHeader header;
	
	private byte[] payLoad;

	public RTPPacket() {
	}

	/**
	 * Reads the header field directly rather than through getHeader, so a header must already be
	 * set.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.getVersion()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.hasPaddingFlag()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.hasExtensionFlag()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.getCsrcCount()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.hasMarkerFlag()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.getPayloadType()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.getSequenceNumber()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.getTimestamp()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.getSsrc()+RTPStreamPacket.RTPStrings.decodeString(""));
		buf.append(RTPStreamPacket.RTPStrings.decodeString("")+header.getCsrc()+RTPStreamPacket.RTPStrings.decodeString(""));
		
		return buf.toString();
	}
	
	/**
	 * @return Returns the header.
	 */
	public RTPHeader getHeader()
	{
		// Created lazily so that callers can fill in fields through the getter. getSize and
		// serialize then see the same instance.
		if (header == null)
		{
			header = new RTPHeader();
		}
		return header;
	}

	/**
	 * @param header The header to set.
	 */
	public void setHeader(RTPHeader header)
	{
		this.header = header;
	}

	/**
	 * @return Returns the payLoad.
	 */
	public byte[] getPayLoad()
	{
		return payLoad;
	}

	/**
	 * @param payLoad The payLoad to set.
	 */
	public void setPayLoad(byte[] payLoad)
	{
		this.payLoad = payLoad;
	}

	@Override
	public int getSize()
	{
		// Returns -1 when either part is missing. For example, a header with two CSRC entries (12
		// + 8 = 20 bytes) and a 100-byte payload give 120.
		if (header != null && payLoad != null)
		{
			return header.getSize() + payLoad.length;
		}
		return -1;
		
	}
	
	@Override
	public void serialize(IoBuffer buf) throws IOException 
	{
		// Header before payload, matching the order getSize counts. Both must be non-null here.
		header.serialize(buf);
		buf.put(payLoad);
	}
	
}
