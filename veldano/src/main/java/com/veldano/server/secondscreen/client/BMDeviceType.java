package com.veldano.server.secondscreen.client;

/**
 * Kind of a second screen device, with the class id its device object has in the BMRegistry.
 */
public enum BMDeviceType {

	IPHONE(7), UNITY(8), ANDROID(10), NATIVE(15), PALM(16), FLASH(18), WEBSOCKET(0xffff);

	private final short classId;

	private BMDeviceType(int classId) {
		this.classId = (short) classId;
	}

	public short getClassId() {
		return classId;
	}

	/**
	 * Id of the type as kept in a device record: its ordinal, as the cluster messages carry it.
	 */
	public String getStringId() {
		return String.valueOf(ordinal());
	}

}
