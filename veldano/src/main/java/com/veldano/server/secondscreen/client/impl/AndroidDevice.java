/*
 * A device of type ANDROID, fixed by its no-argument constructor; its other fields are filled
 * later, as by readExternal.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class AndroidDevice extends AbstractDevice {

	private static final long serialVersionUID = 29217477525322L;

	public AndroidDevice() {
		super(BMDeviceType.ANDROID);
	}

}
