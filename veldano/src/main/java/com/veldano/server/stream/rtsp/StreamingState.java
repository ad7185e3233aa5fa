package com.veldano.server.stream.rtsp;

/**
 * A streaming session/state context.
 */
public class StreamingState {
    public boolean hasStreamingAudio;
    public boolean hasStreamingVideo;
    public int delta;
}
