package com.veldano.server.html5.websockets;

import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.html5.websockets.net.WebsocketMinaIOHandler;
import com.veldano.server.html5.websockets.net.WebsocketsCodecFactory;
import com.veldano.server.html5.websockets.net.WebsocketsHandler;

import org.red5.server.Server;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The websockets plug-in: serves browsers over WebSocket on its own port, for second screen devices and
 * for the metadata push of streams.
 */
public class Websockets extends VeldaNoPlugin {

	static volatile Websockets instance;

	private WebsocketMinaIOHandler ioHandler;

	// port of the acceptor; 0 binds an ephemeral port
	private int port;

	public Websockets() {
		instance = this;
	}

	/**
	 * Returns the Red5 server of the plug-in, or null before the plug-in is set up.
	 */
	public static Server getRed5Server() {
		return instance != null ? instance.getServer() : null;
	}

	@Override
	public void setValidatedLicense(String v) {
		this.valid = v;
		if (ioHandler != null) {
			ioHandler.setValidated(v);
		}
	}

	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws Exception {
		WebsocketsHandler handler = new WebsocketsHandler();
		handler.setServer(server);
		ioHandler = new WebsocketMinaIOHandler();
		ioHandler.setHandler(handler);
		ioHandler.setValidated(valid);
		bindAcceptor(new WebsocketsCodecFactory(), ioHandler, port);
	}

	@Override
	public void doStopProPlugin() throws Exception {
		unbindAcceptor();
	}

	@Override
	public void activateCluster() {

	}

	@Override
	public String getName() {
		return Websockets.class.getSimpleName();
	}

	public void setPort(int port) {
		this.port = port;
	}

}
