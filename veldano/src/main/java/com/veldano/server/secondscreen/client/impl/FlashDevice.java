/*
 * A device of type FLASH, fixed by its no-argument constructor; its other fields are filled later,
 * as by readExternal.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class FlashDevice extends AbstractDevice {

	private static final long serialVersionUID = 14177692472977L;

	public FlashDevice() {
		super(BMDeviceType.FLASH);
	}

}
