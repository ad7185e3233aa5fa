/*
 * Bridges a Red5 connection to a WebSocket client carried over Apache MINA. Outgoing values and
 * invokes are turned into Gson JSON objects and sent as single unmasked WebSocket text frames.
 * Incoming BMPacket payloads that hold a BMInvoke go through handleInvoke, which maps the method
 * name to one of six command codes or, failing that, calls a handler of the connection's scope.
 * The IoSession from setIOSession and the Server from setServer must be set before invokes arrive,
 * because command handling reads per-session attributes from the session and registration looks up
 * global scopes on the server. Device state is shared with the SecondScreen data manager, and
 * peers learn of changes through its client notification service.
 */
package com.veldano.server.html5.websockets.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.IDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMArray;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.secondscreen.session.ISecondScreenSessionAttributeStore;

import java.net.SocketAddress;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.Server;
import org.red5.server.api.IConnection;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.exception.ScopeNotFoundException;
import org.red5.server.exception.ScopeShuttingDownException;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.slf4j.Logger;

/**
 * Provides the means to send and receive BMPacket's and object via Mina over the HTML5
 * Websockets protocol.
 */
public class WebsocketsMinaConnection extends RTMPConnection implements ISecondScreenCapableConnection {
	
	protected static Logger log = Red5LoggerFactory.getLogger(WebsocketsMinaConnection.class);
	
	public static final int VERSION = 0x1F;
	/**
	 * Message-type value that writeInvoke stores in every invoke object it builds.
	 */
	public static final int INVOKE = 0x20;
	
	public static final int PING = 0x23;
	public static final int ECHO = 0x24;
	
	
	/**
	 * Top bit of a frame's first byte, marking the frame as final; encodeFrame ORs it with the
	 * opcode, so messages are never fragmented.
	 */
	private static final int FIN_BIT = 128;
	
	/**
	 * The IOSession for the connection
	 */
	private IoSession session;
	
	
	/**
	 * The server instance used to look up global scopes.
	 */
	private Server server;

	public WebsocketsMinaConnection() {
		// Passes a null connection type to RTMPConnection.
		super(null);
	}
	
	public WebsocketsMinaConnection(String type) {
		super(type);
	}
	
	/** {@inheritDoc} */
    protected void onInactive() {
    }
	
	/** {@inheritDoc} */
	public void write(Packet packet) {
		
	}
	
	/** {@inheritDoc} */
	public void writeRaw(IoBuffer out) {
		
	}

	/**
	 * Sets the connection IoSession instance
	 * @param session
	 */
	public void setIOSession(IoSession session) {
		// The session is used for every write, for session-attribute lookups and for closing, so
		// it must be set before any invoke or message is handled.
		this.session = session;
	}
	
	/** {@inheritDoc} */
	@Override
	public void invoke(String method, Object[] params) {
		log.debug(WebsocketsStrings.decryptString(""), method, params);
		
		JsonArray array = new JsonArray();
		
		// Parameter arrays are unwrapped to their values first; any other array has its elements
		// converted as they are.
		if(params instanceof BMParameter[]) { 
		
			for(BMParameter p : (BMParameter[]) params) {
				// The true flag makes writeValue nest a registry info under a property instead of
				// returning it bare.
				array.add(writeValue(p.getValue(), true));
			}
		} else {
			for(Object o : params) {
				array.add(writeValue(o, true));
			}
		}
		
		// The invoke object names the client-side method and a fixed reply method name, with the
		// converted arguments as its array.
		writeToSession(writeInvoke(method, WebsocketsStrings.decryptString(""), array));
	}
	
	
	/**
	 * Writes a JsonObject to the session as a websockets text frame.
	 * @param json
	 */
	public void writeToSession(JsonObject json) {
		log.debug(WebsocketsStrings.decryptString(""), session.isConnected());
		
		// Opcode 0x1 marks a WebSocket text frame, so the JSON text is sent as one complete text
		// message.
		IoBuffer buf = IoBuffer.wrap(encodeFrame(0x1, json.toString().getBytes()));
		buf.order(ByteOrder.BIG_ENDIAN);
		session.write(buf);
		
	}
	
	/**
	 * Encodes the payload as a single final websockets frame with the given opcode.
	 */
	public static byte[] encodeFrame(int opcode, byte[] payload) {
		byte[] frame = null;
		
		// For the text opcode 1 this gives 0x81; the mask bit in the second byte is never set, so
		// frames go out unmasked.
		byte firstByte = (byte)(FIN_BIT | (opcode & 0x0F));
		int payloadLength = 0;
		
		// Lengths 0 to 125 fit in the 7-bit length field; for example a 20-byte payload gives a
		// 22-byte frame whose second byte is 20.
		if (payload.length < 126) {
			
			payloadLength |= (payload.length & 0x7F);

			
			frame = new byte[2 + payload.length];
			
			frame[0] = firstByte;
			frame[1] = (byte) payloadLength;
			System.arraycopy(payload, 0, frame, 2, payload.length);
			
		}
		else if (payload.length <= 0xFFFF)
		{
			payloadLength = 126;
			frame = new byte[2 + 2 + payload.length];
			frame[0] = firstByte;
			frame[1] = (byte) payloadLength;
			frame[2] = (byte) (payload.length >> 8 & 0xFF);
			frame[3] = (byte) (payload.length & 0xFF);
			System.arraycopy(payload, 0, frame, 4, payload.length);
		}
		else
		{
			// Longer payloads use marker 127 and a 64-bit big-endian length; the upper four bytes
			// stay zero because a Java array length fits in an int, so 70000 (0x11170) writes
			// 0,0,0,0,0x00,0x01,0x11,0x70.
			payloadLength = 127;
			frame = new byte[2 + 8 + payload.length];
			frame[0] = firstByte;
			frame[1] = (byte) payloadLength;
			frame[2] = 0;
			frame[3] = 0;
			frame[4] = 0;
			frame[5] = 0;
			frame[6] = (byte) (payload.length >> 24 & 0xFF);
			frame[7] = (byte) (payload.length >> 16 & 0xFF);
			frame[8] = (byte) (payload.length >> 8 & 0xFF);
			frame[9] = (byte) (payload.length & 0xFF);
			System.arraycopy(payload, 0, frame, 10, payload.length);
		}

		return frame;
	}
	
	/**
	 * Builds an invoke message as a JsonObject.
	 * 
	 * @param method
	 * @param returnMethod
	 * @param args
	 */
	public static JsonObject writeInvoke(String method, String returnMethod, JsonArray args) {
		// Stores the argument array, the method name, the reply method name and the INVOKE type
		// under fixed property names.
		JsonObject json = new JsonObject();
		
		json.add(WebsocketsStrings.decryptString(""), args);
		json.addProperty(WebsocketsStrings.decryptString(""), method);
		json.addProperty(WebsocketsStrings.decryptString(""), returnMethod);
		json.addProperty(WebsocketsStrings.decryptString(""), INVOKE);
		
		return json;
	}
	
	/**
	 * Writes a value as a JsonObject.
	 * 
	 * @param o
	 * @param asValue
	 */
	public static JsonObject writeValue(Object o, boolean asValue) {
		// The value must not be null, since its class name is read before any branch.
		log.debug(WebsocketsStrings.decryptString(""), o.getClass().getName());
		JsonObject item = null;
			
		// With asValue false the registry info object itself is returned; with true it is nested
		// under a property of a wrapper object.
		if(o instanceof BMRegistryInfo) {
			BMRegistryInfo rInfo = (BMRegistryInfo)o;
			
			if(!asValue) {
				item = writeBMInfo(rInfo);
			} else {
				item = new JsonObject();
				item.add(WebsocketsStrings.decryptString(""), writeBMInfo(rInfo));
			}
			
		} else if(o instanceof BMInvoke) {

			BMInvoke inv = (BMInvoke)o;
			log.debug(WebsocketsStrings.decryptString(""), inv.getParams().length);
			JsonArray array = new JsonArray();
			
			for(BMParameter p : inv.getParams()) {
				array.add(writeValue(p.getValue(), true));
			}
			
			item = writeInvoke(inv.getMethodName(), inv.getReturnMethodName(), array);
			
		} else if(o instanceof Object[]) {
			
			JsonArray array = new JsonArray();
			
			for(Object value : (Object[])o) {
				array.add(writeValue(value, asValue));
			}
			
			item = new JsonObject();
			item.add(WebsocketsStrings.decryptString(""), array);
			
		} else {
			item = new JsonObject();
			item.addProperty(WebsocketsStrings.decryptString(""), o.toString());
		}
		
		return item;
	}
	
	/**
	 * Writes a BMRegistryInfo as a JsonObject.
	 * 
	 * @param registryInfo
	 */
	public static JsonObject writeBMInfo(BMRegistryInfo registryInfo) {
		log.debug(WebsocketsStrings.decryptString(""));
		JsonObject object = new JsonObject();
		
		object.addProperty(WebsocketsStrings.decryptString(""), registryInfo.getAppId());
		object.addProperty(WebsocketsStrings.decryptString(""), registryInfo.getSlotId());
		object.addProperty(WebsocketsStrings.decryptString(""), registryInfo.getMaxPlayers());
		object.addProperty(WebsocketsStrings.decryptString(""), registryInfo.getCurrentPlayers());
		
		// A null device makes writeBMDevice throw; the error is printed and the object is returned
		// without the device property.
		try {
			object.add(WebsocketsStrings.decryptString(""), writeBMDevice(registryInfo.getDevice()));
		} catch(Exception e) {
			e.printStackTrace();
		}

		// The device address is not guarded like the device, so a null address throws from
		// writeBMAddress.
		object.add(WebsocketsStrings.decryptString(""), writeBMAddress(registryInfo.getDeviceAddress()));
		
		return object;
	}
	
	/**
	 * Writes a BMAddress as a JsonObject.
	 * 
	 * @param address
	 */
	public static JsonObject writeBMAddress(BMAddress address) {
		JsonObject bmAddress = new JsonObject();
		bmAddress.addProperty(WebsocketsStrings.decryptString(""), address.getAddress());
		bmAddress.addProperty(WebsocketsStrings.decryptString(""), address.getReliablePort());
		bmAddress.addProperty(WebsocketsStrings.decryptString(""), address.getUnreliablePort());
		
		return bmAddress;
	}
	
	/**
	 * Writes a BMDevice as a websockets protocol JsonObject.
	 * 
	 * @param device
	 * @throws Exception if the device is null
	 */
	public static JsonObject writeBMDevice(BMDevice device) throws Exception {
		JsonObject json = new JsonObject();
		// Rejects a null device before any property is read from it.
		if(device == null) {
			throw new Exception(WebsocketsStrings.decryptString(""));
		}
		
		
		json.addProperty(WebsocketsStrings.decryptString(""), device.getDeviceId());
		json.addProperty(WebsocketsStrings.decryptString(""), device.getDeviceName());
		
		// The device type is written as its toString text.
		json.addProperty(WebsocketsStrings.decryptString(""), device.getDeviceType().toString());
		
		return json;
	}

	public void messageReceived(BMPacket packet) {
		log.debug(WebsocketsStrings.decryptString(""), packet.toString());
		
		// Only BMInvoke payloads are handled; other payloads are logged and ignored.
		if(packet instanceof BMPacket) {
			Object o = packet.getPayload();
			
			if(o instanceof BMInvoke) { 
				handleInvoke((BMInvoke)o);
			}
		}
	}
	
	/**
	 * Compares the command with six fixed names in turn and returns 1 to 6; it returns 0 when none
	 * matches, which handleInvoke treats as a service call. A null command throws.
	 */
	private int resolveCommandCode(String command) {
		
		if(command.equals(WebsocketsStrings.decryptString(""))) {
			return 1;
		}
		
		if(command.equals(WebsocketsStrings.decryptString(""))) {
			return 2;
		}
		
		if(command.equals(WebsocketsStrings.decryptString(""))) {
			return 3;
		}
		
		if(command.equals(WebsocketsStrings.decryptString(""))) {
			return 4;
		}
		
		if(command.equals(WebsocketsStrings.decryptString(""))) {
			return 5;
		}
		
		if(command.equals(WebsocketsStrings.decryptString(""))) {
			return 6;
		}
		
		return 0;
	}
	
	/**
	 * Handles an incoming invoke from websockets data.
	 * 
	 * @param invoke
	 */
	private void handleInvoke(BMInvoke invoke) {
		log.debug(WebsocketsStrings.decryptString("") + invoke.getMethodName());
		
		// Attributes are fetched from the session once and shared by all command cases; cases 2,
		// 3, 5 and 6 expect a registry info stored there by a successful registration.
		WebsocketsSessionAttributes sessionAttributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		
		int command = resolveCommandCode(invoke.getMethodName());
		log.debug(WebsocketsStrings.decryptString("") + command);
		switch(command) {
		
			case 0:
				Object service = null;
				// A result above 0 means the separator follows at least one character; a separator
				// at position 0 or none at all leaves the whole name for the scope handler.
				if(invoke.getMethodName().indexOf(WebsocketsStrings.decryptString("")) > 0) {
					//Call a service
					String serviceName = invoke.getMethodName().substring(0, invoke.getMethodName().indexOf(WebsocketsStrings.decryptString("")));
					// Skips exactly one character past the first separator, so the rest becomes
					// the method name.
					String method = invoke.getMethodName().substring(invoke.getMethodName().indexOf(WebsocketsStrings.decryptString(""))+1);
					
					log.debug(WebsocketsStrings.decryptString("") + serviceName + WebsocketsStrings.decryptString("") + method);
					
					// The loop only logs the registered service handler names.
					Iterator<String> it = this.getScope().getServiceHandlerNames().iterator();
					
					log.debug(WebsocketsStrings.decryptString("") + this.getScope().getName());
					while(it.hasNext()) {
						log.debug(WebsocketsStrings.decryptString("") + it.next());
					}
					
					// An unknown service name falls back to the scope's own handler rather than
					// failing.
					service = this.getScope().getServiceHandler(serviceName);
					if (service == null) {
						service = this.getScope().getHandler();
					}
					// The invoke is renamed so the target receives only the bare method name.
					invoke.setMethodName(method);
				}
				
				if(service == null){
					service = this.getScope().getHandler();
				}
				
				invoke.setTarget(service);
				invoke.invoke();
				
				// A reply is sent only when invoking produced a returnable invoke; its parameters
				// are converted with asValue true.
				if(invoke.getReturnableInvoke() != null) {
					JsonArray array = new JsonArray();
					for(BMParameter p : invoke.getReturnableInvoke().getParams()) {
						array.add(writeValue(p.getValue(), true));
					}
					
					writeToSession(writeInvoke(invoke.getReturnableInvoke().getMethodName(), 
							invoke.getReturnableInvoke().getReturnMethodName(), array));
				}
			break;
			
			case 1: //Connect and register the device
				// The first parameter must be a BMRegistryInfo, or the cast throws.
				BMRegistryInfo rInfo = (BMRegistryInfo)invoke.getParams()[0].getValue();
				
				BMInvoke returnableInvoke = new BMInvoke(invoke.getReturnMethodName());
				
				
				//Use the websockets context path as the app id
				if(!rInfo.getAppId().equals(sessionAttributes.getWebsocketsContextPath())) {
					rInfo.setAppId(sessionAttributes.getWebsocketsContextPath());
				}
				
				// The client always gets a reply carrying true or false; writeValue with false
				// turns the reply invoke into an invoke message.
				if(connectAndRegisterDevice(invoke.getParams())) {
					returnableInvoke.addParameter(new BMParameter(Boolean.valueOf(true)));
					
					writeToSession(writeValue(returnableInvoke, false));
					
					// Other clients are told about the connect only after registration succeeded.
					SecondScreen.getClientNotificationService().onClientConnect(this.getScope(), rInfo);
					
				} else {
					returnableInvoke.addParameter(new BMParameter(Boolean.valueOf(false)));

					writeToSession(writeValue(returnableInvoke, false));
				}
			break;
			
			case 2: //Remove the device and close the session
				// The device is removed and peers are notified before closeNow, which closes the
				// session at once without waiting for queued writes.
				removeDeviceOnDisconnect(sessionAttributes);
				SecondScreen.getClientNotificationService().onClientDisconnect(this.getScope(), sessionAttributes.getBMRegistryInfo());
				
				this.session.closeNow();
			break;
			
			case 3: //Update the registry info
				updateRegistryInfo(sessionAttributes, (BMRegistryInfo) invoke.getParams()[0].getValue());
			break;
			
			case 4: //Return the device list
				
				Object[] parameters = new Object[1];
				
				// The optional first parameter is parsed from its text, so only "true" in any
				// letter case selects hosts; for example "yes" selects non-hosts.
				if(invoke.getParams() != null && invoke.getParams().length > 0) {
					boolean sendHosts = Boolean.valueOf(invoke.getParams()[0].getValue().toString());
					// The recipient array is the single element of parameters, so the client
					// receives it as one nested array argument.
					parameters[0] = collectRecipients(sessionAttributes, sendHosts);
					
				} else {
					parameters[0] = collectRecipients(sessionAttributes, true);
				}
				
				// Because parameters is a plain Object array, invoke converts each element
				// directly, and the inner array becomes a wrapped JSON array.
				this.invoke(invoke.getReturnMethodName(), parameters);
			break;
			
			case 5: //Relay a message to another device
				BMRegistryInfo target = (BMRegistryInfo) invoke.getParams()[0].getValue();
				// The second parameter must be a BMExternalisable message for the target device.
				BMExternalisable message = (BMExternalisable) invoke.getParams()[1].getValue();
				
				SecondScreen.getClientNotificationService().onClientRelayRequest(getScope(), sessionAttributes.getBMRegistryInfo(), target, message);
			break;
			
			case 6: //Set the device visibility
				boolean visible = true;
				boolean notify = true;
				
				// Visibility and notification both default to true; the parameter array must be
				// non-null here, since its length is read.
				if(invoke.getParams().length > 0) {
					visible = Boolean.valueOf(invoke.getParams()[0].getValue().toString());
				}
				
				if(invoke.getParams().length > 1) {
					notify = Boolean.valueOf(invoke.getParams()[1].getValue().toString());
				}
				
				// Only the data manager's device record changes; if no device is found with this
				// id, nothing happens.
				IDevice device = SecondScreen.getDataManager().getDeviceByDeviceId(sessionAttributes.getBMRegistryInfo().getDevice().getDeviceId(), true);
				
				if(device != null) {
					device.setVisible(visible);
					
					// With notify false the visibility change is made silently.
					if(notify) {
						SecondScreen.getClientNotificationService().onClientVisibility(this, visible, notify);
					}
				}
			break;
			
			default:
			break;
			
		}
	}
	
	/**
	 * Returns the registry infos of the visible devices that share the requestor's
	 * remote address, hosts or non-hosts depending on the flag. When hosts are
	 * requested, the remote hosts of the same app are added as well.
	 * 
	 * @param requestor
	 * @param hosts
	 */
	private Object[] collectRecipients(WebsocketsSessionAttributes requestor, boolean hosts) {
		log.debug(WebsocketsStrings.decryptString(""), hosts);
		// Walks every client connection in the scope of the requestor's connection.
		Iterator<IConnection> it = requestor.getConnection().getScope().getClientConnections().iterator();
		BMArray array = new BMArray();
		
		while(it.hasNext()) {
			IConnection conn = it.next();
			log.trace(WebsocketsStrings.decryptString(""), conn);
			if(conn instanceof ISecondScreenCapableConnection) {
				ISecondScreenSessionAttributeStore attributes = ((ISecondScreenCapableConnection)conn).getSecondScreenSessionAttributes();
				
				// Invisible devices are left out of every result.
				if(!attributes.getBMRegistryInfo().getDevice().getVisible()) {
					log.debug(WebsocketsStrings.decryptString(""), conn);
					continue;
				}
				
				// Only devices with the requestor's remote address qualify; the requestor's own
				// attributes always match themselves.
				if(!isSameRemoteAddress(requestor, attributes)) {
					continue;
				}
				
				// Hosts are added only when hosts are requested, and non-hosts only when they are
				// not; a non-host while hosts are requested matches no branch and is dropped.
				if(attributes.getBMRegistryInfo().isHost() && hosts) {
					log.debug(WebsocketsStrings.decryptString(""), conn);
					array.addValue(attributes.getBMRegistryInfo());
				} else if(attributes.getBMRegistryInfo().isHost() && !hosts) {
					log.debug(WebsocketsStrings.decryptString(""), conn);
					continue;
				} else if(!attributes.getBMRegistryInfo().isHost() && !hosts) {
					log.debug(WebsocketsStrings.decryptString(""), conn);
					array.addValue(attributes.getBMRegistryInfo());
				}
			}
		}
		
		if(hosts) {
			
			// Remote hosts are grouped by remote address; only those with the requestor's app id
			// are appended to the local ones.
			List<BMRegistryInfo> synced = SecondScreen.getDataManager().getRemoteHosts().getOrDefault(requestor.getBMRegistryInfo().getRemoteAddress(), Collections.emptyList());
			
			for(BMRegistryInfo r : synced) {
				if(r.getAppId().equals(requestor.getBMRegistryInfo().getAppId())) {
					
					array.addValue(r);
				}
			}
		}
		log.trace(WebsocketsStrings.decryptString("") + array.values.length);
		
		return array.values;
	}
	
	private boolean isSameRemoteAddress(ISecondScreenSessionAttributeStore one, ISecondScreenSessionAttributeStore two) {
		// Compares by string equality, so the first store's remote address must not be null.
		return one.getBMRegistryInfo().getRemoteAddress().equals(two.getBMRegistryInfo().getRemoteAddress());
	}
	
	public void setRemoteAddress(String remoteAddress) {
		// Sets the remote address field inherited from RTMPConnection, which getRemoteAddress
		// returns.
		this.remoteAddress = remoteAddress;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}
	
	/**
	 * Removes the device of this connection from the data manager on 'disconnect'.
	 * 
	 * @param attributes
	 */
	private void removeDeviceOnDisconnect(WebsocketsSessionAttributes attributes) {
		// Removes the device by its id together with this connection's remote address, and needs a
		// registry info with a device in the attributes.
		SecondScreen.getDataManager().removeDeviceById(attributes.getBMRegistryInfo().getDevice().getDeviceId(), getRemoteAddress());
	}
	
	/**
	 * Update the registry info, used after connections to make slight updates.
	 * 
	 * @param attributes
	 * @param registryUpdate
	 */
	private void updateRegistryInfo(WebsocketsSessionAttributes attributes, BMRegistryInfo registryUpdate) {
		log.debug(WebsocketsStrings.decryptString(""), registryUpdate);
		
		BMRegistryInfo current = attributes.getBMRegistryInfo();
		// Updates are ignored before registration or when they name another device id, so a
		// session can only update its own device.
		if(current == null || current.getDevice() == null
				|| !Objects.equals(current.getDevice().getDeviceId(), registryUpdate.getDevice().getDeviceId())) {
			return;
		}
		
		// Only the name and the player counts are copied to the stored device record.
		IDevice device = SecondScreen.getDataManager().getDeviceByDeviceId(registryUpdate.getDevice().getDeviceId(), false);
		
		if(device != null) {
			device.setName(registryUpdate.getDevice().getDeviceName());
			device.setCurrentPlayers(registryUpdate.getCurrentPlayers());
			device.setMaxPlayers(registryUpdate.getMaxPlayers());
			
			// The full update, slot and address included, replaces the session's registry info
			// only when the device record exists.
			attributes.setRegistryInfo(registryUpdate);
			SecondScreen.getClientNotificationService().onClientUpdate(this.getScope(), registryUpdate);
		}
	}
	
	/**
	 * Connects this connection to the scope of the app given in the registry info
	 * and adds the device to the data manager for subsequent lookup.
	 * <p>A requested slot-id of 1 is replaced by one from the data manager.
	 * The device is removed from the data manager again if connecting fails.
	 * 
	 * @param params
	 */
	private boolean connectAndRegisterDevice(BMParameter[] params) {
		WebsocketsSessionAttributes sessionAttributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		
		BMRegistryInfo rInfo = (BMRegistryInfo)params[0].getValue();
		
		// The app id gives the scope path; a trailing suffix is cut by one character, and one
		// fixed path is replaced by the default app id.
		String path = rInfo.getAppId();
		
		log.debug(WebsocketsStrings.decryptString("") + path);
		
		if(path.endsWith(WebsocketsStrings.decryptString(""))) {
			path = path.substring(0, path.length() - 1);
		}
		
		
		if(path.equals(WebsocketsStrings.decryptString(""))) {
			path = SecondScreen.getDefaultAppId();
		}
		
		// An already connected connection skips everything and returns false without changing any
		// state.
		if(!this.isConnected()) {

			log.debug(WebsocketsStrings.decryptString(""));
			
			String host = WebsocketsStrings.decryptString("");
			
			// Sets up the connection with a fixed host, the path and an empty parameter map before
			// the scope lookup.
			setup(host, path, new HashMap<>());
			
			// get the scope
			IGlobalScope global = server.lookupGlobal(host, path);
			// The server must have been set; with no global scope for host and path the method
			// returns false.
			if (global != null) {
				IContext context = global.getContext();
				Object[] connectParams = null;
				IScope newScope = null;
				try {
					// try to lookup existing scope
					newScope = context.resolveScope(global, path);
					
					if (newScope == null) {
						//disconnect, scope creation failed
						return false;
					}
					if (log.isTraceEnabled()) {
						log.trace(WebsocketsStrings.decryptString(""), newScope);
					} else {
						log.debug(WebsocketsStrings.decryptString(""), newScope.getName());
					}
					// Set up the basic
					connectParams = new Object[params.length];
					for (int i = 0; i < params.length; i++) {
						connectParams[i] = params[i].getValue();
					}
					
					// The remote WebSocket address text is trimmed and cut below; the result keys
					// the device in the data manager and in later address comparisons.
					String address = sessionAttributes.getRemoteWebsocketAddress().toString();
					//Strip the leading character if it matches
					if(address.startsWith(WebsocketsStrings.decryptString(""))) {
						address = address.substring(1);
					}
					//Keep only the part before the separator
					if(address.indexOf(WebsocketsStrings.decryptString("")) > 0) {
						address = address.split(WebsocketsStrings.decryptString(""))[0];
					}
					//Replace a private address
					if(NetworkUtil.isPrivate(address)) {
						address = WebsocketsStrings.decryptString("");
					}
					
					rInfo.getDevice().setDomain(path);
					try {
						rInfo.setRemoteAddress(address);
						
					} catch(Exception e) {
						e.printStackTrace();
					}

					// Builds the server-side device record from the registry info, with the
					// creation time in milliseconds and visibility on.
					IDevice srvrDevice = new Device();
					srvrDevice.setAddress(address);
					srvrDevice.setApplicationId(rInfo.getAppId());
					srvrDevice.setCreated(System.currentTimeMillis());
					srvrDevice.setCurrentPlayers(rInfo.getCurrentPlayers());
					srvrDevice.setDeviceId(rInfo.getDevice().getDeviceId());
					srvrDevice.setLocalAddress(rInfo.getDeviceAddress().getAddress());
					srvrDevice.setMaxPlayers(rInfo.getMaxPlayers());
					srvrDevice.setName(rInfo.getDevice().getDeviceName());
					srvrDevice.setRegistry(WebsocketsStrings.decryptString(""));
					srvrDevice.setReliablePort(rInfo.getDeviceAddress().getReliablePort());
					srvrDevice.setUnreliablePort(rInfo.getDeviceAddress().getUnreliablePort());
					srvrDevice.setType(rInfo.getDevice().getDeviceType().getStringId());
					srvrDevice.setVisible(true);
					srvrDevice.setDomain(path);
					
					rInfo.getDevice().setDomain(path);
					
					// Slot id 1 asks the data manager for a slot; a result of 0 fails registration
					// before any device is added.
					if(rInfo.getSlotId() == 1) {
						
						//The requested slotId was 1, get a unique one and set it
						short slotId = SecondScreen.getDataManager().checkSlotId(rInfo, address);
						rInfo.setSlotId(slotId);
						srvrDevice.setSlotId(slotId);
						
						log.debug(WebsocketsStrings.decryptString("") + slotId);
						if(slotId != 0) {
							// The device is added before connecting, so a failed connect must
							// remove it again by id and address.
							if(SecondScreen.getDataManager().addDevice(srvrDevice, true, false)) {
								log.debug(WebsocketsStrings.decryptString(""));
							} else {
								log.debug(WebsocketsStrings.decryptString(""));
								return false;
							}
						} else {
							return false;
						}
						
						if(connect(newScope, connectParams)) {
							log.debug(WebsocketsStrings.decryptString("") + getScope() + WebsocketsStrings.decryptString("") + address);
							
							// The registry info is stored in the session only after connect
							// succeeds, which is what the other commands depend on.
							sessionAttributes.setRegistryInfo(rInfo);
							
							rInfo.getDevice().setDomain(srvrDevice.getDomain());
							return true;
							
						} else {
							log.debug(WebsocketsStrings.decryptString("") + getScope() + WebsocketsStrings.decryptString("") + address);
							
							SecondScreen.getDataManager().removeDeviceById(srvrDevice.getDeviceId(), address);
							
							return false;
						}
						
					} else {
						// Any other slot id is kept as the client sent it.
						if(SecondScreen.getDataManager().addDevice(srvrDevice, true, false)) {
							if(connect(newScope, connectParams)) {
								log.debug(WebsocketsStrings.decryptString("") + getScope() + WebsocketsStrings.decryptString("") + address);
								
								sessionAttributes.setRegistryInfo(rInfo);
								
								return true;
								
							} else {
								log.debug(WebsocketsStrings.decryptString("") + getScope() + WebsocketsStrings.decryptString("") + address);
								
								SecondScreen.getDataManager().removeDeviceById(srvrDevice.getDeviceId(), address);
								
								return false;
							}
							
						} else {
							log.debug(WebsocketsStrings.decryptString(""));
							return false;
						}
					}
					
				} catch (ScopeNotFoundException sme) {
					sme.printStackTrace();
					return false;
				} catch (ScopeShuttingDownException ssde) {
					ssde.printStackTrace();
					return false;
				}
			}
		}
		
		
		// Reached when the connection was already connected or no global scope was found.
		return false;
	}

	
	
	/**
	 * Sets the server used to look up global scopes.
	 * @param server
	 */
	public void setServer(Server server) {
		this.server = server; 
	}

	/** {@inheritDoc} */
	@Override
	public ISecondScreenSessionAttributeStore getSecondScreenSessionAttributes() {
		// Looked up from the session on each call rather than kept in a field.
		return WebsocketsSessionAttributes.getSessionAttributes(session);
	}

	/** {@inheritDoc} */
	@Override
	public SocketAddress getRemoteSocketAddress() {
		return session.getRemoteAddress();
	}

	/** {@inheritDoc} */
	@Override
	public void sendMessage(BMExternalisable message) {
		
		// With asValue false a registry info is sent bare and an invoke becomes a full invoke
		// message.
		writeToSession(writeValue(message, false));
	}

	/** {@inheritDoc} */
	@Override
	public IoSession getSession() {
		return session;
	}

	/** {@inheritDoc} */
	@Override
	public void checkConnection() {
		// Sends an object holding only the current time in milliseconds; unlike invoke messages it
		// carries no type property.
		JsonObject object = new JsonObject();
		object.addProperty(WebsocketsStrings.decryptString(""), System.currentTimeMillis());
		
		writeToSession(object);
	}
}
