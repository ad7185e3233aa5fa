/*
 * Holds one NAL unit as an ITag: a body buffer plus a data type, timestamp and previous tag size
 * that callers set. getBody and getData return the same buffer, and getBodySize reports its limit.
 * setBodySize changes nothing, so the size always follows the buffer.
 */
package com.veldano.server.stream.parser;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.ITag;

/**
 * The ITag implementation for parser.
 *
 */
public class AVCReaderTag implements ITag {
	
	private int previousTagSize;
	
	private byte dataType;
	
	private int timestamp;
	
	private IoBuffer body;
	
	public AVCReaderTag(IoBuffer body) {
		this.body = body;
	}

	@Override
	public IoBuffer getBody() {
		return body;
	}

	@Override
	public int getBodySize() {
		// The size is the buffer's limit, not what remains after its position, so it counts bytes
		// already read.
		return body.limit();
	}

	@Override
	public IoBuffer getData() {
		return body;
	}

	@Override
	public byte getDataType() {
		return dataType;
	}

	@Override
	public int getPreviousTagSize() {
		return previousTagSize;
	}

	@Override
	public int getTimestamp() {
		return timestamp;
	}

	@Override
	public void setBody(IoBuffer body) {
		this.body = body;
	}

	@Override
	public void setBodySize(int size) {}

	@Override
	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	@Override
	public void setPreviousTagSize(int previousTagSize) {
		this.previousTagSize = previousTagSize;
	}

	@Override
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
}
