/*
 * RTMP handler that WebsocketMinaIOHandler gives to each new websocket connection. It overrides
 * the chunk-size, command, ping and shared-object callbacks of BaseRTMPHandler with empty bodies,
 * so this class takes no action on those events.
 */
package com.veldano.server.html5.websockets.net;

import org.red5.server.Server;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.BaseRTMPHandler;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.ChunkSize;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.so.SharedObjectMessage;

public class WebsocketsHandler extends BaseRTMPHandler {

    private Server server;

    @Override
    protected void onChunkSize(RTMPConnection conn, Channel channel, Header source, ChunkSize chunkSize) {

        
    }

    @Override
    protected void onCommand(RTMPConnection conn, Channel channel, Header source, ICommand command) {


    }

    @Override
    protected void onPing(RTMPConnection conn, Channel channel, Header source, Ping ping) {

        
    }

    @Override
    protected void onSharedObject(RTMPConnection conn, Channel channel, Header source, SharedObjectMessage object) {
      
        
    }

    /**
     * Stores the Red5 server reference for this handler.
     */
    public void setServer(Server server) {
        this.server = server;
			}

	
	
}
