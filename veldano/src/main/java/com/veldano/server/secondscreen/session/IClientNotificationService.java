package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * Tells the devices of a scope (and the cluster) about the coming, changes, going and messages of other devices.
 */
public interface IClientNotificationService {

	void onClientConnect(IScope scope, BMRegistryInfo bmInfo);

	void onClientUpdate(IScope scope, BMRegistryInfo bmInfo);

	void onClientDisconnect(IScope scope, BMRegistryInfo bmInfo);

	void onClientRelayRequest(IScope scope, BMRegistryInfo fromInfo, BMRegistryInfo toInfo, BMExternalisable output);

	void onClientVisibility(RTMPConnection conn, boolean visible, boolean informTheApp);

	void activateCluster();

}
