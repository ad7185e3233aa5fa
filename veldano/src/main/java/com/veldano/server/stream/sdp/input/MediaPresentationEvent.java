package com.veldano.server.stream.sdp.input;

/**
 * An event of a media presentation, handed to an IPresentationOutput. Nothing in the tree creates or reads one,
 * so it carries no members.
 */
public class MediaPresentationEvent {

}
