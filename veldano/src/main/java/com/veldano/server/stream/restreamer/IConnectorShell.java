package com.veldano.server.stream.restreamer;

/**
 * Marks a server-side connection that publishes without a client behind it; connection checks skip it.
 */
public interface IConnectorShell {

}
