package com.veldano.override;

import org.red5.server.messaging.IConsumer;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.OOBControlMessage;

/**
 * Consumer that stands for a side-stream subscriber in pipe connection events; it ignores control messages.
 */
public class NullConsumer implements IConsumer {

	public void onOOBControlMessage(IMessageComponent source, IPipe pipe, OOBControlMessage oobCtrlMsg) {
	}

}
