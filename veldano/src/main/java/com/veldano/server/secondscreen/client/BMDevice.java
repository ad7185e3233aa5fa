/*
 * Contract of a device that writes itself through BMExternalisable; id, name and type can only be
 * read here, while address, domain, visibility and local ip can also be set.
 */
package com.veldano.server.secondscreen.client;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.object.BMAddress;

/**
 * A device as it describes itself on the wire.
 */
public interface BMDevice extends BMExternalisable {

	String getDeviceId();

	String getDeviceName();

	BMDeviceType getDeviceType();

	void setAddress(BMAddress address);

	void setDomain(String domain);

	boolean getVisible();

	void setVisible(boolean visible);

	String getLocalIpAddress();

	void setLocalIpAddress(String localIpAddress);

}
