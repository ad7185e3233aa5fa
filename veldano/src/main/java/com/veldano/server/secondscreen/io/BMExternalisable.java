package com.veldano.server.secondscreen.io;

import java.io.IOException;

/**
 * An object that writes itself to and reads itself from a BMStream; its class id names it in the BMRegistry.
 */
public interface BMExternalisable {

	void readExternal(BMStream in) throws IOException, ClassNotFoundException;

	void writeExternal(BMStream out) throws IOException;

	short getClassId();

}
