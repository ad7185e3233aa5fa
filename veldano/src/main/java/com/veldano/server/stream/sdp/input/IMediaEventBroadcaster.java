package com.veldano.server.stream.sdp.input;

/**
 * Source of media presentation events (the super-interface of IAVPCodec). Nothing in the tree implements or uses
 * it, so it declares no members.
 */
public interface IMediaEventBroadcaster {

}
