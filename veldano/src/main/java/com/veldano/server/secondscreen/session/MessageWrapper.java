/*
 * Converts a BMRegistryInfo to a flat ObjectMap and back. wrap() copies fields from the info, its
 * device address and its device into separate entries. unwrap() reads the same kinds of fields and
 * rebuilds the info, a GenericDevice and a new BMAddress. Every key is computed by a decrypt()
 * call at the point of use rather than held in a constant.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.client.impl.GenericDevice;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import org.red5.io.utils.ObjectMap;

public class MessageWrapper {

	public static ObjectMap<String, Object> wrap(BMRegistryInfo message) {
		ObjectMap<String, Object> map = new ObjectMap<>();
		map.put(AttributeKeyDecoder.decrypt(""), message.getAppId());
		map.put(AttributeKeyDecoder.decrypt(""), message.getCurrentPlayers());
		map.put(AttributeKeyDecoder.decrypt(""), message.getMaxPlayers());
		map.put(AttributeKeyDecoder.decrypt(""), message.getRemoteAddress());
		map.put(AttributeKeyDecoder.decrypt(""), message.getSlotId());
		BMAddress address = message.getDeviceAddress();
		map.put(AttributeKeyDecoder.decrypt(""), address.getAddress());
		map.put(AttributeKeyDecoder.decrypt(""), address.getReliablePort());
		map.put(AttributeKeyDecoder.decrypt(""), address.getUnreliablePort());
		map.put(AttributeKeyDecoder.decrypt(""), message.getDevice().getDeviceId());
		map.put(AttributeKeyDecoder.decrypt(""), message.getDevice().getDeviceName());
		// The device type is stored as its enum ordinal, so reordering the enum's constants
		// changes the number that is sent.
		map.put(AttributeKeyDecoder.decrypt(""), message.getDevice().getDeviceType().ordinal());
		map.put(AttributeKeyDecoder.decrypt(""), message.getDevice().getLocalIpAddress());
		map.put(AttributeKeyDecoder.decrypt(""), message.getDevice().getVisible());
		return map;
	}
	
	public static BMRegistryInfo unwrap(ObjectMap<String, Object> map) {
		BMRegistryInfo info = new BMRegistryInfo();
		// Each value is read through toString() and then parsed. An absent key or unparsable text
		// throws, which ends the unwrap.
		info.setAppId(map.get(MessageKeyDecoder.decrypt("")).toString());
		info.setCurrentPlayers(Short.valueOf(map.get(MessageKeyDecoder.decrypt("")).toString()));
		info.setMaxPlayers(Short.valueOf(map.get(MessageKeyDecoder.decrypt("")).toString()));
		// Only the remote address is guarded: on an exception the stack trace is printed, the
		// setter is skipped and unwrapping goes on.
		try { 
		  info.setRemoteAddress(String.valueOf((Object) map.get(MessageKeyDecoder.decrypt("")))); 
		} catch(Exception e) { 
		  e.printStackTrace(); 
		}
		info.setSlotId(Short.valueOf(map.get(MessageKeyDecoder.decrypt("")).toString()));
		// The three strings are passed to the GenericDevice constructor by position.
		info.setDevice(new GenericDevice(map.get(MessageKeyDecoder.decrypt("")).toString(),
					map.get(MessageKeyDecoder.decrypt("")).toString(),
					map.get(MessageKeyDecoder.decrypt("")).toString()
				)
		);
		info.getDevice().setVisible(Boolean.valueOf(map.get(MessageKeyDecoder.decrypt("")).toString()));
		info.getDevice().setLocalIpAddress(map.get(MessageKeyDecoder.decrypt("")).toString());
		info.setDeviceAddress(new BMAddress());
		info.getDeviceAddress().setAddress(map.get(MessageKeyDecoder.decrypt("")).toString());
		info.getDeviceAddress().setReliablePort(Integer.valueOf(map.get(MessageKeyDecoder.decrypt("")).toString()));
		info.getDeviceAddress().setUnreliablePort(Integer.valueOf(map.get(MessageKeyDecoder.decrypt("")).toString()));
		// The BMAddress built above is set on both the info and its device.
		info.getDevice().setAddress(info.getDeviceAddress());
		return info;
	}

}
