/*
 * Carries one second screen message as a fixed run of fields. readExternal and writeExternal
 * handle them in the same order: channel, packet type, sequence, device id, device name, device
 * type, timestamp, then the payload object. Enum fields travel as their ordinal, with -1 standing
 * for null, and byOrdinal maps any number out of range back to null. So a field added to one
 * method must be added at the same place in the other.
 */
package com.veldano.server.secondscreen.io;

import com.veldano.server.secondscreen.client.BMDeviceType;

import java.io.IOException;

import org.red5.server.net.rtmp.message.Packet;

/**
 * Envelope of every message between a second screen device and the server: channel, kind, sequence, the sending
 * device and a payload object.
 */
public class BMPacket extends Packet implements BMExternalisable {

	private static final long serialVersionUID = 5538232081235547723L;

	private static final short CLASS_ID = 0;

	private int channel;

	private BMPacketType packetType = BMPacketType.DATA;

	private int sequence;

	private String deviceId;

	private String deviceName;

	private BMDeviceType deviceType;

	private long timestamp;

	private BMExternalisable payload;

	public BMPacket() {

	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setPacketType(BMPacketType packetType) {
		this.packetType = packetType;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public BMDeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(BMDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setMessage(BMExternalisable payload) {
		this.payload = payload;
	}

	public BMExternalisable getPayload() {
		return payload;
	}

	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		channel = in.readInt();
		// An ordinal outside BMPacketType's range, such as the -1 written for a null type, yields
		// null instead of throwing ArrayIndexOutOfBoundsException.
		packetType = byOrdinal(BMPacketType.values(), in.readInt());
		sequence = in.readInt();
		deviceId = in.readUTF();
		deviceName = in.readUTF();
		deviceType = byOrdinal(BMDeviceType.values(), in.readInt());
		timestamp = in.readUnsignedInt();
		payload = in.readObject();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeInt(channel);
		// Null is sent as -1, which byOrdinal turns back into null on reading.
		out.writeInt(packetType != null ? packetType.ordinal() : -1);
		out.writeInt(sequence);
		out.writeUTF(deviceId);
		out.writeUTF(deviceName);
		out.writeInt(deviceType != null ? deviceType.ordinal() : -1);
		out.writeUnsignedInt(timestamp);
		if (payload != null) {
			out.writeObject(payload);
		}
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}

	/**
	 * Returns values[ordinal] only when 0 <= ordinal < values.length. With the two packet types,
	 * ordinal 1 gives PING while 2 or -1 give null.
	 */
	private static <T> T byOrdinal(T[] values, int ordinal) {
		return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : null;
	}

}
