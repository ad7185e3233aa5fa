package com.veldano.server.html5.websockets;

import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.html5.websockets.net.WebsocketMinaIOHandler;
import com.veldano.server.html5.websockets.net.WebsocketsCodecFactory;
import com.veldano.server.html5.websockets.net.WebsocketsHandler;

import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.red5.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The websockets plug-in: serves browsers over WebSocket on its own port, for second screen devices and
 * for the metadata push of streams.
 */
public class Websockets extends VeldaNoPlugin {

	static Logger logger = LoggerFactory.getLogger(Websockets.class);

	static volatile Websockets instance;

	private NioSocketAcceptor acceptor;

	private WebsocketMinaIOHandler ioHandler;

	// port of the acceptor; 0 binds an ephemeral port
	private int port;

	private int backlog = 32;

	private boolean tcpNoDelay = true;

	private int ioThreads = Runtime.getRuntime().availableProcessors() * 2;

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
		DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
		chain.addFirst(WebsocketsCodecFactory.class.getSimpleName(), new ProtocolCodecFilter(new WebsocketsCodecFactory()));
		acceptor = new NioSocketAcceptor(ioThreads);
		acceptor.setFilterChainBuilder(chain);
		acceptor.setCloseOnDeactivation(true);
		acceptor.setBacklog(backlog);
		acceptor.setReuseAddress(true);
		acceptor.setHandler(ioHandler);
		acceptor.getSessionConfig().setReuseAddress(true);
		acceptor.getSessionConfig().setTcpNoDelay(tcpNoDelay);
		acceptor.bind(new InetSocketAddress(port));
		logger.info("Websockets acceptor bound to {}", acceptor.getLocalAddress());
	}

	@Override
	public void doStopProPlugin() throws Exception {
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose(false);
		}
	}

	@Override
	public void activateCluster() {

	}

	@Override
	public String getName() {
		return Websockets.class.getSimpleName();
	}

	/**
	 * Returns the port the acceptor is bound to, or 0 before it is bound.
	 */
	public int getBoundPort() {
		return (acceptor != null && acceptor.getLocalAddress() != null) ? acceptor.getLocalAddress().getPort() : 0;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getBacklog() {
		return backlog;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getIoThreads() {
		return ioThreads;
	}

	public void setIoThreads(int ioThreads) {
		this.ioThreads = ioThreads;
	}

}
