package com.veldano.server.stream.rtsp;

/**
 * Hands a packet group, or raw bytes, of a side stream to one subscriber; a subscriber that fails is removed
 * and its connection closed.
 */
class SubscriberDispatchTask implements Runnable {

	RTSPSideStreamSubscriber subscriber;

	SideStreamPacketGroup group;

	byte[] rawBytes;

	RTSPSideStream owner;

	SubscriberDispatchTask(RTSPSideStream owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			if (group != null) {
				subscriber.consumeSideStream(group);
			} else if (rawBytes != null) {
				subscriber.consumeSideStream(rawBytes);
			}
		} catch (Exception e) {
			RTSPSideStream.log.debug("Subscriber of {} failed", owner.getId(), e);
			owner.onRemoveSubscriber(subscriber);
			RTSPMinaConnection connection = subscriber.getRTSPConnection();
			if (connection != null) {
				connection.close();
			}
		}
	}

}
