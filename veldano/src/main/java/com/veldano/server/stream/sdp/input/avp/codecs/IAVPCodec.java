package com.veldano.server.stream.sdp.input.avp.codecs;

import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.sdp.SDPTrack;
import com.veldano.server.stream.sdp.input.IMediaEventBroadcaster;

/**
 * Definition for an AVP payload codec. Essentially, these codecs translate 
 * an RTP packet's payload into a more usable structure of data. 
 */
public interface IAVPCodec extends IMediaEventBroadcaster {

	/**
	 * Add a packet to the buffer for processing.
	 * 
	 * @param packet packet to process
	 */
	public void addPacket(Packet packet);
	
	/**
	 * The track this codec is responsible for.
	 * 
	 * @return the track
	 */
	public SDPTrack getTrack();
	
	/**
	 * Track codec is responsible for.
	 * 
	 * @param track the track
	 */
	public void setTrack(SDPTrack track);
	
}
