/*
 * Plain holder for one dispatch: RTP packets, their count, source time, message type and key flag.
 */
package com.veldano.server.stream.rtsp;

import com.veldano.server.stream.rtp.RTPPacket;

import java.util.ArrayList;

public class SideStreamPacketGroup {
  public long streamTime;
  
  public ArrayList<RTPPacket> packets = new ArrayList<>();
  
  public byte type;
  
  protected boolean key;
  
  public int count;
}
