/*
 * A device of type IPHONE, fixed by its no-argument constructor; its other fields are filled
 * later, as by readExternal.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class IPhoneDevice extends AbstractDevice {

	private static final long serialVersionUID = 8030033110518L;

	public IPhoneDevice() {
		super(BMDeviceType.IPHONE);
	}

}
