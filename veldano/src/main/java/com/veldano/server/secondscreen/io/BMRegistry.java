package com.veldano.server.secondscreen.io;

import com.veldano.server.secondscreen.client.impl.AndroidDevice;
import com.veldano.server.secondscreen.client.impl.FlashDevice;
import com.veldano.server.secondscreen.client.impl.IPhoneDevice;
import com.veldano.server.secondscreen.client.impl.NativeDevice;
import com.veldano.server.secondscreen.client.impl.PalmDevice;
import com.veldano.server.secondscreen.client.impl.UnityDevice;
import com.veldano.server.secondscreen.io.object.AckPacket;
import com.veldano.server.secondscreen.io.object.BMAcceleration;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMAddressList;
import com.veldano.server.secondscreen.io.object.BMArray;
import com.veldano.server.secondscreen.io.object.BMByteChunk;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.io.object.BMShake;
import com.veldano.server.secondscreen.io.object.BMStringLiteral;
import com.veldano.server.secondscreen.io.object.BMTouchSet;
import com.veldano.server.secondscreen.io.object.PingMessage;

import java.util.HashMap;

/**
 * A registry for dynamic instantiation. 
 */
public class BMRegistry {
	
	private final static HashMap<Short,String> classNames = new HashMap<Short, String>();
	
	static {
		// Packet type
		classNames.put((short) 0,BMPacket.class.getName());
		classNames.put((short) 256,BMPacket.class.getName());
		
		// Address type
		classNames.put((short) 1, BMAddress.class.getName());
		// Address list type
		classNames.put((short) 2, BMAddressList.class.getName());
		// Parameter types
		classNames.put((short) 3, BMParameter.class.getName());
		// Invocation type
		classNames.put((short) 4, BMInvoke.class.getName());
		// Acceleration type
		classNames.put((short) 5, BMAcceleration.class.getName());
		// Touch set
		classNames.put((short) 6, BMTouchSet.class.getName());
		// iPhone object type
		classNames.put((short) 7, IPhoneDevice.class.getName());
		// Unity object type
		classNames.put((short) 8, UnityDevice.class.getName());
		// Acknowledgement
		classNames.put((short) 9, AckPacket.class.getName());
		// Android object type
		classNames.put((short) 10, AndroidDevice.class.getName());
		// Ping message
		classNames.put((short) 11, PingMessage.class.getName());
		// String literal
		classNames.put((short) 12, BMStringLiteral.class.getName());
		// Shake message
		classNames.put((short) 13, BMShake.class.getName());
		// Byte chunk
		classNames.put((short) 14, BMByteChunk.class.getName());
		// Native object type
		classNames.put((short) 15, NativeDevice.class.getName());
		// Palm object type
		classNames.put((short) 16, PalmDevice.class.getName());
		// Flash object type
		classNames.put((short) 18, FlashDevice.class.getName());
		// BMRegistryInfo object type
		classNames.put((short) 19, BMRegistryInfo.class.getName());
		// BMArray type
		classNames.put((short) 21, BMArray.class.getName());
	}

	/**
	 * Attempts to instantiate a BMExternalisable object, matching it with a classId.
	 * @param classId externalisable object id
	 * @return BMExternalisable instance or null
	 */
	public static BMExternalisable getInstance(Short classId) {
		BMExternalisable result = null;
		try {
			final String className = classNames.get(classId);
			if (className != null) {
				result = Class.forName(className).asSubclass(BMExternalisable.class).newInstance();
			}			
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}		
		return result;
	}	

}
