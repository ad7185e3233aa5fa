package com.veldano.server.stream.webrtc;

import org.red5.net.websocket.WebSocketConnection;

/**
 * WebRTC Connection: represents state and/or resource for a single session.
 */
public interface IWebRTCConnection {

    /**
     * Returns the signalChannel to relay messages back over web socket signal/command/control channel.
     * 
     * @return the signalChannel
     */
    public abstract WebSocketConnection getSignalChannel();

    /**
     * Returns whether or not the connection has a signalChannel; i.e., opened web socket.
     * 
     * @return true if channel is set, false otherwise
     */
    public abstract boolean hasSignalChannel();

    /**
     * Handle close or timeout by clean up.
     */
    public abstract void close();

    /**
     * Returns whether or not a session is considered to be idle with respect to being removed for timeout.
     * 
     * @return true if idle, false otherwise
     */
    public abstract boolean isIdle();

    /**
     * Returns the ID that represents this session/connection.
     */
    public abstract String getSessionId();

    /**
     * Returns if peer connection is connected.
     */
    public abstract boolean isConnected();

}
