/*
 * Fans second-screen session events out to the RTMP connections of a scope and, once
 * activateCluster has run, to a cluster handler. Each public on* callback filters the event, hands
 * it to the cluster handler when one exists, then calls the matching package-level notify or relay
 * method. Those methods walk the scope's client connections, keep only second-screen capable ones,
 * and match each one to the event by remote address or device id before invoking a client method
 * or sending a message. The handler is built with a reference to this service, and the final
 * notify and relay methods have no cluster step, so calling them delivers only locally.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.NetworkUtil;

import java.util.Iterator;
import java.util.Set;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.slf4j.Logger;

public class ClientNotificationService implements IClientNotificationService {

	protected static Logger log = Red5LoggerFactory.getLogger(ClientNotificationService.class);

	/**
	 * Null until activateCluster runs; every on* method checks it and skips cluster dispatch while
	 * it is null, so local delivery still works without a cluster.
	 */
	ClusterServiceHandler clusterHandler;

	@Override
	public void onClientConnect(IScope scope, BMRegistryInfo bmInfo) {
		log.debug(SessionStringDecoder.decrypt(""), bmInfo);

		// Only host registrations are announced; any other device stops here after logging.
		if (!bmInfo.isHost()) {
			log.debug(SessionStringDecoder.decrypt(""), bmInfo);
			return;
		}

		// The scope's context path becomes both the app id and the device domain; when it starts
		// with the decoded prefix, exactly one leading character is dropped.
		String appId = scope.getContextPath();
		if (appId.startsWith(SessionStringDecoder.decrypt(""))) {
			appId = appId.substring(1);
		}

		bmInfo.setAppId(appId);
		bmInfo.getDevice().setDomain(appId);

		// Cluster dispatch comes after the app id and domain are set, so the dispatched bmInfo
		// already carries them, and before local notification.
		if (clusterHandler != null) {
			clusterHandler.dispatchClientConnect(bmInfo);
		}

		notifyClientConnect(scope, bmInfo);
	}

	final void notifyClientConnect(IScope scope, BMRegistryInfo bmInfo) {
		log.debug(NotificationStringDecoder.decrypt(""), scope.getName(), bmInfo);

		// Normalises the host's remote address before matching: drop the first character when it
		// starts with the decoded prefix, then keep only the text before the decoded separator
		// when that separator occurs after position 0.
		String primaryHostAddress = bmInfo.getRemoteAddress();
		if (primaryHostAddress.startsWith(NotificationStringDecoder.decrypt(""))) {
			primaryHostAddress = primaryHostAddress.substring(1);
		}

		if (primaryHostAddress.indexOf(NotificationStringDecoder.decrypt("")) > 0) {
			primaryHostAddress = primaryHostAddress.split(NotificationStringDecoder.decrypt(""))[0];
		}

		// Unless the address equals one decoded value, an address that NetworkUtil reports as
		// private is replaced by another fixed decoded value before comparison.
		if (!primaryHostAddress.equals(NotificationStringDecoder.decrypt(""))) {
			if (NetworkUtil.isPrivate(primaryHostAddress)) {
				primaryHostAddress = NotificationStringDecoder.decrypt("");
			}
		}

		// One argument array is shared by every invoke call in the loop.
		Object[] args = new Object[] { bmInfo };
		Set<IConnection> conns = scope.getClientConnections();
		Iterator<IConnection> iter = conns.iterator();
		while (iter.hasNext()) {
			try {
				IConnection client = iter.next();
				if (client instanceof ISecondScreenCapableConnection) {
					ISecondScreenCapableConnection ssc = (ISecondScreenCapableConnection) client;
					String secondaryHostAddress = ssc.getSecondScreenSessionAttributes().getBMRegistryInfo().getRemoteAddress();
					// Only connections whose registered remote address, compared as stored, equals
					// the normalised host address are told about the new host.
					if (primaryHostAddress.equals(secondaryHostAddress)) {
						log.debug(NotificationStringDecoder.decrypt(""), ssc, secondaryHostAddress);
						ssc.invoke(NotificationStringDecoder.decrypt(""), args);
					} else {
						log.debug(NotificationStringDecoder.decrypt(""), primaryHostAddress, secondaryHostAddress);
					}
				} else {
					log.debug(NotificationStringDecoder.decrypt(""));
				}
			} catch (Error err) {
				err.printStackTrace();
			}
		}
	}

	@Override
	public void onClientUpdate(IScope scope, BMRegistryInfo bmInfo) {
		log.debug(NotificationStringDecoder.decrypt(""), bmInfo);

		// Updates for devices not marked visible are neither dispatched to the cluster nor
		// delivered locally.
		if (!bmInfo.getDevice().getVisible()) {
			return;
		}

		if (clusterHandler != null) {
			clusterHandler.dispatchClientUpdate(bmInfo);
		}

		notifyClientUpdate(scope, bmInfo);
	}

	final void notifyClientUpdate(IScope scope, BMRegistryInfo bmInfo) {
		log.debug(SessionStringDecoder.decrypt(""), scope.getName(), bmInfo);

		Set<IConnection> conns = scope.getClientConnections();
		Iterator<IConnection> iter = conns.iterator();
		while (iter.hasNext()) {
			IConnection client = iter.next();
			if (client instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection ssc = (ISecondScreenCapableConnection) client;
				// Unlike notifyClientConnect, the update's remote address is compared without any
				// normalisation.
				if (ssc.getSecondScreenSessionAttributes().getBMRegistryInfo().getRemoteAddress()
						.equals(bmInfo.getRemoteAddress())) {
					log.debug(SessionStringDecoder.decrypt(""), ssc);
					ssc.invoke(SessionStringDecoder.decrypt(""), new Object[] { bmInfo });
				}
			} else {
				log.debug(SessionStringDecoder.decrypt(""));
			}
		}
	}

	@Override
	public void onClientDisconnect(IScope scope, BMRegistryInfo bmInfo) {
		log.debug(NotificationStringDecoder.decrypt(""), bmInfo);
		if (!bmInfo.isHost()) {
			return;
		}

		if (clusterHandler != null) {
			clusterHandler.dispatchClientDisconnect(bmInfo);
		}

		notifyClientDisconnect(scope, bmInfo);
	}

	final void notifyClientDisconnect(IScope scope, BMRegistryInfo bmInfo) {
		log.debug(SessionStringDecoder.decrypt(""), bmInfo);
		
		// Repeats the host check, so direct callers of this method also have non-host
		// registrations ignored.
		if(!bmInfo.isHost()) return;

		Set<IConnection> conns = scope.getClientConnections();
		Iterator<IConnection> iter = conns.iterator();
		while (iter.hasNext()) {
			IConnection client = iter.next();
			if (client instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection ssc = (ISecondScreenCapableConnection) client;
				ISecondScreenSessionAttributeStore attrStore = ssc.getSecondScreenSessionAttributes();

				// The connection registered under the leaving host's own device id is marked
				// disconnected instead of being notified; the cast throws ClassCastException if
				// that connection is not an RTMPConnection. Other connections at the same remote
				// address get the invoke, and the rest are only logged.
				if (attrStore.getBMRegistryInfo().getDevice().getDeviceId().equals(bmInfo.getDevice().getDeviceId())) {
					((RTMPConnection) client).setStateCode(RTMP.STATE_DISCONNECTED);
					log.debug(SessionStringDecoder.decrypt(""), ssc);
				} else if (attrStore.getBMRegistryInfo().getRemoteAddress().equals(bmInfo.getRemoteAddress())) {
					log.debug(SessionStringDecoder.decrypt(""), ssc);
					ssc.invoke(SessionStringDecoder.decrypt(""), new Object[] { bmInfo });
				} else {
					log.debug(SessionStringDecoder.decrypt(""),
							attrStore.getBMRegistryInfo().getRemoteAddress(), bmInfo.getRemoteAddress());
				}

			} else {
				log.debug(SessionStringDecoder.decrypt(""), client);
			}
		}
	}

	@Override
	public void onClientRelayRequest(IScope scope, BMRegistryInfo fromInfo, BMRegistryInfo toInfo,
			BMExternalisable output) {
		log.debug(SessionStringDecoder.decrypt(""),
				new Object[] { fromInfo, toInfo, output });

		// Delivers output to the first connection whose device id matches toInfo and returns at
		// once; only when no local connection matches is the request passed to the cluster
		// handler, so a message is never sent both locally and remotely by this method.
		Set<IConnection> conns = scope.getClientConnections();
		Iterator<IConnection> iter = conns.iterator();
		while (iter.hasNext()) {
			IConnection client = iter.next();
			if (client instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection ssc = (ISecondScreenCapableConnection) client;
				ISecondScreenSessionAttributeStore attrStore = ssc.getSecondScreenSessionAttributes();

				if (attrStore.getBMRegistryInfo().getDevice().getDeviceId().equals(toInfo.getDevice().getDeviceId())) {
					log.debug(SessionStringDecoder.decrypt(""));
					ssc.sendMessage(output);
					return;
				}
			}
		}

		if (clusterHandler != null) {
			clusterHandler.dispatchRelayRequest(fromInfo, toInfo, output);
		}
	}

	/**
	 * Local-only counterpart of onClientRelayRequest: the same first-match delivery by device id,
	 * but with no cluster fallback, so nothing happens when no connection matches.
	 */
	final void relayToDevice(IScope scope, BMRegistryInfo fromInfo, BMRegistryInfo toInfo, BMExternalisable output) {
		log.debug(NotificationStringDecoder.decrypt(""), new Object[] { fromInfo, toInfo, output });

		for (IConnection client : scope.getClientConnections()) {
			if (client instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection ssc = (ISecondScreenCapableConnection) client;
				ISecondScreenSessionAttributeStore attrStore = ssc.getSecondScreenSessionAttributes();

				if (attrStore.getBMRegistryInfo().getDevice().getDeviceId().equals(toInfo.getDevice().getDeviceId())) {
					log.debug(NotificationStringDecoder.decrypt(""));
					ssc.sendMessage(output);
					return;
				}
			}
		}
	}

	@Override
	public void onClientVisibility(RTMPConnection conn, boolean visible, boolean informTheApp) {
		log.debug(SessionStringDecoder.decrypt(""), conn, visible);

		// When informTheApp is false the change is only logged; past this point it is always true,
		// so notifyClientVisibility receives true for it.
		if (!informTheApp) {
			return;
		}

		// Connections without second-screen attributes, and non-host registrations, are ignored.
		if (conn instanceof ISecondScreenCapableConnection) {
			ISecondScreenSessionAttributeStore attrStore = ((ISecondScreenCapableConnection) conn)
					.getSecondScreenSessionAttributes();
			if (!attrStore.getBMRegistryInfo().isHost()) {
				return;
			}

			if (clusterHandler != null) {
				clusterHandler.dispatchClientVisibility(attrStore.getBMRegistryInfo(), visible);
			}

			IScope scope = conn.getScope();
			// A connection with no scope still gets the cluster dispatch above but no local
			// notification.
			if(scope == null) return;
			log.debug(SessionStringDecoder.decrypt(""));

			notifyClientVisibility(scope, attrStore.getBMRegistryInfo(), visible, informTheApp);

		}
	}

	final void notifyClientVisibility(IScope scope, BMRegistryInfo bmInfo, boolean visible, boolean informTheApp) {
		String primaryHostAddress = bmInfo.getRemoteAddress();

		Set<IConnection> conns = scope.getClientConnections();
		Iterator<IConnection> iter = conns.iterator();
		while (iter.hasNext()) {
			IConnection client = iter.next();
			if (client instanceof ISecondScreenCapableConnection) {
				ISecondScreenCapableConnection ssc = (ISecondScreenCapableConnection) client;
				String secondaryHostAddress = ssc.getSecondScreenSessionAttributes().getBMRegistryInfo()
						.getRemoteAddress();

				// Connections at a different remote address are skipped; each matching one
				// receives one of two invoke calls, chosen by visible.
				if (!secondaryHostAddress.equals(primaryHostAddress)) {
					continue;
				}

				log.debug(SessionStringDecoder.decrypt(""));
				if (!visible) {
					ssc.invoke(SessionStringDecoder.decrypt(""), new Object[] { bmInfo });
				} else {
					ssc.invoke(SessionStringDecoder.decrypt(""), new Object[] { bmInfo });
				}
			}
		}
	}

	@Override
	public void activateCluster() {
		// Each call creates a fresh handler, replacing any previous one; it is registered with the
		// plugin's cluster under a decoded name only in cluster mode, yet the on* methods use it
		// whenever it is non-null.
		clusterHandler = new ClusterServiceHandler(this);

		if (VeldaNoPlugin.isCluster()) {
			VeldaNoPlugin.getCluster().setHandler(NotificationStringDecoder.decrypt(""),
					clusterHandler);
		}
	}

}
