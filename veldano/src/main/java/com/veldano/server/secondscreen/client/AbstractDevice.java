/*
 * Shared base of the device classes: a subclass fixes the device type in its constructor, and
 * writeExternal and readExternal move id, name, type ordinal, local ip and visibility through a
 * BMStream in that same order, which both must keep. Address and domain are not written, so a read
 * device has them null until set.
 */
package com.veldano.server.secondscreen.client;

import com.veldano.server.secondscreen.client.impl.GenericDevice;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMAddress;

import java.io.IOException;
import java.io.Serializable;

/**
 * Base of the device objects: id, name, type, local ip and visibility on the wire; address and domain are set by
 * the server.
 */
public abstract class AbstractDevice implements BMDevice, Serializable {

	private static final long serialVersionUID = -3021707316584394587L;

	protected String deviceId;

	protected String deviceName;

	protected BMDeviceType deviceType;

	protected String localIpAddress;

	/**
	 * Devices start visible unless a stream or setter says otherwise.
	 */
	protected boolean visible = true;

	protected BMAddress address;

	protected String domain;

	protected AbstractDevice(BMDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Builds a device of the given type.
	 */
	public static AbstractDevice build(String id, String name, BMDeviceType type) {
		// The type goes in as its ordinal string and GenericDevice parses it back, e.g. ANDROID
		// becomes "2" and then values()[2].
		return new GenericDevice(id, name, type.getStringId());
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public BMDeviceType getDeviceType() {
		return deviceType;
	}

	@Override
	public void setAddress(BMAddress address) {
		this.address = address;
	}

	@Override
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public boolean getVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public String getLocalIpAddress() {
		return localIpAddress;
	}

	@Override
	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}

	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		deviceId = in.readUTF();
		deviceName = in.readUTF();
		int type = in.readInt();
		// An unknown ordinal leaves the type the constructor gave rather than failing the read.
		if (type >= 0 && type < BMDeviceType.values().length) {
			deviceType = BMDeviceType.values()[type];
		}
		localIpAddress = in.readUTF();
		visible = in.readBoolean();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeUTF(deviceId);
		out.writeUTF(deviceName);
		out.writeInt(deviceType.ordinal());
		out.writeUTF(localIpAddress);
		out.writeBoolean(visible);
	}

	@Override
	public short getClassId() {
		// WEBSOCKET's 0xffff does not fit a short and comes out as -1.
		return deviceType.getClassId();
	}

}
