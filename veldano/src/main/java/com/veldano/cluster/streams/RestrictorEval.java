package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.api.IConnection;

/**
 * Names the restriction (region) that applies to a connection.
 */
public interface RestrictorEval {

	List<RestrictorEval> restrictions = new CopyOnWriteArrayList<RestrictorEval>();

	String getRestriction(IConnection conn);

}
