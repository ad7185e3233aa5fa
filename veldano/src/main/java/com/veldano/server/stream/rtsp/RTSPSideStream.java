/*
 * Bridges a live broadcast source to RTSP subscribers by converting its audio, video and data
 * events into RTP packet groups. packetReceived copies events into an unbounded queue, and run
 * drains that queue on one thread of the pool, choosing a codec lazily on the first audio or video
 * event. Each finished group is handed to every subscriber as a separate pool task. onAttach must
 * come before onActivate, which submits run itself to the same executor. Stopping goes through the
 * stopNotify sentinel: the loop sends an end marker, then shuts the pool down, which lets
 * onRemove's bounded wait finish.
 */
package com.veldano.server.stream.rtsp;

import com.veldano.override.IProStream;
import com.veldano.override.ISideStream;
import com.veldano.override.ISideStreamSubscriber;
import com.veldano.override.ProStream;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.plugin.RTPPlugin;
import com.veldano.server.stream.rtp.DataPacket;
import com.veldano.server.stream.rtp.RTPHeader;
import com.veldano.server.stream.rtp.RTPPacket;
import com.veldano.server.stream.rtp.handlers.codec.AAC;
import com.veldano.server.stream.rtp.handlers.codec.H264;
import com.veldano.server.stream.rtp.handlers.codec.RTPCodec;
import com.veldano.server.stream.rtp.handlers.codec.Speex;
import com.veldano.server.stream.rtp.handlers.codec.UnknownFormat;
import com.veldano.server.stream.rtsp.header.TCPTransportHeader;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;

public class RTSPSideStream implements ISideStream, ProStreamTerminationEventListener, Runnable,
		IPipeConnectionListener {
	static Logger log = Red5LoggerFactory.getLogger(RTSPSideStream.class);

	/**
	 * Stop sentinel; run compares only the action, so any Notify with the same action also ends
	 * the loop.
	 */
	private static final Notify stopNotify = new Notify(null, RTSPMessageLineDecoder.decrypt(""));

	/**
	 * Twice the core count, e.g. 4 cores give 8 threads, one of which is taken by run once
	 * activated.
	 */
	private int numProcessors = Runtime.getRuntime().availableProcessors() * 2;

	/**
	 * Built during field initialisation with the default size; setNumProcessors resizes it
	 * afterwards.
	 */
	private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numProcessors);

	private RTPPlugin plugin;

	private String sourceName;

	private IScope scope;

	private ProStream proStream;

	private IBroadcastScope broadcastScope;

	String streamId;

	private boolean running;

	/**
	 * Unbounded hand-off from packetReceived (producer) to run (single consumer).
	 */
	private LinkedBlockingQueue<IRTMPEvent> eventQueue;

	/**
	 * Null until the first audio event that can build one, then kept for the stream's lifetime;
	 * videoCodec follows the same rule.
	 */
	private RTPCodec audioCodec;

	private RTPCodec videoCodec;

	/**
	 * Copy-on-write, so each dispatch loop iterates a snapshot while subscribers are added or
	 * removed on other threads.
	 */
	private CopyOnWriteArraySet<RTSPSideStreamSubscriber> subscribers;

	@Override
	public String getId() {
		return streamId;
	}

	/**
	 * Starts nothing; proStream stays null until onAttach.
	 */
	public RTSPSideStream(String streamId, RTPPlugin plugin, IScope scope, String name) {
		log.info(RTSPSideStreamStrings.decryptString(""), numProcessors);
		eventQueue = new LinkedBlockingQueue<>();
		subscribers = new CopyOnWriteArraySet<>();
		this.streamId = streamId;
		this.plugin = plugin;
		this.scope = scope;
		this.sourceName = name;
	}

	@Override
	public void run() {
		log.info(RTSPSideStreamStrings.decryptString(""), sourceName, running);
		try {
			// Two-second delay before draining; an interrupt here returns before the loop starts.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}

		Thread.currentThread().setName(streamId);
		// onRemove also queues the sentinel, so the loop still ends even if running was cleared
		// before this assignment.
		running = true;
		long lastLog = System.currentTimeMillis();
		while (running) {
			IRTMPEvent event = null;
			try {
				event = eventQueue.take();
				long now = System.currentTimeMillis();
				// At most once a minute, logs queue depth, pending dispatch tasks and subscriber
				// count, and only while someone is subscribed.
				if (now - lastLog > 60000) {
					lastLog = now;
					int subscriberCount = subscribers.size();
					int pendingTasks = executor.getQueue().size();
					if (subscriberCount > 0) {
						log.info(RTSPSideStreamStrings.decryptString(""),
								new Object[] { streamId, eventQueue.size(), pendingTasks, subscriberCount });
					}
				}
				if (event == null)
					continue;
				// The end marker is submitted after every group already dispatched, then the loop
				// breaks without touching later events.
				if (event instanceof Notify && ((Notify) event).getAction().equals(stopNotify.getAction())) {
					sendEndMarker();
					break;
				}
				if (event instanceof AudioData) {
					AudioData audioData = (AudioData) event;
					if (audioCodec == null) {
						// Codec id 10 builds an AAC packetizer, 11 Speex, anything else
						// UnknownFormat.
						switch (audioData.getCodecId()) {
						case 10:
							// Without a decoder configuration audioCodec stays null, this packet
							// is dropped, and the next audio event retries.
							if (proStream.getCodecInfo() != null && proStream.getCodecInfo().getAudioCodec() != null
									&& proStream.getCodecInfo().getAudioCodec().getDecoderConfiguration() != null) {
								IoBuffer ioBuffer = proStream.getCodecInfo().getAudioCodec().getDecoderConfiguration();
								if (ioBuffer != null) {
									// Skips two bytes so the two read next begin the
									// AudioSpecificConfig.
									ioBuffer.position(2);
									byte[] buffer = new byte[2];
									ioBuffer.get(buffer);
									// sampling frequency index of the AAC audio specific config
									int idx = ((buffer[0] & 7) << 1) + (buffer[1] >> 7 & 0x1);
									int rate = AAC.AAC_SAMPLERATES[idx];
									audioCodec = new AAC();
									audioCodec.setClock(rate);
								}
							}
							break;
						case 11:
							audioCodec = new Speex();
							break;
						default:
							audioCodec = new UnknownFormat();
							break;
						}
					}
					if (audioCodec != null) {
						// A codec may return null or an empty list while it accumulates data;
						// nothing is dispatched then.
						List<RTPPacket> packets = audioCodec.addData(audioData);
						if (packets != null && packets.size() > 0) {
							SideStreamPacketGroup group = new SideStreamPacketGroup();
							group.streamTime = audioData.getTimestamp();
							group.packets.addAll(packets);
							group.count = packets.size();
							// Types follow RTMP message ids: 8 audio, 9 video, 18 data; every
							// audio group counts as key.
							group.type = 8;
							group.key = true;
							dispatchGroup(group);
						}
					}
					continue;
				}
				if (event instanceof VideoData) {
					VideoData videoData = (VideoData) event;
					if (videoCodec == null) {
						// All video is packetized as H264; the decoder configuration is fed once
						// with the current frame's timestamp to prime the codec, and its output is
						// discarded.
						videoCodec = new H264();
						if (proStream.getCodecInfo() != null && proStream.getCodecInfo().getVideoCodec() != null
								&& proStream.getCodecInfo().getVideoCodec().getDecoderConfiguration() != null) {
							IoBuffer ioBuffer = proStream.getCodecInfo().getVideoCodec().getDecoderConfiguration();
							VideoData configData = new VideoData(ioBuffer);
							configData.setTimestamp(videoData.getTimestamp());
							videoCodec.addData(configData);
						}
					}
					if (videoCodec != null) {
						List<RTPPacket> packets = videoCodec.addData(videoData);
						if (packets != null && packets.size() > 0) {
							SideStreamPacketGroup group = new SideStreamPacketGroup();
							group.streamTime = videoData.getTimestamp();
							group.packets.addAll(packets);
							group.count = packets.size();
							group.type = 9;
							group.key = (videoData.getFrameType() == VideoData.FrameType.KEYFRAME);
							dispatchGroup(group);
						}
					}
					continue;
				}
				// Invoke is a subclass of Notify in Red5, so the cast holds for both.
				if (event instanceof Notify || event instanceof Invoke) {
					Notify notify = (Notify) event;
					try {
						Map<String, Object> dataMap = VeldaNoIO.parseMetaData(notify);
						RTPPacket packet = new RTPPacket();
						packet.setHeader(new RTPHeader());
						packet.getHeader().setPayloadType((byte) DataPacket.TYPE_SEND);
						// Milliseconds times 90 gives a 90 kHz RTP clock, e.g. 1000 ms becomes
						// 90000.
						packet.getHeader().setTimestamp(event.getTimestamp() * 90);
						BMInvoke invoke = new BMInvoke();
						// The method name comes from one entry of the parsed metadata; the
						// scrubbed map travels as a single string parameter.
						invoke.setMethodName(
								(String) dataMap.get(RTSPSideStreamStrings.decryptString("")));
						String string = VeldaNoIO.scrubMetaData(dataMap);
						invoke.addParameter(new BMParameter(string));
						BMStream bs = new BMStream();
						bs.writeObject(invoke);
						bs.close();
						packet.setPayLoad(bs.getBytes());
						SideStreamPacketGroup group = new SideStreamPacketGroup();
						group.type = 18;
						group.packets.add(packet);
						group.count = 1;
						group.streamTime = notify.getTimestamp();
						dispatchGroup(group);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// Any other failure is logged and the loop continues with the next event.
				log.warn(RTSPSideStreamStrings.decryptString(""), e);
			}
		}
		// Events still queued after the stop are discarded.
		eventQueue.clear();
		// no more dispatches: the queued ones, the end marker last, run out and onRemove's wait ends
		executor.shutdown();
		log.info(RTSPSideStreamStrings.decryptString(""), streamId);
	}

	/**
	 * Builds a status packet, frames it with TCPTransportHeader on channel 4, copies the
	 * serialized bytes out of an auto-expanding buffer and fans them out as raw data.
	 */
	private void sendEndMarker() {
		RTPPacket packet = new RTPPacket();
		packet.setHeader(new RTPHeader());
		packet.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
		packet.setPayLoad(RTSPFeatureStringDecoder.decode("").getBytes());
		TCPTransportHeader header = new TCPTransportHeader(4, packet);
		IoBuffer buffer = IoBuffer.allocate(128);
		buffer.setAutoExpand(true);
		header.serialize(buffer);
		buffer.flip();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		buffer.clear();
		dispatchRaw(data);
	}

	/**
	 * Same fan-out as dispatchGroup, with every task sharing one byte array; rejections after
	 * shutdown are reported only when debug logging is on.
	 */
	private void dispatchRaw(byte[] data) {
		Iterator<RTSPSideStreamSubscriber> subscriberEntries = subscribers.iterator();
		while (subscriberEntries.hasNext()) {
			SubscriberDispatchTask dispatchTask = new SubscriberDispatchTask(this);
			dispatchTask.subscriber = subscriberEntries.next();
			dispatchTask.rawBytes = data;
			dispatchTask.owner = this;
			try {
				executor.submit(dispatchTask);
			} catch (RejectedExecutionException ree) {
				if (log.isDebugEnabled()) {
					log.error(RTSPSideStreamStrings.decryptString(""));
				}
			}
		}
	}

	@Override
	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		// Only provider disconnect matters: detach from the broadcast scope, drop the plugin
		// listing and queue the sentinel so already-queued events are processed first.
		if (event.getType() == PipeConnectionEvent.EventType.PROVIDER_DISCONNECT) {
			log.debug(RTSPSideStreamStrings.decryptString(""),
					new Object[] { scope.getContextPath(), sourceName });
			if (broadcastScope != null) {
				broadcastScope.removePipeConnectionListener(this);
			}
			plugin.removeListing(this);
			eventQueue.add(stopNotify);
		}
	}

	/**
	 * One task per subscriber, all holding the same group instance.
	 */
	private void dispatchGroup(SideStreamPacketGroup group) {
		Iterator<RTSPSideStreamSubscriber> subscriberEntries = subscribers.iterator();
		while (subscriberEntries.hasNext()) {
			SubscriberDispatchTask dispatchTask = new SubscriberDispatchTask(this);
			dispatchTask.subscriber = subscriberEntries.next();
			dispatchTask.group = group;
			dispatchTask.owner = this;
			try {
				executor.submit(dispatchTask);
			} catch (RejectedExecutionException ree) {
				if (log.isDebugEnabled()) {
					log.error(RTSPStrings.decrypt(""));
				}
			}
		}
	}

	@Override
	public void packetReceived(IBroadcastStream broadcastStream, IStreamPacket packet) {
		// With no subscribers events are dropped before copying, so codecs never see them.
		if (!subscribers.isEmpty()) {
			try {
				IRTMPEvent event = VeldaNoIO.copy((IRTMPEvent) packet);
				// The queue has no capacity bound, so offer does not block the broadcast thread.
				eventQueue.offer(event);
			} catch (Exception e) {
				log.warn(RTSPFeatureStringDecoder.decode(""), e);
			}
		}
	}

	@Override
	public boolean onAttach(ProStream sourceStream) {
		log.info(RTSPSideStreamStrings.decryptString(""), streamId);
		this.proStream = sourceStream;
		executor.setThreadFactory(new StreamThreadFactory(this));
		sourceStream.addStreamListener(this);
		return true;
	}

	@Override
	public void onRemove() {
		log.info(RTSPFeatureStringDecoder.decode(""), streamId);
		// Clears running and queues the sentinel, then waits up to one second per pending task,
		// e.g. 5 queued tasks allow 5 s and an empty queue 1 s; termination needs run to reach its
		// shutdown, otherwise the pool is forced down.
		running = false;
		eventQueue.add(stopNotify);
		int remaining = Math.max(executor.getQueue().size(), 1);
		try {
			executor.awaitTermination(remaining, TimeUnit.SECONDS);
		} catch (InterruptedException ie) {
			log.warn(RTSPFeatureStringDecoder.decode(""), ie);
			executor.shutdownNow();
		}
		if (!executor.isTerminated())
			executor.shutdownNow();
	}

	@Override
	public void onActivate() {
		log.info(RTSPFeatureStringDecoder.decode(""), streamId);
		// The loop occupies one pool thread until the sentinel arrives.
		executor.submit(this);
	}

	@Override
	public void onRecord(String filePath, boolean append) {
	}

	@Override
	public void onDeactivate() {
		log.info(RTSPSideStreamStrings.decryptString(""), streamId);
	}

	@Override
	public void onAddSubscriber(ISideStreamSubscriber subscriber) {
		log.debug(RTSPStrings.decrypt(""), streamId);
		RTSPSideStreamSubscriber sssub = (RTSPSideStreamSubscriber) subscriber;
		if (sssub != null && subscribers.add(sssub)) {
			if (proStream != null) {
				Notify metaData = proStream.getMetaData();
				if (metaData != null) {
					Map<String, Object> dataMap = VeldaNoIO.parseMetaData(metaData);
					RTPPacket packet = new RTPPacket();
					packet.setHeader(new RTPHeader());
					packet.getHeader().setPayloadType((byte) DataPacket.TYPE_SEND);
					packet.getHeader().setTimestamp(0L);
					BMInvoke invoke = new BMInvoke();
					invoke.setMethodName((String) dataMap.get(
							RTSPStrings.decrypt("")));
					String string = VeldaNoIO.scrubMetaData(dataMap);
					invoke.addParameter(new BMParameter(string));
					BMStream bs = new BMStream();
					bs.writeObject(invoke);
					bs.close();
					packet.setPayLoad(bs.getBytes());
					SideStreamPacketGroup group = new SideStreamPacketGroup();
					group.type = 18;
					group.packets.add(packet);
					group.count = 1;
					group.streamTime = 0L;
					SubscriberDispatchTask dispatchTask = new SubscriberDispatchTask(this);
					dispatchTask.subscriber = sssub;
					dispatchTask.group = group;
					dispatchTask.owner = this;
					try {
						// The two-second pause blocks the calling thread, and an interrupt only
						// cuts it short.
						Thread.sleep(2000);
					} catch (InterruptedException interruptedException) {
					}
					try {
						executor.submit(dispatchTask);
					} catch (RejectedExecutionException ree) {
						if (log.isDebugEnabled()) {
							log.error(RTSPStrings.decrypt(""));
						}
					}
				}
				PipeConnectionEvent pce = PipeConnectionEvent.build(ProStream.NULL_SUBSCRIBER_PIPE,
						PipeConnectionEvent.EventType.CONSUMER_CONNECT_PUSH, ProStream.NULL_CONSUMER,
						Collections.<String, Object>emptyMap());
				proStream.onPipeConnectionEvent(pce);
			}
		}
	}

	@Override
	public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
		log.debug(RTSPMessageLineDecoder.decrypt(""), streamId);
		RTSPSideStreamSubscriber sssub = (RTSPSideStreamSubscriber) subscriber;
		// Sends the disconnect only for a subscriber that was really present, balancing the
		// connect from onAddSubscriber.
		if (sssub != null && subscribers.remove(sssub) && proStream != null) {
			PipeConnectionEvent pce = PipeConnectionEvent.build(ProStream.NULL_SUBSCRIBER_PIPE,
					PipeConnectionEvent.EventType.CONSUMER_DISCONNECT, ProStream.NULL_CONSUMER,
					Collections.<String, Object>emptyMap());
			proStream.onPipeConnectionEvent(pce);
		}
	}

	public int getNumProcessors() {
		return numProcessors;
	}

	public void setNumProcessors(int numProcessors) {
		this.numProcessors = numProcessors;
		// Maximum is raised first because a core size above the maximum is rejected; e.g. 8 to 16
		// sets max 16, then core 16.
		if (numProcessors > executor.getMaximumPoolSize())
			executor.setMaximumPoolSize(numProcessors);
		executor.setCorePoolSize(numProcessors);
	}

	@Override
	public void streamStopped(IProStream stream) {
		// Source termination runs the same shutdown as removal.
		onRemove();
	}
}
