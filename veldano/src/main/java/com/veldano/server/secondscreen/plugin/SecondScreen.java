package com.veldano.server.secondscreen.plugin;

import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.secondscreen.net.MultiScreenMinaIOHandler;
import com.veldano.server.secondscreen.net.MultiScreenHandler;
import com.veldano.server.secondscreen.net.MultiscreenCodecFactory;
import com.veldano.server.secondscreen.session.ClientNotificationService;
import com.veldano.server.secondscreen.session.DataManager;
import com.veldano.server.secondscreen.session.IClientNotificationService;
import com.veldano.server.secondscreen.session.IDataManager;

import java.util.UUID;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The second screen plug-in: accepts the binary second screen devices on its port and holds the device registry
 * and the notification service that the binary and websockets connections share.
 */
public class SecondScreen extends VeldaNoPlugin {

	private static final IDataManager dataManager = new DataManager();

	private static final IClientNotificationService clientNotificationService = new ClientNotificationService();

	private static volatile String defaultAppId;

	// id of this server's registry among the servers of a cluster
	private static final String registryId = UUID.randomUUID().toString();

	private MultiScreenMinaIOHandler ioHandler;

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

	public void setPort(int port) {
		this.port = port;
	}

	public void setDefaultAppId(String appId) {
		defaultAppId = appId;
	}

	@Override
	public void setValidatedLicense(String v) {
		this.valid = v;
	}

	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws Exception {
		MultiScreenHandler handler = new MultiScreenHandler();
		handler.setServer(server);
		ioHandler = new MultiScreenMinaIOHandler();
		ioHandler.setHandler(handler);
		bindAcceptor(new MultiscreenCodecFactory(), ioHandler, port);
	}

	@Override
	public void doStopProPlugin() throws Exception {
		unbindAcceptor();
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
