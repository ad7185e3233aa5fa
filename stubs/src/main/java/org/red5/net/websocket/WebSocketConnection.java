// Stand-in for the connection class of Red5's websocket plug-in, which no served artifact of this Red5 line holds.
package org.red5.net.websocket;

public class WebSocketConnection {
}
