/*
 * Relays second screen registry events between the servers of a cluster. The dispatch methods wrap
 * a BMRegistryInfo into an ObjectMap with MessageWrapper and broadcast it under a decoded method
 * name. The rem methods receive those messages: each unwraps the map and forwards the message to
 * the other members, leaving out the one it came from. It then updates the local data manager
 * where needed and, if the cluster has a scope for the app id, calls the matching notify or relay
 * method on owner.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.plugin.SecondScreen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.red5.io.utils.ObjectMap;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;

public class ClusterServiceHandler {

	/**
	 * The local service where every received cluster message ends: notify methods for registry
	 * events, relayToDevice for relays.
	 */
	final ClientNotificationService owner;

	public ClusterServiceHandler(ClientNotificationService owner) {
		this.owner = owner;
	}

	public void dispatchClientConnect(BMRegistryInfo bmInfo) {
		ObjectMap info = MessageWrapper.wrap(bmInfo);
		VeldaNoPlugin.getCluster().sendMessage(NotificationStringDecoder.decrypt(""), new Object[] { info }, true, true);
	}

	public void dispatchClientDisconnect(BMRegistryInfo bmInfo) {
		ObjectMap info = MessageWrapper.wrap(bmInfo);
		VeldaNoPlugin.getCluster().sendMessage(SessionStringDecoder.decrypt(""), new Object[] { info }, true, true);
	}

	public void dispatchClientUpdate(BMRegistryInfo bmInfo) {
		ObjectMap info = MessageWrapper.wrap(bmInfo);
		VeldaNoPlugin.getCluster().sendMessage(NotificationStringDecoder.decrypt(""), new Object[] { info }, true, true);
	}

	public void dispatchClientVisibility(BMRegistryInfo bmInfo, boolean visible) {
		ObjectMap info = MessageWrapper.wrap(bmInfo);
		VeldaNoPlugin.getCluster().sendMessage(SessionStringDecoder.decrypt(""), new Object[] { info, visible }, true, true);
	}

	public void dispatchRelayRequest(BMRegistryInfo fromInfo, BMRegistryInfo toInfo, BMExternalisable output) {
		ObjectMap from = MessageWrapper.wrap(fromInfo);
		ObjectMap to =  MessageWrapper.wrap(toInfo);
		
		// The payload is serialised to bytes with BMStream so it can travel in the cluster
		// message. remRelayRequest reads it back with readObject.
		BMStream stream = new BMStream();
		stream.writeObject(output);
		stream.close();

		VeldaNoPlugin.getCluster().sendMessage(NotificationStringDecoder.decrypt(""),
				new Object[] { from, to, stream.getBytes() }, true, true);
	}

	/**
	 * Sends to every member except parentId, so a message is not sent back toward the member it
	 * came from.
	 */
	private void sendExcludingOrigin(String parentId, String method, Object[] data) {
		ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""), parentId, method);
		VeldaNoPlugin.getCluster().sendMessageExcludes(method, data, new String[] { parentId }, true, true);
	}

	public void remClientVisibility(ObjectMap<String, Object> bmi, boolean visible) {
		// Each rem method opens with this choice. If the current connection has the attribute
		// checked here, its value names the member to leave out. Otherwise the parent id for
		// invokes is left out.
		if (Red5.getConnectionLocal().hasAttribute(SessionStringDecoder.decrypt(""))) {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""));
			String originId = Red5.getConnectionLocal().getAttribute(SessionStringDecoder.decrypt("")).toString();
			sendExcludingOrigin(originId, SessionStringDecoder.decrypt(""), new Object[] { bmi, visible });
		} else {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""));
			String parentId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
			sendExcludingOrigin(parentId, SessionStringDecoder.decrypt(""), new Object[] { bmi, visible });
		}

		// Forwarding happens before the local notice. A missing scope for the app id skips only
		// the local notice.
		BMRegistryInfo info = MessageWrapper.unwrap(bmi);
		IScope scope = VeldaNoPlugin.getCluster().getScope(info.getAppId());

		if (scope != null) {
			owner.notifyClientVisibility(scope, info, visible, true);
		}
	}
	
	public void remRelayRequest(ObjectMap<String, Object> from, ObjectMap<String, Object> to, ArrayList<Integer> bytes) {		
		BMRegistryInfo fromInfo = MessageWrapper.unwrap(from);
		BMRegistryInfo toInfo = MessageWrapper.unwrap(to);

		// The bytes arrive as a list of Integer. Masking with 0xff and casting turns each back
		// into a byte, so 255 and -1 both become byte -1.
		byte[] data = new byte[bytes.size()];
		for (int i = 0; i < bytes.size(); i++)
			data[i] = (byte) (bytes.get(i) & 0xff);

		ByteBuffer bb = ByteBuffer.wrap(data);
		// The relay bytes are read in little-endian order.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		BMStream stream = new BMStream(bb);
		// Only a payload that deserialises to a BMInvoke gets past this cast; any other type
		// throws ClassCastException.
		BMInvoke invoke = (BMInvoke) stream.readObject();
		
		ClientNotificationService.log.debug(SessionStringDecoder.decrypt("") + invoke);
		if (Red5.getConnectionLocal().hasAttribute(SessionStringDecoder.decrypt(""))) {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""));
			
			String originId = Red5.getConnectionLocal().getAttribute(SessionStringDecoder.decrypt("")).toString();
			// The original Integer list is forwarded, not the decoded bytes, so the next member
			// decodes the same data.
			sendExcludingOrigin(originId, SessionStringDecoder.decrypt(""), new Object[] { from, to, bytes });
		} else {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""));
			
			String parentId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
			sendExcludingOrigin(parentId, SessionStringDecoder.decrypt(""), new Object[] { from, to, bytes });
		}

		// The scope comes from the sender's app id.
		String appName = fromInfo.getAppId();
		IScope scope = VeldaNoPlugin.getCluster().getScope(appName);
		if (scope != null) {
			owner.relayToDevice(scope, fromInfo, toInfo, invoke);
		} else {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""), appName);
		}
	}

	public void remClientDisconnect(ObjectMap<String, Object> bmi) {
		BMRegistryInfo info = MessageWrapper.unwrap(bmi);		
		if (Red5.getConnectionLocal().hasAttribute(SessionStringDecoder.decrypt(""))) {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""));
			String originId = Red5.getConnectionLocal().getAttribute(SessionStringDecoder.decrypt("")).toString();
			sendExcludingOrigin(originId, SessionStringDecoder.decrypt(""), new Object[] { bmi });
		} else {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""));
			String parentId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
			sendExcludingOrigin(parentId, SessionStringDecoder.decrypt(""), new Object[] { bmi });
		}

		// A host's slot is cleared before the device is removed. Both are keyed by the info's
		// remote address, not by a scope name built from a socket address as in local disconnects.
		if(info.isHost()) {
			/** clear slot **/
			SecondScreen.getDataManager().clearSlotId(info.getDevice().getDeviceId(), info.getRemoteAddress());
		}
		/** ensure device does not exist in registry **/
		SecondScreen.getDataManager().removeDeviceById(info.getDevice().getDeviceId(), info.getRemoteAddress());
		
		IScope scope = VeldaNoPlugin.getCluster().getScope(info.getAppId());
		if (scope != null) {
			owner.notifyClientDisconnect(scope, info);
		}
	}

	public void remClientUpdate(ObjectMap<String, Object> bmi) {
		BMRegistryInfo info = MessageWrapper.unwrap(bmi);

		if (Red5.getConnectionLocal().hasAttribute(SessionStringDecoder.decrypt(""))) {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""));
			String originId = Red5.getConnectionLocal().getAttribute(SessionStringDecoder.decrypt("")).toString();
			sendExcludingOrigin(originId, SessionStringDecoder.decrypt(""), new Object[] { bmi });
		} else {
			ClientNotificationService.log.debug(SessionStringDecoder.decrypt(""));
			String parentId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
			sendExcludingOrigin(parentId, SessionStringDecoder.decrypt(""), new Object[] { bmi });
		}
		
		IScope scope = VeldaNoPlugin.getCluster().getScope(info.getAppId());
		if (scope != null) {
			owner.notifyClientUpdate(scope, info);
		}
	}
	
	public void remClientConnect(ObjectMap<String, Object> bmi) {
		BMRegistryInfo info = MessageWrapper.unwrap(bmi);

		if (Red5.getConnectionLocal().hasAttribute(NotificationStringDecoder.decrypt(""))) {
			ClientNotificationService.log.debug(NotificationStringDecoder.decrypt(""));
			String originId = Red5.getConnectionLocal().getAttribute(NotificationStringDecoder.decrypt(""))
					.toString();
			sendExcludingOrigin(originId, NotificationStringDecoder.decrypt(""), new Object[] { bmi });
		} else {
			ClientNotificationService.log.debug(NotificationStringDecoder.decrypt(""));
			String parentId = VeldaNoPlugin.getCluster().getParentIdForInvoke();
			sendExcludingOrigin(parentId, NotificationStringDecoder.decrypt(""), new Object[] { bmi });
		}

		// Only host devices from other servers are added to the local data manager; other devices
		// are only announced to the scope.
		if(info.isHost()) {
			SecondScreen.getDataManager().addRemoteHost(info);
		}
		
		IScope scope = VeldaNoPlugin.getCluster().getScope(info.getAppId());
		if (scope != null) {
			owner.notifyClientConnect(scope, info);
		}
	} 

}
