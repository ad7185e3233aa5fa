/*
 * Buffers incoming audio, video and metadata events in three separate queues and hands them out
 * one at a time in timestamp order, so a consumer can interleave them into one outgoing stream.
 * addPacket copies each event into a fresh packet. It also holds back video, and at start-up audio
 * too, until a keyframe arrives after start-up or after discontinuity is called. take first
 * switches a track off when it has been silent too long, returning one filler packet at the last
 * emitted timestamp, and switches it back on once packets queue up again; otherwise it returns the
 * queue head with the smallest timestamp. The enabled flags, last-arrival times and lastTimestamp
 * are shared between these two paths.
 */
package com.veldano.server.stream.rtsp.handlers;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuxMaster {
	protected static Logger log = LoggerFactory.getLogger(MuxMaster.class);

	/**
	 * take compares only the heads, so packets within each queue leave in arrival order.
	 */
	ConcurrentLinkedQueue<AudioData> audioQueue = new ConcurrentLinkedQueue<AudioData>();
	ConcurrentLinkedQueue<VideoData> videoQueue = new ConcurrentLinkedQueue<VideoData>();
	ConcurrentLinkedQueue<Notify> notifyQueue = new ConcurrentLinkedQueue<Notify>();

	/**
	 * Wall-clock milliseconds of the last non-sequence-header packet per track; 0 means none yet,
	 * which keeps take from timing the track out before its first packet.
	 */
	long lastAudioTime = 0;
	long lastVideoTime = 0;

	boolean videoEnabled;
	boolean audioEnabled;

	public String streamName;

	/**
	 * Starts true only when video is enabled, so with video on nothing but sequence headers passes
	 * until the first keyframe; addPacket clears it together with discontinuityPending.
	 */
	private boolean awaitingKeyframe;

	public MuxMaster(boolean videoEnabled, boolean audioEnabled) {		
		this.videoEnabled = videoEnabled;
		this.awaitingKeyframe = videoEnabled;
		this.audioEnabled = audioEnabled;
	}

	public boolean isAudioMuted() {
		return !audioEnabled;
	}

	public boolean isVideoMuted() {
		return !videoEnabled;
	}

	/**
	 * Clearing drops packets already queued; addPacket still queues new audio, and take turns the
	 * track back on as soon as one is waiting.
	 */
	public void muteAudio() {
		this.audioEnabled = false;
		this.audioQueue.clear();
	}

	public void muteVideo() {
		this.videoEnabled = false;
		this.videoQueue.clear();
	}

	private boolean discontinuityPending;
	
	/*
	 * Notifies the muxer of a discontinuity in the stream.
	 */
	public void discontinuity()
	{
		//Stops processing video until the next keyframe
		this.discontinuityPending = this.videoEnabled;
	}
	
	/**
	 * Reads the first two payload bytes and then rewinds, so the buffer position ends at 0. True
	 * only when the first byte is 0x17 or 0xaf and the second is 0x00; fewer than two remaining
	 * bytes make IoBuffer.get throw.
	 */
	private boolean isSequenceHeader(IStreamPacket packet) {
		IoBuffer data = packet.getData();
        if (data != null) {
			int tmp = (data.get() & 0xff);
			int dataType = (data.get() & 0xff);
			data.rewind();

			if (tmp == 0x17 && dataType == 0x00) {
				return true;				
			} else if (tmp == 0xaf && dataType == 0x00) {
				return true;
			}
		}
		return false;
	}
	

	public void addPacket(IEvent packet) {

		if (packet instanceof VideoData) {
			// Sequence headers skip the keyframe gate, so they are queued even while waiting.
			if(!isSequenceHeader((IStreamPacket)packet)) {
				// A keyframe clears both waits at once, and because this runs before the drop
				// test, the keyframe itself is queued.
				if ((this.discontinuityPending || this.awaitingKeyframe) && 
						((VideoData)packet).getFrameType() == VideoData.FrameType.KEYFRAME) 
				{
					this.awaitingKeyframe = false;
					this.discontinuityPending = false;
				}
				
				if(this.discontinuityPending || this.awaitingKeyframe)
				{
					log.debug(TCPTransportHandlerStrings.decode(""));
					return;
				}
			}

			// Sequence headers do not refresh the arrival time, so a track sending only headers
			// can still be timed out by take.
			if(!isSequenceHeader((IStreamPacket)packet))
				this.lastVideoTime = System.currentTimeMillis();

			// The copy gets its own direct buffer holding exactly the remaining bytes; rewinding
			// the source afterwards puts its position back at 0 for the caller.
			VideoData data = new VideoData();
			data.setHeader(new Header());
			data.setDataType(((VideoData) packet).getDataType());
			data.setSourceType(((VideoData) packet).getSourceType());
			data.setTimestamp(((VideoData) packet).getTimestamp());
			data.setType(((VideoData)packet).getType());
			data.setSource(((VideoData)packet).getSource());
			IoBuffer buffer = IoBuffer.allocate(((VideoData) packet).getData().remaining(), true);
			buffer.put(((VideoData) packet).getData());
			buffer.flip();
			((VideoData)packet).getData().rewind();
			data.setData(buffer);
			videoQueue.add(data);
		} else if (packet instanceof AudioData) {
			
			// Audio is dropped only during the start-up keyframe wait, not while
			// discontinuityPending is set.
			if(this.awaitingKeyframe && !isSequenceHeader((IStreamPacket)packet))
			{
				//This packet will be lost. 
				log.debug(TCPTransportHandlerStrings.decode(""));
				return;
			}

			if(!isSequenceHeader((IStreamPacket)packet))
			this.lastAudioTime = System.currentTimeMillis();
			AudioData data = new AudioData();
			data.setHeader(new Header());
			data.setDataType(((AudioData) packet).getDataType());
			data.setSourceType(((AudioData) packet).getSourceType());
			data.setTimestamp(((AudioData) packet).getTimestamp());
			data.setType(((AudioData)packet).getType());
			data.setSource(((AudioData)packet).getSource());
			IoBuffer buffer = IoBuffer.allocate(((AudioData) packet).getData().remaining(), true);
			buffer.put(((AudioData) packet).getData());
			buffer.flip();
			((AudioData)packet).getData().rewind();
			data.setData(buffer);
			audioQueue.add(data);
		} else if (packet instanceof Notify) {
			Notify data = new Notify();
			data.setHeader(new Header());
			// A null action is replaced by a string from TCPTransportHandlerStrings.
			data.setAction(((Notify) packet).getAction() == null ? TCPTransportHandlerStrings.decode("") : ((Notify)packet).getAction());
			data.setSourceType(((Notify) packet).getSourceType());
			data.setTimestamp(((Notify) packet).getTimestamp());
			data.setType(((Notify)packet).getType());
			data.setSource(((Notify)packet).getSource());
			IoBuffer buffer = IoBuffer.allocate(((Notify) packet).getData().remaining(), true);
			buffer.put(((Notify) packet).getData());
			buffer.flip();
			((Notify)packet).getData().rewind();
			data.setData(buffer);
			notifyQueue.add(data);
		}
	}
	
	private int lastTimestamp;

	/**
	 * Take the earliest available packet from the queue.
	 * 
	 * @return the earliest packet or null if a packet is not availabile for
	 * output.
	 */
	public IRTMPEvent take() {
		//Re-enable video when packets arrive, disable it after a gap
		if(!this.videoEnabled && this.videoQueue.size() > 0)
		{
			// A disabled track with queued packets is switched back on and its arrival time reset,
			// so the next call does not time it out at once.
			log.debug(SetupHandler$AnnounceHandler.decode(""), videoQueue.peek().getTimestamp(), System.currentTimeMillis() - this.lastVideoTime);
			this.lastVideoTime = System.currentTimeMillis();
			this.videoEnabled = true;
		} else if(this.videoEnabled && this.lastVideoTime > 0 && System.currentTimeMillis() - this.lastVideoTime > 1000)
		{
			// After more than 1000 ms with no video (500 ms for audio below), the track is
			// switched off and this call returns only a filler packet; queued packets wait for a
			// later call. E.g. lastVideoTime 5000, now 6200 gives a gap of 1200 > 1000, so an
			// empty video packet stamped with lastTimestamp is returned.
			this.videoEnabled = false;
			return this.createEmptyVideo(this.lastTimestamp, System.currentTimeMillis() - this.lastVideoTime);
		}
		
		//Re-enable audio when packets arrive, disable it after a gap
		if(!this.audioEnabled && this.audioQueue.size() > 0)
		{
			log.debug(SetupHandler$AnnounceHandler.decode(""), audioQueue.peek().getTimestamp(), System.currentTimeMillis() - this.lastAudioTime);
			this.lastAudioTime = System.currentTimeMillis();
			this.audioEnabled = true;
		} else if(this.audioEnabled && this.lastAudioTime > 0 && System.currentTimeMillis() - this.lastAudioTime > 500)
		{
			this.audioEnabled = false;
			return this.createSilentAudio(this.lastTimestamp, System.currentTimeMillis() - this.lastAudioTime);
		}

		// Long.MAX_VALUE marks an empty or disabled queue so it loses every comparison.
		long video = Long.MAX_VALUE;
		long audio = Long.MAX_VALUE;
		long notify = Long.MAX_VALUE;
		if (notifyQueue.size() > 0) {
			notify = notifyQueue.peek().getTimestamp();
		}
		if (audioEnabled && audioQueue.size() > 0) {
			audio = audioQueue.peek().getTimestamp();
		}
		if (videoEnabled && videoQueue.size() > 0) {
			video = videoQueue.peek().getTimestamp();
		}

		// An enabled track with nothing queued makes take return null rather than run ahead of it.
		if (audioEnabled && audio == Long.MAX_VALUE) {
			return null;
		}

		if (videoEnabled && video == Long.MAX_VALUE) {
			return null;
		}

		// Ties favour video: with video 100, audio 100 and notify 100, video is polled; audio
		// below needs to be strictly smaller than both others.
		if (video <= audio && video <= notify) {
			// lastTimestamp changes only when a packet is actually returned.
			VideoData toReturn = videoQueue.poll();
			if(toReturn != null)
				this.lastTimestamp = toReturn.getTimestamp();
			return toReturn;
		}
		if (audio < video && audio < notify) {
			AudioData toReturn = audioQueue.poll();
			if(toReturn != null)
				this.lastTimestamp = toReturn.getTimestamp();
			
			return toReturn;
		}
		// With audio 100, notify 100 and video 150, the audio test fails on the tie and this
		// branch emits the notify first. With audio disabled, a notify goes out only through the
		// next test.
		if (audioEnabled && notify <= audio) {
			Notify toReturn = notifyQueue.poll();
			if(toReturn != null)
				this.lastTimestamp = toReturn.getTimestamp();
			return toReturn;
		}
		if (notify < Long.MAX_VALUE) {
			Notify toReturn = notifyQueue.poll();
			if(toReturn != null)
				this.lastTimestamp = toReturn.getTimestamp();
			return toReturn;
		}

		log.debug(SetupHandler$AnnounceHandler.decode(""), new Object[] { notify, audio, video });
		return null;
	}

	/**
	 * Builds a fixed two-byte audio packet on channel 1, stream 1, stamped with the last emitted
	 * timestamp so it does not move the stream's clock. missing is used only for logging.
	 */
	private AudioData createSilentAudio(int lastTimestamp2, long missing) {
		log.debug(SetupHandler$AnnounceHandler.decode(""), lastTimestamp2, missing);

		final byte empty[] = { (byte)0xAF, 0x02 };
		
		AudioData buffer = new AudioData(IoBuffer.wrap(empty));

		buffer.setHeader(new Header());
		buffer.getHeader().setChannelId(1);
		buffer.setSourceType((byte)1);
		buffer.setTimestamp(lastTimestamp2);
		buffer.getHeader().setTimer(lastTimestamp2);
		buffer.getHeader().setStreamId(1);

		return buffer;
	}

	/**
	 * Same for video, but no channel id is set on the header.
	 */
	private VideoData createEmptyVideo(int lastTimestamp2, long missing) {
		log.debug(TCPTransportHandlerStrings.decode(""), lastTimestamp2, missing);

		final byte empty[] = { 0x27, 0x02 };

		VideoData buffer = new VideoData(IoBuffer.wrap(empty));
		buffer.setSourceType((byte)1);
		buffer.setTimestamp(lastTimestamp2);
		buffer.setHeader(new Header());
		buffer.getHeader().setTimer(lastTimestamp2);
		buffer.getHeader().setStreamId(1);

		return buffer;
	}

}
