/*
 * Runs on a separate thread and starts a MetaDataHandler after a short pause, so the caller's
 * message handling is not held up while it starts.
 */
package com.veldano.server.html5.websockets.net;

import com.veldano.server.html5.websockets.session.apps.MetaDataHandler;

class MetaDataStarter implements Runnable {

    final WebsocketMinaIOHandler owner;
    final MetaDataHandler handler;
    
    MetaDataStarter(WebsocketMinaIOHandler owner, MetaDataHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }
    
    public void run() {
        try {
            // If the thread is interrupted during the 100 ms wait, the interrupt is logged and the
            // handler is never started.
            Thread.sleep(100);
            handler.start();   
        } catch (InterruptedException e) {
            WebsocketMinaIOHandler.log.warn(WebsocketsStrings.decryptString(""), e);
        }
    }

}
