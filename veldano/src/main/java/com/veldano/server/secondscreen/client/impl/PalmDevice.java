/*
 * A device of type PALM, fixed by its no-argument constructor; its other fields are filled later,
 * as by readExternal.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class PalmDevice extends AbstractDevice {

	private static final long serialVersionUID = 19328529206848L;

	public PalmDevice() {
		super(BMDeviceType.PALM);
	}

}
