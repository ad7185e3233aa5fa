package com.veldano.server.so;

import com.google.gson.JsonObject;
import com.veldano.server.stream.rtsp.RTSPMinaConnection;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IAttributeStore;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectBase;
import org.red5.server.api.so.ISharedObjectListener;
import org.red5.server.api.so.ISharedObjectSecurity;
import org.slf4j.Logger;

/**
 * Wrapper for Red5 to handle SO message dispatch.
 * 
 */
public class SharedObjectMessageWrapper implements IEventListener, ISharedObjectListener {

	private static Logger log = Red5LoggerFactory.getLogger(SharedObjectMessageWrapper.class);

	// reference to parent
	private RTSPMinaConnection conn;

	// reference to the application
	private MultiThreadedApplicationAdapter application;

	// connected shared object
	private ISharedObject sharedObject;

	// name of shared object
	private String name;
	
	// keeps track of whether the connect message was sent
	private AtomicBoolean connectSent = new AtomicBoolean(false);

	/**
	 * Creates a wrapper for the named shared object and registers it with the connection.
	 * 
	 * @param conn
	 *            RTSPMinaConnection
	 * @param application
	 *            MultiThreadedApplicationAdapter
	 * @param name
	 *            name of the shared object
	 */
	public SharedObjectMessageWrapper(RTSPMinaConnection conn, MultiThreadedApplicationAdapter application, String name) {
		this.conn = conn;
		this.name = name;
		this.application = application;
		this.conn.addSharedObjectWrapper(this);
	}

	/**
	 * Create the shared object if all security handlers allow its creation.
	 * 
	 * @return result of the creation, false if creation was not allowed
	 */
	public boolean createSharedObject() {
		log.debug(SharedObjectStrings.text(""), name);
		IScope scope = conn.getScope();
		if (scope != null) {
			for (ISharedObjectSecurity handler : application.getSharedObjectSecurity()) {
				if (!handler.isCreationAllowed(scope, name, false)) {
					return false;
				}
			}
		}
		return application.createSharedObject(scope, name, false);
	}

	/**
	 * Try and connect to shared object by name and register listeners.
	 * 
	 * @return Connected shared object
	 */
	public ISharedObject connect() {
		log.debug(SharedObjectStrings.text(""));

		IScope scope = conn.getScope();
		if (scope != null && name != null) {
			log.info(SharedObjectStrings.text(""));
			ISharedObject requested = application.getSharedObject(scope, name);
			for (ISharedObjectSecurity handler : application.getSharedObjectSecurity()) {
				if (!handler.isConnectionAllowed(requested)) {
					return null;
				}
			}
			log.debug(SharedObjectStrings.text(""));
			sharedObject = requested;
			// do common-connect logic
			sharedObject.acquire();
			// add the shared object listener
			sharedObject.addSharedObjectListener(this);
			sharedObject.addEventListener(conn);
			sharedObject.beginUpdate();
			sharedObject.setDirty(true);
			sharedObject.endUpdate();
		}
		log.debug(SharedObjectStrings.text(""), String.valueOf(sharedObject));
		return sharedObject;
	}

	/**
	 * Dispatch SO message to app, for external handling.
	 * 
	 * @param message
	 *            message holding the handler name and its arguments
	 * @return true if handled, false otherwise
	 */
	public boolean send(Map<String, Object> message) {
		// check with the security stuff first
		Set<ISharedObjectSecurity> handlers = application.getSharedObjectSecurity();
		List<?> arguments = (List<?>) message.get(SharedObjectStrings.text(""));
		String handler = message.get(SharedObjectStrings.text("")).toString();
		log.debug(SharedObjectStrings.text(""), handler, arguments);
		for (ISharedObjectSecurity security : handlers) {
			if (!security.isSendAllowed(sharedObject, handler, arguments)) {
				log.warn(SharedObjectStrings.text(""));
				return false;
			}
		}
		log.debug(SharedObjectStrings.text(""), handler, arguments.size());
		if (sharedObject == null) {
			return false;
		}
		sharedObject.sendMessage(handler, arguments);
		return true;
	}

	/**
	 * Set a property on the shared object; the update is sent out to all listeners.
	 * 
	 * @param message
	 *            message holding the property name and value
	 * @return true if the update was applied, false otherwise
	 */
	public boolean setProperty(Map<String, Object> message) {
		log.debug(SharedObjectStrings.text(""));
		// Property name
		String key = message.get(SharedObjectStrings.text("")).toString();
		// Property value
		Object val = message.get(SharedObjectStrings.text(""));
		// check with the security stuff first
		Set<ISharedObjectSecurity> handlers = application.getSharedObjectSecurity();
		for (ISharedObjectSecurity security : handlers) {
			if (!security.isWriteAllowed(sharedObject, key, val)) {
				log.warn(SharedObjectStrings.text(""));
				return false;
			}
		}
		if (sharedObject == null) {
			return false;
		}
		// update the property/attribute
		sharedObject.beginUpdate();
		sharedObject.setAttribute(key, val);
		sharedObject.endUpdate();
		return true;
	}

	/**
	 * Remove all listeners and event handlers, release the shared object since this wrapper will be discarded.
	 */
	public void close() {
		log.debug(SharedObjectStrings.text(""));
		if (sharedObject != null) {
			sharedObject.removeEventListener(conn);
			// remove the shared object listener
			sharedObject.removeSharedObjectListener(this);
			// release
			sharedObject.release();
			sharedObject = null;
		}
	}

	public void onSharedObjectClear(ISharedObjectBase so) {
		log.debug(SharedObjectStrings.text(""));
		JsonObject message = new JsonObject();
		message.addProperty(SharedObjectStrings.text(""), name);
		message.addProperty(SharedObjectStrings.text(""), sharedObject.getVersion());
		// send the name and version as JSON
		conn.sendSharedObjectMessage(SharedObjectStrings.text(""), message.toString());
	}

	public void onSharedObjectConnect(ISharedObjectBase so) {
		if (connectSent.compareAndSet(false, true)) {
			log.debug(SharedObjectStrings.text(""));
			// construct msg
			String msg = JSONConverter.toJson(name, so.getVersion(), so.isPersistent(), so.getAttributes());
			log.info(SharedObjectStrings.text(""), msg);				
			// send msg
			conn.sendSharedObjectMessage(SharedObjectStrings.text(""), msg);
		}
	}

	public void onSharedObjectDelete(ISharedObjectBase so, String key) {
		log.debug(SharedObjectStrings.text(""));
	}

	public void onSharedObjectDisconnect(ISharedObjectBase so) {
		log.debug(SharedObjectStrings.text(""));
	}

	public void onSharedObjectSend(ISharedObjectBase so, String key, List<?> arg) {
		log.debug(SharedObjectStrings.text(""));
	}

	public void onSharedObjectUpdate(ISharedObjectBase so, IAttributeStore values) {
		log.debug(SharedObjectStrings.text(""));
	}

	public void onSharedObjectUpdate(ISharedObjectBase so, Map<String, Object> map) {
		log.debug(SharedObjectStrings.text(""));
	}

	public void onSharedObjectUpdate(ISharedObjectBase so, String key, Object val) {
		log.debug(SharedObjectStrings.text(""));
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	@Override
	public void notifyEvent(IEvent event) {
		log.debug(SharedObjectStrings.text(""));
	}

	public static void main(String[] args) {
	}

}
