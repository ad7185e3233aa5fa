/*
 * Takes one line in its constructor and stores no state from it.
 */
package com.veldano.server.stream.sdp;

public class MediaExtension {

    public MediaExtension(String line) {

    }
}
