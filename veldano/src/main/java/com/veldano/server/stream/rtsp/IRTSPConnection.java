package com.veldano.server.stream.rtsp;

import org.apache.mina.core.session.IoSession;

/**
 * A connection served over an RTSP session.
 */
public interface IRTSPConnection {

	IoSession getIOSession();

	String getSessionId();

}
