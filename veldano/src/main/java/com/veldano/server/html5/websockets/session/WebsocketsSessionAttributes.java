/*
 * Holds the per-connection state of a websockets client as one object stored under a single MINA
 * session attribute. getSessionAttributes makes it on first use; version stays 0 and type Null
 * until the handshake and context path set them, and the registry info serves the second screen
 * attribute store.
 */
package com.veldano.server.html5.websockets.session;

import com.veldano.server.html5.websockets.net.WebsocketsMinaConnection;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.session.ISecondScreenSessionAttributeStore;

import java.net.SocketAddress;

import org.apache.mina.core.session.IoSession;

/**
 * State of a websockets session, kept on the MINA session.
 */
public class WebsocketsSessionAttributes implements ISecondScreenSessionAttributeStore {

	// key under which the session holds its attributes
	private static final String ATTRIBUTE_NAME = WebsocketsSessionAttributes.class.getName();

	/**
	 * Connection attribute that marks a connection of a websockets client.
	 */
	public static final String ATTRIBUTE_ORIGIN_WEBSOCKETS = WebsocketsMinaConnection.class.getName();

	private SocketAddress remoteWebsocketAddress;

	private WebsocketsMinaConnection connection;

	// 0 until the handshake is done
	private volatile int version;

	private volatile String websocketsContextPath;

	/**
	 * Starts as the Null enum constant rather than a null reference.
	 */
	private volatile WebSocketSessionType type = WebSocketSessionType.Null;

	private volatile BMRegistryInfo registryInfo;

	/**
	 * Returns the attributes of the session, creating them on first use.
	 */
	public static WebsocketsSessionAttributes getSessionAttributes(IoSession session) {
		WebsocketsSessionAttributes attrs = (WebsocketsSessionAttributes) session.getAttribute(ATTRIBUTE_NAME);
		if (attrs == null) {
			attrs = new WebsocketsSessionAttributes();
			// Another thread may have stored an object since the read above; setAttributeIfAbsent
			// then returns that one, and it is used so both callers share one set of attributes.
			WebsocketsSessionAttributes prior = (WebsocketsSessionAttributes) session.setAttributeIfAbsent(ATTRIBUTE_NAME, attrs);
			if (prior != null) {
				attrs = prior;
			}
		}
		return attrs;
	}

	public SocketAddress getRemoteWebsocketAddress() {
		return remoteWebsocketAddress;
	}

	public void setRemoteWebsocketAddress(SocketAddress remoteWebsocketAddress) {
		this.remoteWebsocketAddress = remoteWebsocketAddress;
	}

	public WebsocketsMinaConnection getConnection() {
		return connection;
	}

	public void setConnection(WebsocketsMinaConnection connection) {
		this.connection = connection;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getWebsocketsContextPath() {
		return websocketsContextPath;
	}

	public void setWebsocketsContextPath(String websocketsContextPath) {
		this.websocketsContextPath = websocketsContextPath;
	}

	public WebSocketSessionType getType() {
		return type;
	}

	public void setType(WebSocketSessionType type) {
		this.type = type;
	}

	/**
	 * Read through the store interface but set through setRegistryInfo.
	 */
	@Override
	public BMRegistryInfo getBMRegistryInfo() {
		return registryInfo;
	}

	public void setRegistryInfo(BMRegistryInfo registryInfo) {
		this.registryInfo = registryInfo;
	}

}
