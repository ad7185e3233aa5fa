/*
 * Buffers RTMP video, audio and notify events as one group of pictures. The group starts at a
 * video key frame or config packet and tracks its time span, codec ids and whether codec
 * configuration packets were seen. add reads the first one or two payload bytes of each event to
 * set the shared flags (hasVideo, lastVideoType, videoCodecId, duration). flushOn reads the same
 * header bytes of an incoming event against those flags to decide whether it closes the group.
 * drainTo hands the queued events to a stream listener, and flushed clears the per-group flags
 * while keeping the marks for configs already written.
 */
package com.veldano.server.stream.dump;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AudioCodec;
import org.red5.codec.VideoCodec;
import org.red5.io.ITag;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.net.rtmp.message.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends a weakly consistent concurrent queue, so trimTo, truncateFrom and drainTo can remove
 * events while iterating without ConcurrentModificationException.
 */
public class GroupOfPictures extends ConcurrentLinkedQueue<IRTMPEvent> {

	static private Logger log = LoggerFactory.getLogger(GroupOfPictures.class);

	private static final long serialVersionUID = 6179417796580072381L;

	public int max = 777;

	public boolean hasVideo;

	public boolean hasAudio;

	public boolean hasMeta;

	public long latestTimestamp;

	/**
	 * -1 means no event has been added since construction or the last flushed call; add replaces
	 * it with the first masked timestamp.
	 */
	public long firstTimestamp = -1L;

	public  ITag metatag;

	private long duration;

	public int audioCodecId;

	/**
	 * -1 means unknown. It is set once from the low nibble of the first video byte and is not
	 * reset by flushed.
	 */
	public int videoCodecId = -1;

	/**
	 * 7 after an AVC config packet, 5 after an AVC key frame, 1 after an inter frame, 0 after
	 * flushed; flushOn reads it to decide AVC key-frame flushes.
	 */
	public int lastVideoType = 0;

	public boolean needAudioConfig;

	public boolean hasAudioConfig;

	public boolean needsVideoConfig;

	public boolean hasVideoConfig;

	public boolean hasVSlice;

	public boolean firstGop = true;

	public boolean didWriteAudConfiguration;

	public boolean didWriteVidConfiguration;

	public GroupOfPictures() {

	}

	public GroupOfPictures(int max) {
		this.max = max;
	}

	/**
	 * Returns false only for a video frame that is neither config nor key frame, arriving before
	 * any video in the first group, so that group opens on a decodable frame; audio and notify
	 * always pass.
	 */
	public boolean canConsume(IRTMPEvent event) {
		if (event instanceof VideoData) {
			VideoData videoEvent = (VideoData)event;
			if (videoEvent.isConfig()) {
				return true;
			}
			
			if (videoEvent.getFrameType() == FrameType.KEYFRAME) {
				return true;
			}

			if ((hasVideo == false) && firstGop) {
				log.warn(GroupOfPicturesStrings.message(""), videoEvent.getTimestamp());
				return false;
			}
		} else if (event instanceof AudioData) {
			AudioData audioEvent = (AudioData)event;
			if (audioEvent.isConfig()) {
			}
		}

		return true;
	}

	/**
	 * Events with fewer than two payload bytes never flush. For AVC, first byte 0x17 gives frame
	 * type 1 and codec 7: a second byte of 0 (config) always flushes, while 1 flushes only when
	 * lastVideoType is 0 or 1, not after a config (7) or key frame (5). Key frames of other codecs
	 * always flush. Audio and notify flush only when the group has no video (notify also needs no
	 * audio) and spans over 10000.
	 */
	public boolean flushOn(IRTMPEvent event) {

		boolean flush = false;

		byte dataType = event.getDataType();

		IoBuffer buff = null;

		if (event instanceof VideoData) {
			buff = ((VideoData)event).getData();
		}

		if (event instanceof AudioData) {
			buff = ((AudioData)event).getData();
		}

		if (event instanceof Notify) {
			buff = ((Notify)event).getData();
		}

		if ((buff != null) && (buff.remaining() >= 2)) {
			byte[] dst = new byte[2];
			buff.get(dst);
			// rewind sets the position back to zero so later readers of the payload start from its
			// beginning.
			buff.rewind();

			if (dataType == Constants.TYPE_NOTIFY) {

				if ((hasAudio == false) && (hasVideo == false) && (duration > 10000L)) {
					flush = true;
				}
			} else if (dataType == Constants.TYPE_AUDIO_DATA) {
				if ((hasVideo == false) && (duration > 10000L)) {
					flush = true;
				}

			} else if (dataType == Constants.TYPE_VIDEO_DATA) {
				if (videoCodecId == -1) {
					videoCodecId = dst[0] & 0xFF & 0xF;
				}

				// frame type 1 in the upper nibble marks a key frame
				if (((dst[0] & 0xFF & 0xF0) >> 4) == 1) {

					if (videoCodecId == VideoCodec.AVC.getId()) {

						if (dst[1] == 0) {
							flush = true;
						} else {

							if (lastVideoType != 7) {
								if (lastVideoType <= 1) {
									flush = true;
								}
							}
						}
					} else {
						flush = true;
					}
				}
			}
		}
		return flush;
	}

	/**
	 * Timestamps are masked to unsigned 32 bits. firstTimestamp keeps the minimum and
	 * latestTimestamp the maximum, so events at 1000 then 1500 give duration 500. Events that are
	 * not video, audio or notify, or that have empty payloads, are not queued and return false.
	 */
	@Override
	public boolean add(IRTMPEvent e) {

		if (firstTimestamp == -1) {
			firstTimestamp = e.getTimestamp() & 0xFFFFFFFFL;
		} else {
			if ((e.getTimestamp() & 0xFFFFFFFFL) < firstTimestamp) {
				firstTimestamp = e.getTimestamp() & 0xFFFFFFFFL;
			}
		}

		if ((e.getTimestamp() & 0xFFFFFFFFL) > latestTimestamp) {
			latestTimestamp = e.getTimestamp();
		}

		duration = (latestTimestamp - firstTimestamp);

		byte dataType = e.getDataType();

		IoBuffer buff = null;

		int len = 2;
		if (e instanceof VideoData) {
			buff = ((VideoData)e).getData();

		} else if (e instanceof AudioData) {
			buff = ((AudioData)e).getData();
		} else if (e instanceof Notify) {
			buff = ((Notify)e).getData();
		}

		if (buff == null) {
			return false;
		}

		// A one-byte payload is read with len 1; the later len > 1 checks keep dst[1] from being
		// read.
		if (buff.remaining() < len) {
			len = buff.remaining();
			if (len == 0) {
				return false;
			}
		}
		byte dst[] = new byte[len];
		buff.get(dst);
		buff.rewind();

		switch (dataType) {

		case Constants.TYPE_NOTIFY:
			hasMeta = true;
			break;
		case Constants.TYPE_AUDIO_DATA:
			// The audio codec id is the upper nibble of the first byte; for AAC, a second byte of
			// 0 marks the config packet.
			audioCodecId = (dst[0] & 0xFF & 0xF0) >> 4;
			hasAudio = true;

			if (audioCodecId == AudioCodec.AAC.getId()) {

				needAudioConfig = true;

				if (len > 1 && dst[1] == 0) {
					hasAudioConfig = true;

					if (!didWriteAudConfiguration) {
						log.debug(GroupOfPicturesStrings.message(""));
					}
				}
			}

			break;

		case Constants.TYPE_VIDEO_DATA:
			int fbyte = dst[0] & 0xFF;

			if (videoCodecId == -1) {
				videoCodecId = fbyte & 0xF;
			}

			hasVideo = true;

			// An upper nibble of 1 is a key frame; anything else counts as an inter frame, with
			// lastVideoType 1.
			if (((fbyte & 0xF0) >> 4) == 1) {
				if ((fbyte & 0xF) == VideoCodec.AVC.getId()) {
					if (len > 1 && dst[1] == 0) {
						if (!didWriteVidConfiguration) {
							log.debug(GroupOfPicturesStrings.message(""));
						}
						hasVideoConfig = true;
						lastVideoType = 7;
					} else {
						lastVideoType = 5;

						needsVideoConfig = true;
					}
				} else {
					needsVideoConfig = false;
				}
			} else {
				hasVSlice = true;
				lastVideoType = 1;
			}

			break;

		}
		return super.add(e);
	}

	/**
	 * Config flags become did-write marks only when flushed is true. Timestamps and per-group
	 * flags are reset either way, and clearing firstGop stops canConsume from dropping leading
	 * inter frames. Codec ids and hasMeta are kept.
	 */
	public void flushed(boolean flushed) {
		if (flushed) {
			if (hasVideoConfig) {
				didWriteVidConfiguration = true;
			}
			if (hasAudioConfig) {
				didWriteAudConfiguration = true;
			}
		}

		needsVideoConfig = false;
		needAudioConfig = false;
		hasAudioConfig = false;
		hasVideoConfig = false;

		firstTimestamp = -1;
		latestTimestamp = 0;

		hasAudio = false;
		hasVideo = false;
		duration = 0;
		lastVideoType = 0;

		hasVSlice = false;

		firstGop = false;
	}

	public long getDuration() {

		return duration;
	}

	private void logEvent(IRTMPEvent p) {
		if (p.getObject() instanceof VideoData) {
			VideoData data = (VideoData)p;

			log.info(GroupOfPicturesStrings.message(""), data.isConfig(), data.getTimestamp());
		}

		if (p.getObject() instanceof AudioData) {
			AudioData data = (AudioData)p;

			log.info(GroupOfPicturesStrings.message(""), data.isConfig(), data.getTimestamp());
		}
	}

	/**
	 * Drops events stamped before opTimestamp and moves firstTimestamp to it; duration is only
	 * recomputed by the next add.
	 */
	public void trimTo(int opTimestamp) {
		for (IRTMPEvent p : this) {
			if (p.getTimestamp() < opTimestamp) {
				remove(p);
				logEvent(p);
			}
		}

		hasAudioConfig = false;
		firstTimestamp = opTimestamp;
	}

	/**
	 * Drops events stamped after opTimestamp and caps latestTimestamp at it.
	 */
	public void truncateFrom(int opTimestamp) {
		for (IRTMPEvent p : this) {
			if (p.getTimestamp() > opTimestamp) {
				remove(p);
				logEvent(p);
			}
		}

		latestTimestamp = opTimestamp;
	}

	/**
	 * Removes each event in queue order and passes it to the listener; events added during the
	 * loop may or may not be reached.
	 */
	public void drainTo(IStreamListener streamListener, int bytes, IBroadcastStream broadcastStream) {
		log.debug(GroupOfPicturesStrings.message(""));
		for (IRTMPEvent p : this) {
			remove(p);
			logEvent(p);

			streamListener.packetReceived(broadcastStream, (IStreamPacket) p);
		}
	}
}
