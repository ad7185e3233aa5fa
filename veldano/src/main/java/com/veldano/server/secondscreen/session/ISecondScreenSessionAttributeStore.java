package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

/**
 * What a second screen session knows of its device.
 */
public interface ISecondScreenSessionAttributeStore {

	BMRegistryInfo getBMRegistryInfo();

}
