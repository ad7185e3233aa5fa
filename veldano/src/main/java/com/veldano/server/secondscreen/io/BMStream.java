/*
 * Writes and reads a binary wire format over a little-endian ByteBuffer, covering fixed-size
 * primitives, 16-bit length-prefixed strings and whole externalisable objects. An object is framed
 * as a header string, a short class id and then the fields the object writes itself; a packet also
 * gets a 4-byte length at offset 0. Reading resolves the class id through BMRegistry and lets the
 * new instance read its own fields. Writes grow the buffer through ensureCapacity, and close flips
 * it for reading. isPacket test-reads with mark/reset and keeps the result weakly so readPacket
 * can return it without reading again.
 */
package com.veldano.server.secondscreen.io;

import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Reads and writes binary streams of data from the client or server.
 */
@SuppressWarnings("unused")
public class BMStream {
		
	// Bytes array buffer
	private volatile ByteBuffer buffer;
	
	// Protocol version
	private SecondScreenProtocolVersion protocolVersion = null;
	
	// Shortcut to plucked packet
	private WeakReference<BMPacket> cachedPacket = new WeakReference<BMPacket>(null);
	
	// Default ctor, new from scratch
	public BMStream() {
		// 256 bytes is only a starting size, since every write method grows the buffer through
		// ensureCapacity; little-endian must be set on every buffer this class creates so
		// multi-byte values keep the same wire order.
		this.buffer = ByteBuffer.allocate(256);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
	
	// Incoming buffer
	public BMStream(ByteBuffer incoming) {
		this.buffer = incoming;
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		// A non-zero position means the caller has just written into the buffer, so flipping it
		// exposes bytes 0 to that position for reading; a buffer at position 0 is read as it
		// stands.
		if(this.buffer.position() > 0) {
			this.buffer.flip();
		}
	}	
	
	public BMStream(int protocolVersion) {
		this();
		// The version takes the first 4 bytes, and position is left at 4 so later writes follow
		// it.
		this.buffer.putInt(protocolVersion);
	}
 	
	public BMStream(int protocolVersion, byte[] asBytes) {
		// Sized exactly for the 4-byte version plus the data and flipped at the end, so the stream
		// is ready to read starting with the version int.
		this.buffer = ByteBuffer.allocate(asBytes.length + 4);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.buffer.putInt(protocolVersion);
		this.buffer.put(asBytes);
		this.buffer.flip();
	}
	
	public BMStream(byte[] asBytes) {
		this.buffer = ByteBuffer.allocate(asBytes.length);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.buffer.put(asBytes);
		this.buffer.flip();
	}
	
	public BMStream(byte[] asBytes, int length) {
		this.buffer = ByteBuffer.allocate(length);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Unlike the single-argument byte array constructor, this one does not flip, so the stream
		// stays in write mode after the copied bytes; length must be at least asBytes.length or
		// put throws BufferOverflowException.
		this.buffer.put(asBytes);
	}
	
	// Resets the underlying buffer
	public void clearBuffer() {
		// clear only resets position to 0 and limit to capacity, and the old bytes stay in place
		// until overwritten.
		this.buffer.clear();
	}
	
	/**
	 * Resizes the buffer if needed.
	 * @param size number of bytes about to be written
	 */
	private final void ensureCapacity(int size) {
		// The new buffer is capacity + size bytes, for example capacity 256, position 250 and size
		// 8 gives 6 < 8, so a 264-byte buffer is built, the 250 written bytes are copied over and
		// position returns to 250.
		final int capacity = buffer.capacity();
		final int position = buffer.position();
		if(capacity - position < size) {
			// Old bytes
			byte[] tmp = new byte[capacity + size];
			// Flipping limits the copy to the bytes written so far; anything past the old position
			// is not carried over.
			buffer.flip();
			int pos = 0;
			while(buffer.hasRemaining()) {
				tmp[pos++] = (byte) (buffer.get() & 0xFF);
			}
			buffer.clear();
			// ByteBuffer.allocate always starts big-endian, so the replacement must be switched
			// back to little-endian before old bytes are copied in.
			buffer = ByteBuffer.allocate(tmp.length);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			// Copy old bytes in
			buffer.put(tmp);
			// Set position back to old
			buffer.position(position);
		}
	}
	
	/**
	 * Writes a boolean to the stream as a single byte
	 * 
	 * @param b a boolean value
	 */
	public void writeBoolean(boolean b) {
		// Encoded as 1 or 0; readBoolean treats only 1 as true.
		ensureCapacity(1);
		if (b) {
	        buffer.put((byte)1);
		} else {
			buffer.put((byte)0);
		}
	}
	
	public void writeShort(short s) {
		ensureCapacity(2);
		buffer.putShort(s);
	}
	
	public void writeInt(int i) {
		ensureCapacity(4);
		buffer.putInt(i);
	}
	
	public void writeUnsignedInt(long l) {
		// Takes all 8 bytes of the long, and readUnsignedInt reads the same 8 bytes back.
		ensureCapacity(8);
		buffer.putLong(l);
	}
	
	public void writeFloat(float f) {
		ensureCapacity(4);
		buffer.putFloat(f);
	}	
	
	public void writeDouble(double d) {
		ensureCapacity(8);
		buffer.putDouble(d);
	}
	
	public void writeUTF(String s) {
        if (s == null) {
            // A null string is written as zero length, and readUTF returns null for zero length,
            // so both null and empty strings read back as null.
            s = "";
        }    
        try {
			final byte[] asBytes = s.getBytes(StreamStringDecoder.decode(""));
	        // The prefix is the encoded byte count, not the char count, stored as a short that
	        // readUTF reads back as unsigned 0 to 65535.
	        ensureCapacity(asBytes.length + 2);
	        buffer.putShort((short) asBytes.length); 
	        buffer.put(asBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}           
	}

	public void writeObject(BMExternalisable obj) {
		boolean lengthPrefixed = (obj instanceof BMPacket);
		// For a packet, position is forced to 4 so the layout becomes [int length][header][class
		// id][fields]; this assumes the packet is the first thing written to the stream.
		if(lengthPrefixed) {
			ensureCapacity(9);
			// Leave room for the packet length int
			buffer.position(4);
		} else {
			ensureCapacity(5);
		}
		// Write the header string
		writeUTF(StreamStringDecoder.decode(""));
		// Write the class id
		writeShort(obj.getClassId());
		try {
			obj.writeExternal(this);
			if(lengthPrefixed) {
				// If this is a packet move back to the beginning, write length, leave position intact
				final int pos = buffer.position();
				// The length excludes its own 4 bytes, so if writing ends at position 40 the
				// stored length is 36.
				final int dataLen = pos - 4;
				buffer.position(0);
				buffer.putInt(dataLen);
				// Restoring the end position lets further writes and close see the whole content.
				buffer.position(pos);
			}
		} catch (IOException e) {
		}
	}

	public void writeBytes(byte[] b) {
		ensureCapacity(b.length);
		buffer.put(b);
	}

	public boolean readBoolean() {
		// Any byte other than 1 reads as false.
		switch(buffer.get()) {
			case 1:
				return true;
			default:
				break;
		};
		return false;
	}
	
	public short readShort() {
		return buffer.getShort();
	}
	
	public int readInt() {
		return buffer.getInt();
	}
	
	public long readUnsignedInt() {
		return buffer.getLong();
	}
	
	public float readFloat() {
		return buffer.getFloat();
	}	
	
	public double readDouble() {
		return buffer.getDouble();
	}
	
	public String readUTF() {
		// An exhausted buffer or a zero length both yield null; a declared length larger than what
		// remains throws BufferUnderflowException, which isPacket treats as a packet that has only
		// partly arrived.
		if(buffer.remaining() == 0) {
			System.out.println(StreamStringDecoder.decode(""));
			return null;
		}
		// String length
		final int length = buffer.getShort() & 0xFFFF;
		if(length == 0) {
			// Return null, there is no string according to the length
			return null;
		}
		if(length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		// Holder
		final byte[] array = new byte[length];
		buffer.get(array);
		String result = null;
		try {
			result = new String(array, StreamStringDecoder.decode(""));
		} catch (UnsupportedEncodingException e) {
			// On a decoding failure the whole backing array is printed as a hex dump and null is
			// returned.
			buffer.rewind();
			System.out.println(StreamStringDecoder.decode("") + e);
			IoBuffer dump = IoBuffer.allocate(buffer.remaining());
			dump.put(buffer.array());
			dump.flip();
			System.out.println(dump.getHexDump());
		}
		return result;
	}

	public BMExternalisable readObject() {
		// An underflow while reading the header or class id reaches the caller, but anything
		// thrown inside readExternal, including underflow or a null from an unknown class id, is
		// caught and gives null.
		String marker = readUTF();
		if(StreamStringDecoder.decode("").equals(marker)) {
			BMExternalisable obj = BMRegistry.getInstance(readShort());		
			try {
				obj.readExternal(this);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} 
			return obj;
		} else {
			return null;	
		}
	}
	
	public BMPacket readPacket() {
		// A packet found by isPacket is returned without reading further; because the reference is
		// weak, a collected packet falls back to reading from the current position.
		if(cachedPacket.get() != null) {
			return cachedPacket.get();
		}
		return (BMPacket) readObject();
	}

	public boolean isHandshake() {
		return protocolVersion != null;
	}
	
	public boolean isPacket() {
		boolean result = false;
		// Read the packet
		buffer.mark();
		BMPacket packet = null;
		try {
			packet = readPacket();
		} catch (BufferUnderflowException e) {
			// only part of the packet has arrived
		}
		if(packet != null) {
			cachedPacket = new WeakReference<BMPacket>(packet);
			result = true;
		}
		buffer.reset();
		return result;
	}
	
	public byte[] getBytes() {
		// Reads limit bytes from the current position, so the stream must be at position 0 after
		// close or a flip, or get throws BufferUnderflowException.
		byte[] result = new byte[buffer.limit()];
		buffer.get(result);
		return result;
	}

	public byte[] getBytes(int i) {
		byte[] result = new byte[i];
		buffer.get(result);		
		return result;
	}
	
	public void putBytes(byte[] data) {
		ensureCapacity(data.length);
		buffer.put(data);
		// Flipping after the write switches the stream to read mode, with the limit at the end of
		// the data.
		buffer.flip();
	}
	
	public int appendBytes(byte[] data) {
		// Copies only what fits and never grows the buffer; with 10 bytes remaining and 25
		// offered, the first 10 are stored and 10 is returned, so the caller must send the rest
		// later, and isFull then reports true.
		if(data.length > buffer.remaining()) {
			int req = buffer.remaining();
			byte[] tmp = new byte[req];
			System.arraycopy(data, 0, tmp, 0, tmp.length);
			buffer.put(tmp);
			return tmp.length;
		} else {
			buffer.put(data);
			return data.length;
		}
	}
	
	public int getLength() {
		// Returns the number of bytes in the buffer
		return buffer.limit();
	}	
	
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	public IoBuffer getIoBuffer() {
		return IoBuffer.wrap(buffer);
	}	

	public void close() {
		// Reset writing position to zero
		buffer.flip();		
	}

	public void dispose() {
		if(buffer != null) {
			buffer.clear();
			// After dispose every method that touches the buffer throws NullPointerException.
			buffer = null;
		}
		cachedPacket.clear();
	}

	public boolean isFull() {
		return (buffer.remaining() == 0);
	}	

}
