package com.veldano.override.event;

import com.veldano.media.codec.AACCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.message.Header;

/**
 * This class is used to contain the audio information
 *
 */
public class ProAMFAudioData extends AudioData {

	public ProAMFAudioData() {
		super();
	}

	public ProAMFAudioData(IoBuffer data, boolean copy) {
		super(data,copy);
	}

	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}

	public void setConfig(boolean config) {
		this.config = config;
	}

	/** {@inheritDoc} */
	@Override
	public ProAMFAudioData duplicate() throws IOException, ClassNotFoundException {
		ProAMFAudioData clone = new ProAMFAudioData();

		// Use Object I/O streams to "clone" object
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		this.writeExternal(oos);
		oos.close();
		byte[] byteData = bos.toByteArray();
		bos.close();

		ByteArrayInputStream bis = new ByteArrayInputStream(byteData);
		ObjectInputStream ois = new ObjectInputStream(bis);
		clone.readExternal(ois);
		ois.close();
		bis.close();

		// Clone AMF specific data
		if (this.header != null)
			clone.setHeader(this.header.clone());
		clone.setSourceType(this.sourceType);
		clone.setSource(this.source);
		clone.setTimestamp(this.timestamp);
		return clone;
	}

	/** {@inheritDoc} */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		if (codecId == -1){
			codecId = in.readInt();
			config = in.readBoolean();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeInt(codecId);
		out.writeBoolean(config);
	}

	/**
	 * Returns a deep copy of the AudioData instance passed in.
	 *
	 * @param original source AudioData object
	 * @return AudioData object
	 */
	public static ProAMFAudioData deepCopy(AudioData original) {
		ProAMFAudioData copy = new ProAMFAudioData(original.getData(), true);
		Header head = original.getHeader();
		if (head != null)
			copy.setHeader(head.clone());
		copy.setSourceType(original.getSourceType());
		copy.setSource(original.getSource());
		copy.setTimestamp(original.getTimestamp());
		return copy;
	}
	
	/**
	 * Returns the duration of this audio packet in milliseconds, 20 unless the codec tells otherwise.
	 */
	public long getDuration(){
		switch(codecId) {
			case 10:
				if(isConfig()) {
					// Object Type - 5 bits
					// Sample Freq index - 4 bits
					// Channel Config - 4 bits
					byte[] info = new byte[2];
					data.get(info);
					data.rewind();
					int index = ((info[0] & 0x07) << 1) | ((info[1] >> 0x07) & 0x01);
					return Math.round(1024.0 / (AACCodec.AAC_SAMPLERATES[index]/1000));
				}
				break;
			case 11:
				return 40;
			default:
				break;
		}
		return 20;
	}
}
