package com.veldano.server.html5.websockets.net.response;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Data the decoder has to send back on the session by itself, such as a pong.
 * An IoBuffer, since the encoder passes nothing else on.
 */
public interface IAppDataResponse {

	IoBuffer getResponse();

}
