/*
 * Extends the red5 VideoData event with setters for its codec id and config flag, and with
 * serialization that carries both after the parent's fields. duplicate writes this object to an
 * in-memory object stream, reads it back into a new instance, and then copies the header, source
 * type, source and timestamp. deepCopy builds a copy from any VideoData out of its data buffer and
 * those same four properties.
 */
package com.veldano.override.event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;

/**
 * This class is used to contain the video information
 *
 */
public class ProAMFVideoData extends VideoData {

	public ProAMFVideoData() {
		super();
	}

	public ProAMFVideoData(IoBuffer data, boolean copy) {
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
	public VideoData duplicate() throws IOException, ClassNotFoundException {
		ProAMFVideoData clone = new ProAMFVideoData();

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
		// The appended codec id and flag are consumed only while codecId is still -1 after the
		// parent's read; otherwise they stay unread in the stream.
		if (codecId == -1){
			codecId = in.readInt();
			config = in.readBoolean();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Written after the parent's fields, in the order readExternal reads them back.
		out.writeInt(codecId);
		out.writeBoolean(config);
	}

	/**
	 * Returns a deep copy of the VideoData instance passed in.
	 *
	 * @param original source VideoData object
	 * @return VideoData object
	 */
	public static ProAMFVideoData deepCopy(VideoData original) {
		// Builds the copy from the original's data with copy set to true, then sets a clone of the
		// header when one exists, plus the source type, source and timestamp.
		ProAMFVideoData copy = new ProAMFVideoData(original.getData(), true);
		Header head = original.getHeader();
		if (head != null)
			copy.setHeader(head.clone());
		copy.setSourceType(original.getSourceType());
		copy.setSource(original.getSource());
		copy.setTimestamp(original.getTimestamp());
		return copy;
	}

}
