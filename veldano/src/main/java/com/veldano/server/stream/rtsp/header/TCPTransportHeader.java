/*
 * Wraps an RTSPMarker payload in RTSP interleaved TCP framing: a '$' byte, a one-byte channel, a
 * two-byte big-endian length, then the payload bytes. The length field comes from the payload size
 * read once at construction, while getSize asks the payload each time. toByteBuffer and serialize
 * write the same prefix and then hand off to the payload's serialize.
 */
package com.veldano.server.stream.rtsp.header;

import com.veldano.server.stream.rtp.Packet;
import com.veldano.server.stream.rtsp.RTSPMarker;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class TCPTransportHeader implements Packet, RTSPMarker {

    private int payloadSize;
    private RTSPMarker payload;
    private int channel;

    public TCPTransportHeader(int channel, RTSPMarker payload) {
        this.payloadSize = payload.getSize();
        this.channel = channel;
        this.payload = payload;
    }

    @Override
    public int getTimestamp() {
        // The framing carries no timestamp or payload type, so both getters report 0.
        return 0;
    }

    @Override
    public int getPayloadType() {
        return 0;
    }

    @Override
    public int getSize() {
        return 4 + payload.getSize();
    }

    @Override
    public IoBuffer toByteBuffer() {
        IoBuffer buffer = IoBuffer.allocate(4 + payload.getSize());
        buffer.put((byte) 0x24); //$
        // Only the low 8 bits of channel are written.
        buffer.put((byte) channel);
        // High byte first, e.g. 1500 (0x05DC) gives 0x05 then 0xDC; only the low 16 bits are kept.
        buffer.put((byte) ((payloadSize >> 8) & 0xff));
        buffer.put((byte) (payloadSize & 0xff));
        try {
            payload.serialize(buffer);
            // Flipping sets the limit to the bytes written and the position to zero, ready for
            // reading or sending.
            buffer.flip();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when the payload fails to serialize, so callers get null instead of a
        // buffer.
        return null;
    }

    @Override
    public void serialize(IoBuffer dest) {
        // Writes at dest's current position without flipping; if the payload throws, dest keeps
        // the prefix plus whatever the payload wrote.
        dest.put((byte) 0x24); //$
        dest.put((byte) channel);
        dest.put((byte) ((payloadSize >> 8) & 0xff));
        dest.put((byte) (payloadSize & 0xff));
        try {
            payload.serialize(dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
