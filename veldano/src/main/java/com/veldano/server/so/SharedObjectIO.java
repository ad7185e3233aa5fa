package com.veldano.server.so;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Input;
import org.red5.io.amf.Output;
import org.red5.io.object.Deserializer;
import org.red5.io.object.Serializer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.message.SharedObjectTypeMapping;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectMessage;
import org.slf4j.Logger;

/**
 * I/O for an RTMP shared object
 * 
 */
public class SharedObjectIO {

	protected static Logger log = Red5LoggerFactory.getLogger(SharedObjectIO.class);

	/**
	 * Read a shared object from the buffer; version, persistent, and initial size.
	 * 
	 * Iterate through and add SO events until buffer is empty
	 *
	 * @param buf
	 *            Input Buffer
	 * @return Shared Object Message
	 */
	public static SharedObjectMessage read(IoBuffer buf) {
		log.debug(SharedObjectStrings.text(""), buf.remaining());
		if (buf.remaining() < 16) {
			log.error(SharedObjectStrings.text(""));
		}
		Input input = new Input(buf);
		String name = input.getString();
		int version = buf.getInt();
		boolean persistent = buf.getInt() == 2;
		buf.skip(4);
		SharedObjectMessage result = new SharedObjectMessage(null, name, version, persistent);
		while (buf.hasRemaining()) {
			ISharedObjectEvent.Type type = SharedObjectTypeMapping.toType(buf.get());
			if (type == null) {
				// The type was unknown, skip the rest of the buffer
				buf.skip(buf.remaining());
				return null;
			}
			String key = null;
			Object value = null;
			int length = buf.getInt();
			if (type == ISharedObjectEvent.Type.CLIENT_STATUS) {
				key = input.getString();
				value = input.getString();
			} else if (type == ISharedObjectEvent.Type.CLIENT_UPDATE_DATA) {
				// Update (a full collection). no key and map for the value
				key = null;
				Map<String, Object> map = new HashMap<String, Object>();
				int start = buf.position();
				while (buf.position() - start < length) {
					String tmp = input.getString();
					map.put(tmp, Deserializer.deserialize(input, Object.class));
				}
				value = map;
			} else if (type == ISharedObjectEvent.Type.SERVER_SEND_MESSAGE || type == ISharedObjectEvent.Type.CLIENT_SEND_MESSAGE) {
				// The send handler
				int start = buf.position();
				key = Deserializer.deserialize(input, String.class);
				List<Object> list = new LinkedList<Object>();
				while (buf.position() - start < length) {
					list.add(Deserializer.deserialize(input, Object.class));
				}
				value = list;
			} else if (length > 0) {
				key = input.getString();
				if (length > key.length() + 2) {
					value = Deserializer.deserialize(input, Object.class);
				}
			}
			result.addEvent(type, key, value);
		}
		return result;
	}

	/**
	 * Write a shared object to the buffer; version, persistent, and initial size.
	 * 
	 * Iterate through and write SO events to buffer
	 * 
	 * @param name
	 *            Name of shared object
	 * @param version
	 *            Version of shared object
	 * @param persistent
	 *            Persistence flag
	 * @param eventQueue
	 *            Queue of events to write
	 * @param buff
	 *            Output Buffer
	 */
	public static void write(String name, int version, boolean persistent, Queue<ISharedObjectEvent> eventQueue, IoBuffer buff) {
		log.info(SharedObjectStrings.text(""));
		Output output = new Output(buff);
		output.putString(name);
		buff.putInt(version);
		buff.putInt(persistent ? 2 : 0);
		buff.putInt(0);
	  
		for (ISharedObjectEvent event : eventQueue) {
			log.info(SharedObjectStrings.text(""), buff.position(), event.getType().toString());
			byte objType = SharedObjectTypeMapping.toByte(event.getType());
			int ref = 0;
			switch (event.getType()) {
				case SERVER_CONNECT:
				case CLIENT_INITIAL_DATA:
				case CLIENT_CLEAR_DATA:
					// Event types that have no data
					buff.put(objType);
					buff.putInt(0);
					break;
				case SERVER_SET_ATTRIBUTE:
				case CLIENT_UPDATE_DATA:
					if (event.getKey() == null) {
						Map<String, Object> map = (Map<String, Object>) event.getValue();
						Set<?> keys = map.keySet();
						for (Object o : keys) {
							buff.put(objType);
							ref = buff.position();
							buff.skip(4);
							String key = (String) o;
							output.putString(key);
							Serializer.serialize(output, map.get(key));
							// store our current buffer position
							int idx = buff.position();
							// go back to where we stored our ref and add in the proper length
							buff.putInt(ref, buff.position() - ref - 4);
							// reset position to where we stored our current buffer position
							buff.position(idx);
						}
					} else {
						buff.put(objType);
						ref = buff.position();
						buff.skip(4);
						output.putString(event.getKey());
						Serializer.serialize(output, event.getValue());
						int idx = buff.position();
						buff.putInt(ref, buff.position() - ref - 4);
						buff.position(idx);
					}
					break;
				case SERVER_DELETE_ATTRIBUTE:
				case CLIENT_DELETE_DATA:
				case CLIENT_UPDATE_ATTRIBUTE:
					buff.put(objType);
					ref = buff.position();
					buff.skip(4);
					output.putString(event.getKey());
					int idx = buff.position();
					buff.putInt(ref, buff.position() - ref - 4);
					buff.position(idx);
					break;
				case CLIENT_SEND_MESSAGE:
				case SERVER_SEND_MESSAGE:
					buff.put(objType);
					ref = buff.position();
					buff.skip(4);
					Serializer.serialize(output, event.getKey());
					try {
						// serialize the arguments if any are present
						List<Object> list = (List<Object>) event.getValue();
						if (list != null) {
							Iterator<Object> iter = list.iterator();
							while (iter.hasNext()) {
								Serializer.serialize(output, iter.next());
							}
						} else {
							Serializer.serialize(output, null);
						}
					} catch (Exception e) {
					}

					idx = buff.position();
					buff.putInt(ref, buff.position() - ref - 4);
					buff.position(idx);
					break;
				case CLIENT_STATUS:
					buff.put(objType);
					String key = event.getKey();
					String val = (String) event.getValue();
					buff.putInt(val.length() + key.length() + 4);
					output.putString(val); // value is written before the key
					output.putString(key);
					break;
				default:
					// Not used for now
			}
		}
		log.info(SharedObjectStrings.text(""), buff.position());
	}

	static final String decode(Object s) { return SharedObjectStrings.text(s); }

}
