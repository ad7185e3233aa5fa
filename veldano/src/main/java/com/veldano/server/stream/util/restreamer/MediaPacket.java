package com.veldano.server.stream.util.restreamer;

/*
Holds a single media frame.
*/
public class MediaPacket {
       public Object frame;
}
