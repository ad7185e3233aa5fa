/*
 * Handles MINA session events for websocket clients and ties each session to a connection created
 * by VeldaNoConnManager. sessionCreated builds that connection and stores it in the session's
 * WebsocketsSessionAttributes. messageReceived reads those attributes to answer handshakes, to set
 * the session type (MetaData, SecondScreen or Null) from the context path, to start a metadata
 * push and to pass BMPacket messages to the connection. sessionClosed reads the same attributes to
 * release the connection and, for registered second-screen devices, to remove the device. The
 * sessions set is shared by MINA's I/O threads, hence the synchronized wrapper.
 */
package com.veldano.server.html5.websockets.net;

import com.veldano.server.html5.websockets.Websockets;
import com.veldano.server.html5.websockets.net.handshake.IWebsocketProtocolHandshake;
import com.veldano.server.html5.websockets.net.response.IAppDataResponse;
import com.veldano.server.html5.websockets.session.WebSocketSessionType;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.html5.websockets.session.apps.MetaDataHandler;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.stream.VeldaNoConnManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.core.buffer.AbstractIoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.InboundHandshake;
import org.red5.server.net.rtmp.codec.RTMP;
import org.slf4j.Logger;

/**
 * MINA I/O handler for websocket sessions.
 */

public class WebsocketMinaIOHandler extends IoHandlerAdapter {

	protected static Logger log = Red5LoggerFactory.getLogger(WebsocketMinaIOHandler.class);
	
	static {
		// Adds the connection class to VeldaNoConnManager once, when this class loads, before any
		// session calls createProConnection for it.
		VeldaNoConnManager.add(WebsocketsMinaConnection.class);
	}

	/**
	 * Read in sessionCreated and given to each new connection, so a new value only reaches
	 * sessions created afterwards.
	 */
	private WebsocketsHandler handler;

	/**
	 * Only logged in sessionCreated and replaced through setValidated.
	 */
	private String validated = WebsocketsStrings.decryptString("");
	
	/** Synchronized set for keeping track of client sessions. */
    private final Set<IoSession> sessions = Collections.synchronizedSet(new HashSet<IoSession>());
		
	public void sessionCreated(IoSession session) throws Exception {
		log.debug(WebsocketsStrings.decryptString(""), validated);
		WebsocketsMinaConnection conn = (WebsocketsMinaConnection) VeldaNoConnManager.createProConnection(WebsocketsMinaConnection.class);
		// When no connection can be created, the session is closed at once, before any attributes
		// or set entry are stored, so later events find no connection for it.
		if (conn == null) {
			log.info(WebsocketsStrings.decryptString(""));
			session.closeNow();
			return;
		}
			
		WebsocketsSessionAttributes sessionAttributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		conn.setAttribute(WebsocketsSessionAttributes.ATTRIBUTE_ORIGIN_WEBSOCKETS, true);
		conn.setIOSession(session);
		conn.setHandler(handler);
		conn.setServer(Websockets.getRed5Server());
		log.debug(WebsocketsStrings.decryptString("")+ session.getRemoteAddress() + WebsocketsStrings.decryptString("") + conn.getRemoteAddress());
		sessionAttributes.setRemoteWebsocketAddress(session.getRemoteAddress());
		sessionAttributes.setConnection(conn);
		session.setAttribute(WebsocketsStrings.decryptString(""), conn.getSessionId());
		session.setAttribute(WebsocketsStrings.decryptString(""), new InboundHandshake());
		
		// Cuts the remote address text down: the prefix tested by startsWith is dropped, then only
		// the first piece of the split is kept.
		String remoteAddress = session.getRemoteAddress().toString();
		if (remoteAddress.startsWith(WebsocketsStrings.decryptString("")))
			remoteAddress = remoteAddress.substring(1);
		remoteAddress = remoteAddress.split(WebsocketsStrings.decryptString(""))[0];
		
		// A private address is replaced by a fixed value before it is stored on the connection.
		if (NetworkUtil.isPrivate(remoteAddress)) {
			remoteAddress = WebsocketsStrings.decryptString("");
		}
		conn.setRemoteAddress(remoteAddress);
		// Only sessions that received a connection enter the set.
		sessions.add(session);
	}
	
	public void messageReceived(IoSession session, Object message) throws Exception {
        log.debug(WebsocketsStrings.decryptString(""), message.getClass().getName());

        WebsocketsSessionAttributes sessionAttributes = WebsocketsSessionAttributes.getSessionAttributes(session);
        
        // The instanceof tests below are independent, so a handshake first sets the session type
        // here and the MetaData check further down then reads that type.
        if (message instanceof IWebsocketProtocolHandshake) {
		    IWebsocketProtocolHandshake handshake = (IWebsocketProtocolHandshake) message;
			// The response is written and the attributes updated only when the handshake activates
			// and has a response; otherwise the session type is not changed here.
			if(handshake.activate() && handshake.getResponse() != null) {
			    session.write(handshake.getResponse());
    			sessionAttributes.setVersion(handshake.getVersion());
    			String contextPath = handshake.getContextPath();
    			log.debug(WebsocketsStrings.decryptString(""), contextPath);
    			sessionAttributes.setWebsocketsContextPath(contextPath);
    			// The first test that matches wins; Null is chosen only when the path contains
    			// neither of the next two substrings, and every other path becomes SecondScreen.
    			if (contextPath.contains(WebsocketsStrings.decryptString(""))) {
    				log.debug(WebsocketsStrings.decryptString(""));
    				sessionAttributes.setType(WebSocketSessionType.MetaData);
    			} else if (!contextPath.contains(WebsocketsStrings.decryptString("")) && !contextPath.contains(WebsocketsStrings.decryptString(""))) {
    				log.debug(WebsocketsStrings.decryptString(""));
    				sessionAttributes.setType(WebSocketSessionType.Null);								//Set null
    			} else {
    				sessionAttributes.setType(WebSocketSessionType.SecondScreen);
    				log.debug(WebsocketsStrings.decryptString(""));
    			}
			}
		}
        
        if (message instanceof IAppDataResponse) {
            session.write(((IAppDataResponse)message).getResponse());
        } 
        
        // The push runs on a daemon thread, so it does not keep the JVM alive, and MetaDataStarter
        // waits 100 ms before starting the handler.
        if (message instanceof IWebsocketProtocolHandshake && sessionAttributes.getType().equals(WebSocketSessionType.MetaData)) {	// start the metadata push once, after the handshake
            MetaDataHandler metaHandler = new MetaDataHandler(sessionAttributes);
            Thread handlerThread = new Thread(new MetaDataStarter(this, metaHandler));
            handlerThread.setDaemon(true);
            handlerThread.start();
        }

        
        if (message instanceof BMPacket) {
        	// This is the connection stored on the attributes in sessionCreated.
        	WebsocketsMinaConnection conn = sessionAttributes.getConnection();
        	conn.messageReceived((BMPacket)message);
        }
        
	}
	
	/**
	 * Only prints the stack trace; the session is not closed here.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {						//If there's an exception
        cause.printStackTrace();
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		
	}
		
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {			//Outgoing
        log.debug(WebsocketsStrings.decryptString(""), message.getClass().getName());
		if (message instanceof AbstractIoBuffer) {
			log.debug(WebsocketsStrings.decryptString(""));
			// This is the length of the buffer's backing array, which can be larger than the bytes
			// actually written.
			log.debug(WebsocketsStrings.decryptString(""), ((AbstractIoBuffer) message).array().length);
		} 	
	}
			
	public void inputClosed(IoSession session) {
		log.debug(WebsocketsStrings.decryptString(""), session.toString());
	    // The session is removed here and again in sessionClosed; removing it from a set twice has
	    // no further effect.
	    sessions.remove(session);
	    session.closeNow();	// the client has closed its side; sessionClosed releases the rest
	}
	
	/**
	 * A SecondScreen session is first disconnected from its scope. If it has no registry info or
	 * no device, the method returns, and removeConnection and the device cleanup are skipped.
	 */
	public void sessionClosed(IoSession session) throws Exception {
		log.debug(WebsocketsStrings.decryptString(""));
		sessions.remove(session);
		WebsocketsSessionAttributes sessionAttributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		if (sessionAttributes.getType().equals(WebSocketSessionType.SecondScreen)) {
		    if (sessionAttributes.getConnection() != null && sessionAttributes.getConnection().getScope() != null)	//the connection or its scope may already be gone
		    	sessionAttributes.getConnection().getScope().disconnect(sessionAttributes.getConnection());
			if (sessionAttributes.getBMRegistryInfo() == null || sessionAttributes.getBMRegistryInfo().getDevice() == null) {
				return;
			}
			// The state is set to disconnected before the connection is removed from
			// VeldaNoConnManager.
			sessionAttributes.getConnection().setStateCode(RTMP.STATE_DISCONNECTED);
			VeldaNoConnManager.removeConnection(sessionAttributes.getConnection());
			String deviceId = sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId();
			String remoteAddress = sessionAttributes.getBMRegistryInfo().getRemoteAddress();
			// For a host, its slot is cleared before the device is removed by id and remote
			// address.
			if (sessionAttributes.getBMRegistryInfo().isHost()) {
				log.debug(WebsocketsStrings.decryptString(""));
				SecondScreen.getDataManager().clearSlotId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId(), remoteAddress);
			}
			SecondScreen.getDataManager().removeDeviceById(deviceId, remoteAddress);
			// Clients are told of the disconnect only while the connection still has a scope.
			if (sessionAttributes.getConnection() != null && sessionAttributes.getConnection().getScope() != null)
				SecondScreen.getClientNotificationService().onClientDisconnect(sessionAttributes.getConnection().getScope(), sessionAttributes.getBMRegistryInfo());
		} else if (sessionAttributes.getConnection() != null) {	// a session refused in sessionCreated has no connection
			 VeldaNoConnManager.removeConnection(sessionAttributes.getConnection());
		}
	}

	/**
	 * Has to be called before sessions arrive, because sessionCreated passes the current value to
	 * each new connection.
	 */
	public void setHandler(WebsocketsHandler handler) {
		this.handler = handler;
	}

	public void setValidated(String validate) {
		this.validated = validate;
	}

}
