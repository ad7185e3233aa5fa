package com.veldano.server.secondscreen.plugin;

import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.secondscreen.net.MultiScreeenMinaIOHandler;
import com.veldano.server.secondscreen.net.MultiScreenHandler;
import com.veldano.server.secondscreen.net.MultiscreenCodecFactory;
import com.veldano.server.secondscreen.session.ClientNotificationService;
import com.veldano.server.secondscreen.session.DataManager;
import com.veldano.server.secondscreen.session.IClientNotificationService;
import com.veldano.server.secondscreen.session.IDataManager;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The second screen plug-in: accepts the binary second screen devices on its port and holds the device registry
 * and the notification service that the binary and websockets connections share.
 */
public class SecondScreen extends VeldaNoPlugin {

	static Logger logger = LoggerFactory.getLogger(SecondScreen.class);

	private static final IDataManager dataManager = new DataManager();

	private static final IClientNotificationService clientNotificationService = new ClientNotificationService();

	private static volatile String defaultAppId;

	// id of this server's registry among the servers of a cluster
	private static final String registryId = UUID.randomUUID().toString();

	private NioSocketAcceptor acceptor;

	private MultiScreeenMinaIOHandler ioHandler;

	// port of the acceptor; 0 binds an ephemeral port
	private int port;

	public static IDataManager getDataManager() {
		return dataManager;
	}

	public static IClientNotificationService getClientNotificationService() {
		return clientNotificationService;
	}

	public static String getDefaultAppId() {
		return defaultAppId;
	}

	public static String getRegistryId() {
		return registryId;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setDefaultAppId(String appId) {
		defaultAppId = appId;
	}

	/**
	 * Returns the port the acceptor is bound to, or 0 before it is bound.
	 */
	public int getBoundPort() {
		return (acceptor != null && acceptor.getLocalAddress() != null) ? acceptor.getLocalAddress().getPort() : 0;
	}

	@Override
	public void setValidatedLicense(String v) {
		this.valid = v;
	}

	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws Exception {
		MultiScreenHandler handler = new MultiScreenHandler();
		handler.setServer(server);
		ioHandler = new MultiScreeenMinaIOHandler();
		ioHandler.setHandler(handler);
		DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
		chain.addFirst(MultiscreenCodecFactory.class.getSimpleName(), new ProtocolCodecFilter(new MultiscreenCodecFactory()));
		acceptor = new NioSocketAcceptor();
		acceptor.setFilterChainBuilder(chain);
		acceptor.setCloseOnDeactivation(true);
		acceptor.setReuseAddress(true);
		acceptor.setHandler(ioHandler);
		acceptor.bind(new InetSocketAddress(port));
		logger.info("Second screen acceptor bound to {}", acceptor.getLocalAddress());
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
		getDataManager().activateCluster();
		getClientNotificationService().activateCluster();
	}

	@Override
	public String getName() {
		return SecondScreen.class.getSimpleName();
	}

}
