package com.veldano.server.stream.rtp;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class RTPHeader
{
	public static final byte VERSION = 2;
	/** Version */
	private byte version = VERSION;
	/** Padding */
	private boolean paddingFlag = false;
	/** Extension */
	private boolean extensionFlag = false;
	/** Contributing Sources - The CSRC list identifies the
	 * contributing sources for the payload contained in this packet.*/
	private byte csrcCount = 0;
	/** Marker - Set by the profile used */
	private boolean markerFlag = false;
	/** Payload type - this field identifies the format of the RTP payload and
determines its interpretation by the application. */
	private byte payloadType;
	/** Sequence number - increments by one for each RTP data packet sent */
	private int sequenceNumber;
	/** Timestamp - reflects the sampling instant of the first octet in the RTP
data packet */
	private long timestamp;
	/** Synchronization source identifier */
	private long ssrc;
	/** Contributing Sources identifier list. Extra 4 bytes worth of data that begins at byte 12. */
	private long[] csrc;

	/** Constructs a new header */
	public RTPHeader()
	{
		super();
	}

	/**
	 * Setter for property version.
	 * @param version New value of property version.
	 */
	public void setVersion(byte version)
	{
		this.version = version;
	}

	/**
	 * Setter for property padding.
	 * @param padding New value of property padding.
	 */
	public void setPaddingFlag(boolean padding)
	{
		this.paddingFlag = padding;
	}

	/**
	 * Setter for property extension.
	 * @param extension New value of property extension.
	 */
	public void setExtensionFlag(boolean extension)
	{
		this.extensionFlag = extension;
	}

	/**
	 * Setter for property csrcCount.
	 * @param csrcCount New value of property csrcCount.
	 */
	public void setCsrcCount(byte csrcCount)
	{
		this.csrcCount = csrcCount;
	}

	/**
	 * Setter for property marker.
	 * @param marker New value of property marker.
	 */
	public void setMarkerFlag(boolean marker)
	{
		this.markerFlag = marker;
	}

	/**
	 * Setter for property payloadType.
	 * @param payloadType New value of property payloadType.
	 */
	public void setPayloadType(byte payloadType)
	{
		this.payloadType = payloadType;
	}

	/**
	 * Setter for property sequenceNumber.
	 * @param sequenceNumber New value of property sequenceNumber.
	 */
	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Setter for property timestamp.
	 * @param timestamp New value of property timestamp.
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * Setter for property ssrc.
	 * @param ssrc New value of property ssrc.
	 */
	public void setSsrc(long ssrc)
	{
		this.ssrc = ssrc;
	}

	/**
	 * Setter for property csrc.
	 * @param csrc New value of property csrc.
	 */
	public void setCsrc(long[] csrc)
	{
		this.csrc = csrc;
	}

	/**
	 * Getter for property version.
	 * @return Value of property version.
	 */
	public byte getVersion()
	{
		return version;
	}

	/**
	 * Getter for property padding.
	 * @return Value of property padding.
	 */
	public boolean hasPaddingFlag()
	{
		return paddingFlag;
	}

	/**
	 * Getter for property extension.
	 * @return Value of property extension.
	 */
	public boolean hasExtensionFlag()
	{
		return extensionFlag;
	}

	/**
	 * Getter for property csrcCount.
	 * @return Value of property csrcCount.
	 */
	public byte getCsrcCount()
	{
		return csrcCount;
	}

	/**
	 * Getter for property marker.
	 * @return Value of property marker.
	 */
	public boolean hasMarkerFlag()
	{
		return markerFlag;
	}

	/**
	 * Getter for property payloadType.
	 * @return Value of property payloadType.
	 */
	public byte getPayloadType()
	{
		return payloadType;
	}

	/**
	 * Getter for property sequenceNumber.
	 * @return Value of property sequenceNumber.
	 */
	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	/**
	 * Getter for property timestamp.
	 * @return Value of property timestamp.
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Getter for property ssrc.
	 * @return Value of property ssrc.
	 */
	public long getSsrc()
	{
		return ssrc;
	}

	/**
	 * Getter for property csrc.
	 * @return Value of property csrc.
	 */
	public long[] getCsrc()
	{
		return csrc;
	}

	/**
	 * Determines the RTP header size
	 */
	public int getSize()
	{
		return (csrc != null) ? 12 + 4 * csrc.length : 12;
	}

	/**
	 * Serialize header to supplied byte buffer
	 */
	public void serialize(IoBuffer buf) throws IOException
	{
		byte first8Bits = 0;
		// version is first 2 bits, so shift it left 6
		first8Bits |= (version & 0xFF) << 6;
		// padding is 3rd bit
		int paddingBit = (paddingFlag) ? 1 : 0;
		first8Bits |= (paddingBit << 5);
		// extension is 4th bit
		int extensionBit = (extensionFlag) ? 1 : 0;
		first8Bits |= (extensionBit << 4);
		// last 4 bits are csrc count
		if (csrc != null)
		{
			first8Bits |= (csrc.length & 0x0F);
		}
		// now deal with byte 2
		byte second8bits = 0;
		// 1st bit is marker
		int markerBit = markerFlag ? 1 : 0;
		second8bits |= (markerBit << 7);
		// last 7 bits are payload type
		second8bits |= payloadType;

		buf.put(first8Bits);
		buf.put(second8bits);
		buf.putShort((short) sequenceNumber); 

		// now store the 32 bit timestamp
		buf.put((byte)((timestamp >> 24) & (long)0xFF)); 
		buf.put((byte)((timestamp >> 16) & (long)0xFF)); 
		buf.put((byte)((timestamp >> 8) & (long)0xFF)); 
		buf.put((byte)((timestamp) & (long)0xFF));

		// next 4 bytes contain the SSRC
		buf.putInt((int) ssrc);

		long[] csrcList = getCsrc();
		if (csrcList != null)
		{
			for (int i = 0; i < csrcList.length; i++)
			{
				buf.putInt((int) csrcList[i]);
			}
		}
	}

	public void serializeInto(byte[] buf, int off, int payloadType, int ssrc, long[] csrcList)
	{
		byte first8Bits = 0;
		// version is first 2 bits, so shift it left 6
		first8Bits |= (version & 0xFF) << 6;
		// padding is 3rd bit, always cleared here
		int paddingBit = 0;
		first8Bits |= (paddingBit << 5);
		// extension is 4th bit, always cleared here
		int extensionBit = 0;
		first8Bits |= (extensionBit << 4);
		// last 4 bits are csrc count
		if (csrcList != null)
		{
			first8Bits |= (csrcList.length & 0x0F);
		}
		// now deal with byte 2
		byte second8bits = 0;
		// 1st bit is marker
		int markerBit = markerFlag ? 1 : 0;
		second8bits |= (markerBit << 7);
		// last 7 bits are payload type
		second8bits |= payloadType & 0x7F;

		buf[off++] = first8Bits;
		buf[off++] = second8bits;
		buf[off++] = (byte)((sequenceNumber >> 8) & 0xFF);
		buf[off++] = (byte)((sequenceNumber) & 0xFF);

		// now store the 32 bit timestamp
		buf[off++] = (byte)((timestamp >> 24) & (long)0xFF); 
		buf[off++] = (byte)((timestamp >> 16) & (long)0xFF); 
		buf[off++] = (byte)((timestamp >> 8) & (long)0xFF); 
		buf[off++] = (byte)((timestamp) & (long)0xFF);

		// next 4 bytes contain the SSRC
		buf[off++] = (byte)((ssrc >> 24) & 0xFF);
		buf[off++] = (byte)((ssrc >> 16) & 0xFF);
		buf[off++] = (byte)((ssrc >> 8) & 0xFF);
		buf[off++] = (byte)((ssrc) & 0xFF);

		if (csrcList != null)
		{
			for (int i = 0; i < csrcList.length; i++)
			{
				long csrc = csrcList[i];
				buf[off++] = (byte)((csrc >> 24) & (long)0xFF); 
				buf[off++] = (byte)((csrc >> 16) & (long)0xFF); 
				buf[off++] = (byte)((csrc >> 8) & (long)0xFF); 
				buf[off++] = (byte)((csrc) & (long)0xFF);
			}
		}
	}
}
