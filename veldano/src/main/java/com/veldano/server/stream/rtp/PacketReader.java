/*
 * Turns raw datagrams into Packet objects by routing on the payload-type field in byte 1. Data
 * types 56, 57 and 60 have their bytes after the 12-byte header deserialized through BMStream into
 * a DataPacket. Types 72 to 76 become an RTCPPacket, and anything else becomes an RTPStreamPacket.
 * testSOPacket builds a matching shared-object datagram for readPacket.
 */
package com.veldano.server.stream.rtp;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.stream.rtcp.RTCPPacket;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class PacketReader {

	protected static Logger log = Red5LoggerFactory.getLogger(PacketReader.class);
	
	/**
	 * Static counter, incremented only when readPacket falls through to the RTPStreamPacket
	 * branch.
	 */
	public static long numPackets = 0;
	
	/**
	 * Serializes an invoke of methodName with one parameter, action, behind a zeroed 12-byte
	 * header. Byte 1 is set so readPacket takes the shared-object branch; for example, a 20-byte
	 * payload yields a 32-byte array.
	 */
	public static byte[] testSOPacket(String methodName, String action) {
		BMStream stream = null;
		BMInvoke call = new BMInvoke();
		call.setMethodName(methodName);
		call.addParameter(new BMParameter(action));
		
		stream = new BMStream();
		stream.writeObject(call);
		stream.close();
		
		byte[] payload = stream.getBytes();
		
		IoBuffer buf = IoBuffer.allocate(payload.length + 12);
		// Skipping 12 positions leaves the header bytes zero, so readPacket later reads a
		// timestamp of 0.
		buf.position(12);
		buf.put(payload);
		buf.flip();
		
		byte[] buffer = buf.array();
		// 60 fits in seven bits, so the marker bit stays clear and readPacket masks it back to 60.
		buffer[1] = (byte)DataPacket.TYPE_SHARED_OBJECT;
		return buffer;
	}
	
	public static Packet readPacket(byte[] buffer) throws IOException {
		Packet packet = null;
		
		BMStream stream = null;
		// Byte 1 is read unconditionally below, so fewer than two bytes cannot be routed.
		if (buffer == null || buffer.length < 2) {
			throw new IOException("Packet too short: " + (buffer == null ? 0 : buffer.length));
		}
        // The mask drops the marker bit; for example, byte 0xB8 (184) gives 56, TYPE_SEND.
        int pt = buffer[1] & 0x7F;
        log.trace(RTPStreamPacket.RTPStrings.decodeString("")+pt);
        if (pt == DataPacket.TYPE_SEND) {
        	// Checked before the copy, because a datagram under 12 bytes would give a negative
        	// payload length.
        	checkHeaderLength(buffer);
        	byte[] payload = new byte[buffer.length - 12];
        	System.arraycopy(buffer, 12, payload, 0, payload.length);
        	stream = new BMStream(payload);

        	BMExternalisable call = stream.readObject();
        	
        	log.trace(RTPStreamPacket.RTPStrings.decodeString("")+call.getClass().getSimpleName());
        	
        	DataPacket packet2 = new DataPacket();
        	
    		// Big-endian bytes 4 to 7; the first byte is widened with 0xFFL so that shifting by 24
    		// cannot turn negative. Bytes 00 01 5F 90 give 90000 ticks, which is 1000 ms.
    		long timeStamp = ((buffer[4] & 0xFFL) << 24) + ((buffer[5] & 0xFF) << 16) + ((buffer[6] & 0xFF) << 8) + (buffer[7] & 0xFF);
            
            // convert 90 kHz clock ticks to milliseconds
            timeStamp = (long) (timeStamp/90.0d);
	
    		packet2.timeStamp = timeStamp;
        	packet2.payload = call;
        	packet2.type = DataPacket.TYPE_SEND;
        	
        	return packet2;
        } else if (pt == DataPacket.TYPE_SHARED_OBJECT) {
        	checkHeaderLength(buffer);
            log.debug(RTPStreamPacket.RTPStrings.decodeString(""), buffer.length - 12);
            
        	byte[] payload = new byte[buffer.length - 12];
        	System.arraycopy(buffer, 12, payload, 0, payload.length);
        	stream = new BMStream(payload);

        	BMExternalisable call = stream.readObject();
        	
        	DataPacket packet2 = new DataPacket();
        	
    		long timeStamp = ((buffer[4] & 0xFFL) << 24) + ((buffer[5] & 0xFF) << 16) + ((buffer[6] & 0xFF) << 8) + (buffer[7] & 0xFF);
    		
            // convert 90 kHz clock ticks to milliseconds
            timeStamp = (long) (timeStamp/90.0d);
	            
    		packet2.timeStamp = timeStamp;
        	packet2.payload = call;
        	packet2.type = DataPacket.TYPE_SHARED_OBJECT;
        	
        	return packet2;
        	
        } else if (pt == DataPacket.TYPE_CALL) {
        	checkHeaderLength(buffer);
        	byte[] payload = new byte[buffer.length - 12];
        	System.arraycopy(buffer, 12, payload, 0, payload.length);
        	stream = new BMStream(payload);

        	BMExternalisable call = stream.readObject();
        	
        	DataPacket packet2 = new DataPacket();
        	
    		long timeStamp = ((buffer[4] & 0xFFL) << 24) + ((buffer[5] & 0xFF) << 16) + ((buffer[6] & 0xFF) << 8) + (buffer[7] & 0xFF);
	            
            // convert 90 kHz clock ticks to milliseconds
            timeStamp = (long) (timeStamp/90.0d);
	            
    		packet2.timeStamp = timeStamp;
        	packet2.payload = call;
        	packet2.type = DataPacket.TYPE_CALL;
        	
        	return packet2;
        } else if (pt >  71 && pt < 77) {
        	pt = buffer[1] & 0xFF;
        	packet = new RTCPPacket(IoBuffer.wrap(buffer));
        	((RTCPPacket) packet).setPayloadType(pt);
        	
        	log.trace(RTPStreamPacket.RTPStrings.decodeString("")+pt+RTPStreamPacket.RTPStrings.decodeString("")+packet.toString());
        } else {
        	// Every other payload type ends up here, including the bytes of any short datagram,
        	// because only the data branches check the header length.
        	log.trace(RTPStreamPacket.RTPStrings.decodeString("")+pt);
        	packet = new RTPStreamPacket(IoBuffer.wrap(buffer));
        	numPackets++;
        }
        // Reached only from the RTCP and fallback branches, since the data branches return early.
        return packet;
	}
	
	/**
	 * 12 is the fixed header size that all three data branches skip.
	 */
	private static void checkHeaderLength(byte[] buffer) throws IOException {
		if (buffer.length < 12) {
			throw new IOException("Packet shorter than RTP header: " + buffer.length);
		}
	}
	
}
