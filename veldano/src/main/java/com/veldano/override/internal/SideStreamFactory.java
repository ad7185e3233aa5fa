package com.veldano.override.internal;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

import org.red5.server.api.scope.IScope;

/**
 * This interface is used create side streams
 * from a main stream
 *
 */
public interface SideStreamFactory{

	/**
	 * Called to create a new stream from an existing stream.
	 * @param scope the scope of the new stream
	 * @param name the name of the new stream
	 * @param parent the existing stream
	 * @return the created side stream
	 */
	public ISideStream create(IScope scope, String name, ProStream parent) throws Exception;

}
