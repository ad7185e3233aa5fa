package com.veldano.override.cauldron;

import com.veldano.override.ProStream;
import com.veldano.override.cauldron.brews.Potion;

import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds the media of a ProStream to its media process, then passes each event on to the stream's consumers.
 */
public class CauldronProcess {

	private static Logger logger = LoggerFactory.getLogger(CauldronProcess.class);

	private static final byte[] EMPTY = new byte[0];

	private ProStream proStream;

	private IProcess mediaProcessor;

	public volatile long decoderProcessId;

	public void setProStream(ProStream proStream) {
		this.proStream = proStream;
	}

	public void setMediaProcessor(IProcess mediaProcessor) {
		this.mediaProcessor = mediaProcessor;
	}

	/**
	 * The configuration is the native processor's own; nothing of it is kept here.
	 */
	public void setConfiguration(ProcessConfiguration configuration) {
	}

	/**
	 * Applies each key/value pair of the potion to the open process.
	 */
	public void setPotion(Potion potion) {
		if (potion != null && mediaProcessor != null && decoderProcessId != 0) {
			for (Map.Entry<String, String> entry : potion.entrySet()) {
				mediaProcessor.apply(decoderProcessId, entry.getKey(), entry.getValue(), 0L);
			}
		}
	}

	/**
	 * Writes video to the first and audio to the second buffer of the process, then dispatches the event.
	 */
	public void dispatchEvent(IEvent event) {
		if (mediaProcessor != null && decoderProcessId != 0) {
			try {
				if (event instanceof VideoData) {
					mediaProcessor.write(decoderProcessId, bytes(((VideoData) event).getData()), EMPTY, ((IRTMPEvent) event).getTimestamp());
				} else if (event instanceof AudioData) {
					mediaProcessor.write(decoderProcessId, EMPTY, bytes(((AudioData) event).getData()), ((IRTMPEvent) event).getTimestamp());
				}
			} catch (Exception ex) {
				logger.warn("Media process write failed", ex);
			}
		}
		proStream.finallyDispatchEvent(event);
	}

	/**
	 * Closes the process.
	 */
	public void stop() {
		long handle = decoderProcessId;
		decoderProcessId = 0;
		if (handle != 0 && mediaProcessor != null) {
			mediaProcessor.close(handle);
		}
	}

	private static byte[] bytes(IoBuffer data) {
		byte[] copy = new byte[data.remaining()];
		data.mark();
		data.get(copy);
		data.reset();
		return copy;
	}

}
