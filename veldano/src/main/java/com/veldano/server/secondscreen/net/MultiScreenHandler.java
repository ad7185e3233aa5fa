package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.IDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMPacketType;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMArray;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.secondscreen.session.ISecondScreenSessionAttributeStore;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.Server;
import org.red5.server.api.IConnection;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.exception.ScopeNotFoundException;
import org.red5.server.exception.ScopeShuttingDownException;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.BaseRTMPHandler;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.ChunkSize;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.so.SharedObjectMessage;
import org.slf4j.Logger;

/**
 * The RTMP protocol handler for Multiscreen requests.
 */
public class MultiScreenHandler extends BaseRTMPHandler {
	
	protected static Logger log = Red5LoggerFactory.getLogger(MultiScreenHandler.class);
	
	private Server server;
	
	/** {@inheritDoc} */
	@Override
	public void messageReceived(RTMPConnection conn, Packet msg) { 
		log.debug(MultiScreenStrings.decodeString(""), msg.toString());
		if (msg instanceof BMPacket) {
			BMPacket pack = (BMPacket) msg;
			// this will either be a registration invoke or a command invoke
			Object packetData = pack.getPayload();
			
			if (packetData instanceof BMInvoke) {
				dispatchInvoke(conn, (BMInvoke) packetData);
			}
		}
	}
	
	/**
	 * Dispatches a method invoke up the chain
	 * 
	 * @param conn
	 * @param invoke
	 */
	private void dispatchInvoke(RTMPConnection conn, BMInvoke invoke) {
		log.debug(MultiScreenHandlerStrings.decodeString("") + invoke.getMethodName());
		Iterator<String> serviceNames = null;
		Object service = null;
		
		// retrieve the registry info from the connection
		SecondScreenSessionAttributes attrs = SecondScreenSessionAttributes.getSessionAttributes((MultiscreenMinaConnection) conn);
		// client's remote address
		String remoteAddress = attrs.getRemoteSocketAddress().toString();
		if (remoteAddress.startsWith(MultiScreenHandlerStrings.decodeString(""))) {
			// remove leading slash
			remoteAddress = remoteAddress.substring(1);
		}
		// check for trailing info (port, etc)
		if (remoteAddress.indexOf(MultiScreenHandlerStrings.decodeString("")) > 0) {
			// split it out
			remoteAddress = remoteAddress.split(MultiScreenHandlerStrings.decodeString(""))[0];
		}
		// final check
		if (!remoteAddress.equals(MultiScreenHandlerStrings.decodeString("")) && NetworkUtil.isPrivate(remoteAddress)) {
			remoteAddress = MultiScreenHandlerStrings.decodeString("");
		}		
		// command code
		int commandCode = getCommandCode(invoke.getMethodName());
		log.debug(MultiScreenHandlerStrings.decodeString("") + commandCode);
		switch (commandCode) {
			case 0:
				if (invoke.getMethodName().indexOf(MultiScreenHandlerStrings.decodeString("")) > 0) {
					// service bound invoke
					service = null;
					String serviceName = invoke.getMethodName().substring(0, invoke.getMethodName().indexOf(MultiScreenHandlerStrings.decodeString("")));
					String serviceMethodName = invoke.getMethodName().substring(invoke.getMethodName().indexOf(MultiScreenHandlerStrings.decodeString("")) + 1);
					log.debug(MultiScreenHandlerStrings.decodeString("") + serviceName + MultiScreenHandlerStrings.decodeString("") + serviceMethodName);
					if (conn.getScope() != null && conn.getScope().getServiceHandlerNames() != null) {						
						serviceNames = conn.getScope().getServiceHandlerNames().iterator();
						log.debug(MultiScreenHandlerStrings.decodeString("") + conn.getScope().getName());
						while (serviceNames.hasNext()) {
							// loop through the service names
							log.debug(MultiScreenHandlerStrings.decodeString("") + serviceNames.next());
						}		
						service = conn.getScope().getServiceHandler(serviceName);
						if (service == null) {
							// use the scope's handler
							service = conn.getScope().getHandler();
						}
						invoke.setMethodName(serviceMethodName);
					} else {
						log.debug(MultiScreenHandlerStrings.decodeString(""));
					}
				}
				if (service == null && conn.getScope() != null) {
					service = conn.getScope().getHandler();
				}
				if (service != null) {
					invoke.setTarget(service);
					invoke.invoke();
					// if method invoked has a return, send it
					if (invoke.getReturnableInvoke() != null) {
						((MultiscreenMinaConnection) conn).sendMessage(invoke.getReturnableInvoke());
					}
				}
				break;
			case 1: // REGISTRATION
				Object registrationParam = paramValue(invoke, 0);
				if (!(registrationParam instanceof BMRegistryInfo)) {
					break;
				}
				BMRegistryInfo bmRegistryInfo = (BMRegistryInfo) registrationParam;
				// set the remote address
				try {
					bmRegistryInfo.setRemoteAddress(remoteAddress);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// server's reply method name
				String replyMethodName = invoke.getReturnMethodName();
				// server reply
				BMInvoke reply = new BMInvoke(replyMethodName);				
				// packet to return
				BMPacket replyPack = new BMPacket();
				replyPack.setChannel(3);
				replyPack.setPacketType(BMPacketType.DATA);
				replyPack.setSequence(attrs.getNextSequenceNumber());
				replyPack.setMessage(reply);
				replyPack.setChannel(3);
				// set the device id
				replyPack.setDeviceId(bmRegistryInfo.getDevice().getDeviceId());
				replyPack.setDeviceName(bmRegistryInfo.getDevice().getDeviceName());
				replyPack.setDeviceType(bmRegistryInfo.getDevice().getDeviceType());
				replyPack.setTimestamp(System.currentTimeMillis());
				// register the connection				
				if (registerConnection(conn, invoke.getParams())) {
					// report success to the client
					reply.addParameter(new BMParameter(true));
					// create a stream
					BMStream stream = new BMStream();
					stream.writeObject(replyPack);
					stream.close();
					ByteBuffer bb = stream.getBuffer();
					byte[] b = new byte[bb.limit()];
					bb.get(b);
					bb.flip();
					IoBuffer buf = IoBuffer.wrap(b);
					// write the data
					attrs.getSession().write(buf);
					// notify our listeners
					SecondScreen.getClientNotificationService().onClientConnect(conn.getScope(), bmRegistryInfo);
				} else {
					// report failure to the client
					reply.addParameter(new BMParameter(false));
					// create a stream
					BMStream stream = new BMStream();
					stream.writeObject(replyPack);
					stream.close();
					ByteBuffer bb = stream.getBuffer();
					byte[] b = new byte[bb.limit()];
					bb.get(b);
					bb.flip();					
					// write the data
					attrs.getSession().write(IoBuffer.wrap(bb));
				}
				break;
			case 2: // DISCONNECT
				removeDevice(attrs);
				break;
			case 3: // UPDATE
				Object updateParam = paramValue(invoke, 0);
				if (!(updateParam instanceof BMRegistryInfo)) {
					break;
				}
				try {
					((BMRegistryInfo) updateParam).setRemoteAddress(remoteAddress);
				} catch (Exception e) {
					e.printStackTrace();
				}		
				updateDevice(attrs, (BMRegistryInfo) updateParam);
				break;
			case 4: // GET REGISTRIES
				BMArray registryBundle = null;
                Object includeParam = paramValue(invoke, 0);
                if( includeParam != null ) {                	
                    registryBundle = collectRegistryInfos(attrs, Boolean.valueOf(includeParam.toString()));
                } else {
                    registryBundle = collectRegistryInfos(attrs, true);
                }
                BMInvoke methodResult = new BMInvoke(invoke.getReturnMethodName());
                methodResult.addParameter(new BMParameter(registryBundle));
                ((MultiscreenMinaConnection) conn).sendMessage(methodResult);
				break;
			case 5: // RELAY TO CLIENTS
				Object senderParam = paramValue(invoke, 0);
				Object payloadParam = paramValue(invoke, 1);
				if (!(senderParam instanceof BMRegistryInfo) || !(payloadParam instanceof BMExternalisable)) {
					break;
				}
				BMRegistryInfo sender = (BMRegistryInfo) senderParam;
				try {
					sender.setRemoteAddress(remoteAddress);
				} catch (Exception e) {
					e.printStackTrace();
				}				
				BMExternalisable payload = (BMExternalisable) payloadParam;
				// notify the app service
				SecondScreen.getClientNotificationService().onClientRelayRequest(conn.getScope(), attrs.getBMRegistryInfo(), sender, payload);
				break;
			case 6: // VISIBILITY UPDATE
				// visibility boolean
				boolean visible = false;
				boolean informTheApp = true;
				Object visibleParam = paramValue(invoke, 0);
				if (visibleParam != null) {
					visible = Boolean.valueOf(visibleParam.toString());
				}
				Object informParam = paramValue(invoke, 1);
				if (informParam != null) {
					informTheApp = Boolean.valueOf(informParam.toString());
				}
				// get the device from the data manager
				IDevice device = SecondScreen.getDataManager().getDeviceByDeviceId(attrs.getBMRegistryInfo().getDevice().getDeviceId(), true);
				if (device != null) {
					// set visibility
					device.setVisible(visible);
					// notify the app service 
					if (informTheApp) {
						SecondScreen.getClientNotificationService().onClientVisibility(conn, visible, informTheApp);
					}
				}
				break;
		}
	}
	
	/**
	 * Returns the value of the invoke parameter at the given index, or null if there is none.
	 * 
	 * @param invoke
	 * @param index
	 * @return parameter value or null
	 */
	private static Object paramValue(BMInvoke invoke, int index) {
		BMParameter[] params = invoke.getParams();
		if (params == null || index < 0 || index >= params.length || params[index] == null) {
			return null;
		}
		return params[index].getValue();
	}
	
	/**
	 * Updates a devices info.
	 * 
	 * @param attrs
	 * @param bmRegistryInfo
	 */
	private void updateDevice(SecondScreenSessionAttributes attrs, BMRegistryInfo bmRegistryInfo) {
		log.debug(MultiScreenHandlerStrings.decodeString(""), bmRegistryInfo);
		// a session updates only the device it registered (BMRegistryInfo.equals compares the device ids)
		if (!bmRegistryInfo.equals(attrs.getBMRegistryInfo())) {
			return;
		}
		IDevice device = SecondScreen.getDataManager().getDeviceByDeviceId(bmRegistryInfo.getDevice().getDeviceId(), false);
		if (device != null) {
			// update name
			device.setName(bmRegistryInfo.getDevice().getDeviceName()); 
			// update player details
			device.setCurrentPlayers(bmRegistryInfo.getCurrentPlayers());
			device.setMaxPlayers(bmRegistryInfo.getMaxPlayers());			
			// update registry info
			attrs.setBMRegistryInfo(bmRegistryInfo);
			// notify service listeners of this event
			SecondScreen.getClientNotificationService().onClientUpdate(attrs.getConnection().getScope(), bmRegistryInfo);
		}
	}
	
	/**
	 * Removes a devices custom attributes from the data store.
	 * 
	 * @param attrs
	 */
	private void removeDevice(SecondScreenSessionAttributes attrs) {
		// delegate to data manager
		SecondScreen.getDataManager().removeDeviceById(attrs.getBMRegistryInfo().getDevice().getDeviceId(), attrs.getConnection().getRemoteAddress());		
	}
	
	/**
	 * Collects the registry infos of the visible clients in the connection's scope that share its remote address,
	 * hosts when remotes are included and players otherwise; when remotes are included the remote hosts with the
	 * same app id are added too.
	 * 
	 * @param attrs
	 * @param includeRemotes
	 * @return array of registry infos
	 */
	private BMArray collectRegistryInfos(SecondScreenSessionAttributes attrs, boolean includeRemotes) {
		IScope scope = attrs.getConnection().getScope();
		log.debug(MultiScreenHandlerStrings.decodeString("") + includeRemotes + MultiScreenHandlerStrings.decodeString("") + scope.getContextPath());
		Iterator<IConnection> it = scope.getClientConnections().iterator();
		BMArray registries = new BMArray();
		while (it.hasNext()) {
			IConnection conn = it.next();
			log.debug(MultiScreenHandlerStrings.decodeString(""), conn);
			if (conn instanceof ISecondScreenCapableConnection) {							
				ISecondScreenSessionAttributeStore store = ((ISecondScreenCapableConnection)conn).getSecondScreenSessionAttributes();	
				if (store.getBMRegistryInfo().getDevice().getVisible() == true) {
					if (sharesRemoteAddress(attrs, store)) {
						if (store.getBMRegistryInfo().isHost() && includeRemotes) {
							// client is host
							registries.addValue(store.getBMRegistryInfo());
						} else if (store.getBMRegistryInfo().isHost() && !includeRemotes) {
							// do nothing. client is registry
						} else if (!store.getBMRegistryInfo().isHost() && !includeRemotes) {
							// client is player
							registries.addValue(store.getBMRegistryInfo());
						} else if (!store.getBMRegistryInfo().isHost() && includeRemotes) {
							// do nothing. client is player
						}
					}
				}
			}
		}
		if (includeRemotes) {
			// add external hosts
			Map<String, List<BMRegistryInfo>> registryMap = SecondScreen.getDataManager().getRemoteHosts();
			log.debug(MultiScreenHandlerStrings.decodeString("") + registryMap.size());
			List<BMRegistryInfo> remoteRegistries = registryMap.get(attrs.getBMRegistryInfo().getRemoteAddress());
			if (remoteRegistries != null) {
				for (BMRegistryInfo bm : remoteRegistries) {
					if (bm.getAppId().equals(attrs.getBMRegistryInfo().getAppId())) {
						log.debug(MultiScreenHandlerStrings.decodeString(""));
						registries.addValue(bm);
					}
				}
			}
		}
		log.debug(MultiScreenHandlerStrings.decodeString("") + registries.values.length);
		return registries;
	}
	
	/**
	 * Returns true if both connections share the same remote address
	 * 
	 * @param host
	 * @param player
	 * @return
	 */
	private boolean sharesRemoteAddress(ISecondScreenSessionAttributeStore host, ISecondScreenSessionAttributeStore player) {
		// make sure both come from the same computer (or lan)
		return (host.getBMRegistryInfo().getRemoteAddress().equals(player.getBMRegistryInfo().getRemoteAddress()));
	}
	
	/**
	 * Connects and registers the connection to the designated application. If appId isn't provided the scope falls back to the
	 * defaultScope application id value.
	 * 
	 * @param conn
	 * @param params
	 */
	private boolean registerConnection(RTMPConnection conn, BMParameter[] params) {
		String host = MultiScreenStrings.decodeString("");
		SecondScreenSessionAttributes attrs = SecondScreenSessionAttributes.getSessionAttributes((MultiscreenMinaConnection) conn);
		BMRegistryInfo bmRegistryInfo = (BMRegistryInfo) params[0].getValue();
		String appId = bmRegistryInfo.getAppId();
		log.info(MultiScreenStrings.decodeString("") + appId);		
		if (appId == null) {
			// return to the default
			appId = SecondScreen.getDefaultAppId(); 
		}
		// trim trailing slash
		if (appId.endsWith(MultiScreenStrings.decodeString(""))) {
			appId = appId.substring(0, appId.length() - 1);
		}
		// certain app ids fall back to the default
		if (appId.equals(MultiScreenStrings.decodeString(""))) {
			appId = SecondScreen.getDefaultAppId();
		} else if (appId.equals(MultiScreenStrings.decodeString(""))) {
			appId = SecondScreen.getDefaultAppId();
		}		
		// trim leading slash
		if (appId.startsWith(MultiScreenStrings.decodeString(""))) {
			appId = appId.substring(1);
		}
		if (!conn.isConnected()) {
			log.debug(MultiScreenStrings.decodeString("") + appId);
			// setup the connection by providing path scope string and application id, the application id will normally be the same as the scope name, but
			// isn't required to be so
			Map<String, Object> config = new HashMap<String, Object>();
			config.put(MultiScreenStrings.decodeString(""), appId);
			conn.setup(host, appId, config);
			// get the requested scope
			IGlobalScope global = server.lookupGlobal(host, appId);
			if (global != null) {
				// global scope found
				IContext context = global.getContext();
				IScope scope = null;
				try {
					scope = context.resolveScope(global, appId);
					if (scope != null) {
						// scope found, attempt to connect
						if (log.isTraceEnabled()) {
							log.trace(MultiScreenStrings.decodeString(""), scope);
						} else {
							log.debug(MultiScreenStrings.decodeString(""), scope.getName());
						}
						// set params
						Object[] paramValues = new Object[params.length];
						for (int i = 0; i < params.length; i++) {
							// collect the raw parameter values
							paramValues[i] = params[i].getValue();
						}
						
						// client's remote address
						String remoteAddress = attrs.getRemoteSocketAddress().toString();
						if (remoteAddress.startsWith(MultiScreenStrings.decodeString(""))) {
							// remove leading slash
							remoteAddress = remoteAddress.substring(1);
						}
						// check for trailing info (port, etc)
						if (remoteAddress.indexOf(MultiScreenStrings.decodeString("")) > 0) {
							// split it out
							remoteAddress = remoteAddress.split(MultiScreenStrings.decodeString(""))[0];
						}
						// final check
						if (!remoteAddress.equals(MultiScreenStrings.decodeString("")) && NetworkUtil.isPrivate(remoteAddress)) {
							remoteAddress = MultiScreenStrings.decodeString("");
						}
												
						IDevice device = null;
						// set the app id
						bmRegistryInfo.getDevice().setDomain(appId);
						try {
							bmRegistryInfo.setRemoteAddress(remoteAddress);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// create the device record
						device = new Device();
						device.setAddress(remoteAddress);
						device.setApplicationId(bmRegistryInfo.getAppId());
						device.setCreated(System.currentTimeMillis());
						device.setCurrentPlayers(bmRegistryInfo.getCurrentPlayers());
						device.setDeviceId(bmRegistryInfo.getDevice().getDeviceId());
						device.setLocalAddress(bmRegistryInfo.getDeviceAddress().getAddress());
						device.setMaxPlayers(bmRegistryInfo.getMaxPlayers());
						device.setName(bmRegistryInfo.getDevice().getDeviceName());
						device.setRegistry(SecondScreen.getRegistryId());
						device.setReliablePort(bmRegistryInfo.getDeviceAddress().getReliablePort());
						device.setUnreliablePort(bmRegistryInfo.getDeviceAddress().getUnreliablePort());
						device.setType(bmRegistryInfo.getDevice().getDeviceType().getStringId());
						// visible
						device.setVisible(true);
						// update the attrs application id
						device.setDomain(appId);
						bmRegistryInfo.getDevice().setDomain(appId);
						// set the new remote socket address
						try {
							bmRegistryInfo.setRemoteAddress(remoteAddress);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// if client will host attempt to reserve a slot id
						if (bmRegistryInfo.getSlotId() == 1) {
							short slotId = SecondScreen.getDataManager().checkSlotId(bmRegistryInfo, remoteAddress);
							// sets registry info slot id
							bmRegistryInfo.setSlotId(slotId);
							// set the slot id
							device.setSlotId(slotId);
							log.debug(MultiScreenStrings.decodeString("") + slotId);
							if (slotId == 0) {
								// no slot available
								return false;
							}
							if (SecondScreen.getDataManager().addDevice(device, true, false)) {
								log.debug(MultiScreenStrings.decodeString(""));
								if (conn.connect(scope, paramValues)) {
									log.debug(MultiScreenStrings.decodeString("") + conn.getScope() + MultiScreenStrings.decodeString("") + remoteAddress);
									try {
										bmRegistryInfo.setRemoteAddress(remoteAddress);
									} catch (Exception e) {
										e.printStackTrace();
									}
									attrs.setBMRegistryInfo(bmRegistryInfo);
									// set the application id
									bmRegistryInfo.getDevice().setDomain(device.getDomain());
									return true;
								} else {
									log.debug(MultiScreenStrings.decodeString("") + conn.getScope() + MultiScreenStrings.decodeString("") + remoteAddress);
									SecondScreen.getDataManager().removeDeviceById(device.getDeviceId(), remoteAddress);
									return false;
								}
							} else {
								// device could not be added
								log.debug(MultiScreenStrings.decodeString("") + conn.getSessionId());
								return false;
							}
						} else {
							// player clients don't use slot ids
							if (SecondScreen.getDataManager().addDevice(device, true, false)) {
								if (conn.connect(scope, paramValues)) {
									log.debug(MultiScreenStrings.decodeString("") + conn.getScope() + MultiScreenStrings.decodeString("") + remoteAddress);
									attrs.setBMRegistryInfo(bmRegistryInfo);
									return true;
								} else {
									log.debug(MultiScreenStrings.decodeString("") + conn.getScope() + MultiScreenStrings.decodeString("") + remoteAddress);
									SecondScreen.getDataManager().removeDeviceById(device.getDeviceId(), remoteAddress);
									return false;
								}
							} else {
								log.debug(MultiScreenStrings.decodeString(""));
								return false;
							}
						}											
					}
				} catch (ScopeNotFoundException e) {
					e.printStackTrace();
				} catch (ScopeShuttingDownException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	public String readIP(SecondScreenSessionAttributes attrs) {
		// return the remote ip
		String remoteAddress = attrs.getRemoteSocketAddress().toString();
		if (remoteAddress.startsWith(MultiScreenStrings.decodeString(""))) {
			// remove leading slash
			remoteAddress = remoteAddress.substring(1);
		}
		remoteAddress = remoteAddress.split(MultiScreenStrings.decodeString(""))[0];
		if (NetworkUtil.isPrivate(remoteAddress)) {			
			remoteAddress = MultiScreenStrings.decodeString("");
		}
		return remoteAddress;
	}
		
	/**
	 * 0 method
	 * 1 registration
	 * 2 disconnect
	 * 3 update
	 * 4 registry request
	 * 5 send to other clients
	 * 6 visibility update
	 * 
	 * @param commandName
	 * @return
	 */
	private int getCommandCode(String commandName) {
		if (commandName.equals(MultiScreenHandlerStrings.decodeString(""))) {
			return 1;
		}
		if (commandName.equals(MultiScreenHandlerStrings.decodeString(""))) {
			return 2;
		}
		if (commandName.equals(MultiScreenHandlerStrings.decodeString(""))) {
			return 3;
		}
		if (commandName.equals(MultiScreenHandlerStrings.decodeString(""))) {
			return 4;
		}
		if (commandName.equals(MultiScreenHandlerStrings.decodeString(""))) {
			return 5;
		}
		if (commandName.equals(MultiScreenHandlerStrings.decodeString(""))) {
			return 6;
		}
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	protected void onChunkSize(RTMPConnection conn, Channel channel, Header source, ChunkSize chunkSize) {
		log.debug(MultiScreenStrings.decodeString(""));
		
	}

	/** {@inheritDoc} */
	@Override
	protected void onCommand(RTMPConnection conn, Channel channel, Header source, ICommand command) {
		log.debug(MultiScreenStrings.decodeString(""));
		
	}

	/** {@inheritDoc} */
	@Override
	protected void onPing(RTMPConnection conn, Channel channel, Header source, Ping ping) {
		log.debug(MultiScreenStrings.decodeString(""));
		
	}

	/** {@inheritDoc} */
	@Override
	protected void onSharedObject(RTMPConnection conn, Channel channel, Header source, SharedObjectMessage message) {
		log.debug(MultiScreenHandlerStrings.decodeString(""));		
	}
	
	/**
	 * Setter for property 'server'.
	 *
	 * @param server Value to set for property 'server'.
	 */
	public void setServer(Server server) {
		this.server = server;
	}
		
}
