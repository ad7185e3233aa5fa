package com.veldano.override;

import java.io.IOException;

import org.red5.server.messaging.AbstractPipe;
import org.red5.server.messaging.IMessage;

/**
 * Pipe that stands for subscribers served outside the stream's own pipes (side-stream subscribers); it carries no
 * messages.
 */
public class NullSubscriberPipe extends AbstractPipe {

	public IMessage pullMessage() throws IOException {
		return null;
	}

	public IMessage pullMessage(long wait) {
		return null;
	}

	public void pushMessage(IMessage message) throws IOException {
	}

}
