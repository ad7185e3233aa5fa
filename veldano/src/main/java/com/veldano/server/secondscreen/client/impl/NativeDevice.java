/*
 * A device of type NATIVE, fixed by its no-argument constructor; its other fields are filled
 * later, as by readExternal.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class NativeDevice extends AbstractDevice {

	private static final long serialVersionUID = 18400933657233L;

	public NativeDevice() {
		super(BMDeviceType.NATIVE);
	}

}
