package com.veldano.server.stream.rtp;

import com.veldano.server.stream.rtsp.RTSPMarker;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class RTPPacket implements RTSPMarker {

	private RTPHeader header;
	
	private byte[] payLoad;

	public RTPPacket() {
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.getVersion()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.hasPaddingFlag()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.hasExtensionFlag()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.getCsrcCount()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.hasMarkerFlag()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.getPayloadType()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.getSequenceNumber()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.getTimestamp()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.getSsrc()+RTPStreamPacket.RTPInfo.decodeString(""));
		buf.append(RTPStreamPacket.RTPInfo.decodeString("")+header.getCsrc()+RTPStreamPacket.RTPInfo.decodeString(""));
		
		return buf.toString();
	}
	
	/**
	 * @return Returns the header.
	 */
	public RTPHeader getHeader()
	{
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
		if (header != null && payLoad != null)
		{
			return header.getSize() + payLoad.length;
		}
		return -1;
		
	}
	
	@Override
	public void serialize(IoBuffer buf) throws IOException 
	{
		header.serialize(buf);
		buf.put(payLoad);
	}
	
}
