/*
 * Lets ISDPConsumer instances be added to or removed from an implementing object.
 */
package com.veldano.server.stream.sdp;

public interface ISDPProvider {
    void addConsumer(ISDPConsumer sdp);
    void removeConsumer(ISDPConsumer sdp);
}
