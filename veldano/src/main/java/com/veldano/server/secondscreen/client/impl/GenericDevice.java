package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

/**
 * A device of any type, built from its parts (a cluster message or a websockets registration).
 */
public class GenericDevice extends AbstractDevice {

	private static final long serialVersionUID = 6650412961253021871L;

	/**
	 * @param type the type's string id (its ordinal)
	 */
	public GenericDevice(String id, String name, String type) {
		super(BMDeviceType.values()[Integer.parseInt(type)]);
		this.deviceId = id;
		this.deviceName = name;
	}

}
