/*
 * A device of type UNITY, fixed by its no-argument constructor; its other fields are filled later,
 * as by readExternal.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class UnityDevice extends AbstractDevice {

	private static final long serialVersionUID = 10034585268487L;

	public UnityDevice() {
		super(BMDeviceType.UNITY);
	}

}
