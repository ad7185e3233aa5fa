/*
 * Contract for finding stream provisions by context path and stream name, with variants per node,
 * per publisher and per whole context path.
 */
package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks up stream provisions.
 */
public interface ProvisionIndex {

	/**
	 * Interface fields are static and final, so this one list is a registry shared by every
	 * implementation and caller.
	 */
	List<ProvisionIndex> providers = new CopyOnWriteArrayList<ProvisionIndex>();

	Provision resolveProvision(String contextPath, String streamName);

	Provision getProvisionForNode(String contextPath, int version, String streamName, String guid);

	Provision getProvisionForPublisher(String contextPath, String streamName);

	List<Provision> resolveProvisions(String contextPath);

}
