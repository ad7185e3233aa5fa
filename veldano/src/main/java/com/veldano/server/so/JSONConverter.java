/*
 * Converts between Gson trees and plain Java values, and builds text for shared object state and
 * events. get turns a JsonElement into a Boolean, Number, String, List or HashMap, recursing into
 * arrays and objects. Represent applies get to each member of a parsed object and collects the
 * results in a Red5 ObjectMap. The toJson overloads join decoded text pieces with the name, the
 * version, a persistence number and values from serializeValue. serializeValue also recurses into
 * maps and lists. Keys and string values pass through com.veldano.util.JSONConverter.escape.
 */
package com.veldano.server.so;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.red5.io.utils.ObjectMap;
import org.red5.server.net.rtmp.message.SharedObjectTypeMapping;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.ISharedObjectEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONConverter {
	private static Logger logger = LoggerFactory.getLogger(JSONConverter.class);

	/**
	 * The conversion is recursive and depth first. A JSON null, or a primitive that passes none of
	 * the three checks, reaches the final toString, so it comes back as text rather than as Java
	 * null.
	 */
	public static Object get(JsonElement json) {
		if (json.isJsonPrimitive()) {
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			if (primitive.isBoolean()) {
				return primitive.getAsBoolean();
			} else if (primitive.isNumber()) {
				// Returns Gson's own Number object, so callers should not expect a fixed subtype
				// such as Integer or Double.
				return primitive.getAsNumber();
			} else if (primitive.isString()) {
				return primitive.getAsString();
			}
		} else if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.size(); i++) {
				list.add(get(array.get(i)));
			}
			return list;
		} else if (json.isJsonObject()) {
			JsonObject object = json.getAsJsonObject();
			// Members go into a HashMap, so the order of members in the JSON text is not kept.
			Map<Object, Object> map = new HashMap<Object, Object>();
			for (Map.Entry<String, JsonElement> o : object.entrySet()) {
				map.put(o.getKey(), get(o.getValue()));
			}
			return map;
		}

		return json.toString();
	}

	public static String toJson(String name, Status status) {
		// The decoded format receives three arguments in this order: the status code, the
		// description, then the name.
		return String.format(SharedObjectIO.decode(""), status.getCode(), status.getDescription(), name);
	}

	/**
	 * Writes the name, version, persistence number and attribute map in a fixed order, with
	 * decoded text between them. persistent becomes 2, otherwise 0. A null map falls through
	 * serializeValue to String.valueOf.
	 */
	public static String toJson(String name, int version, boolean persistent, Map<?, ?> attributes) {
		StringBuilder buf = new StringBuilder(SharedObjectIO.decode(""));
		buf.append(name);
		buf.append(SharedObjectIO.decode(""));
		buf.append(version);
		buf.append(SharedObjectIO.decode(""));
		buf.append(persistent ? 2 : 0);
		buf.append(SharedObjectIO.decode(""));
		buf.append(serializeValue(attributes));
		buf.append(SharedObjectIO.decode(""));
		return buf.toString();
	}

	/**
	 * Opens like the attribute overload. Then it writes one block per event, in the set's
	 * iteration order, each starting with the byte that SharedObjectTypeMapping gives for the
	 * event's type. Types not listed in the switch add only the text around the block.
	 */
	public static String toJson(String name, int version, boolean persistent, Set<ISharedObjectEvent> e) {
		StringBuilder buf = new StringBuilder(SharedObjectIO.decode(""));
		buf.append(name);
		buf.append(SharedObjectIO.decode(""));
		buf.append(version);
		buf.append(SharedObjectIO.decode(""));
		buf.append(persistent ? 2 : 0);
		buf.append(SharedObjectIO.decode(""));
		Iterator<ISharedObjectEvent> events = e.iterator();
		while (events.hasNext()) {
			ISharedObjectEvent event = events.next();
			buf.append(SharedObjectIO.decode(""));
			byte type = SharedObjectTypeMapping.toByte(event.getType());
			buf.append(SharedObjectIO.decode(""));
			buf.append(type);

			switch (event.getType()) {
			case SERVER_DELETE_ATTRIBUTE:
			case CLIENT_DELETE_DATA:
				buf.append(SharedObjectIO.decode(""));
				buf.append(com.veldano.util.JSONConverter.escape(event.getKey()));
				buf.append(SharedObjectIO.decode(""));
				break;
			case SERVER_SET_ATTRIBUTE:
			case CLIENT_UPDATE_DATA:
			case CLIENT_UPDATE_ATTRIBUTE:
				// A null key means the value is a whole attribute map, so it is cast to Map and
				// serialized on its own. A value that is not a Map here throws ClassCastException.
				if (event.getKey() == null) {
					buf.append(SharedObjectIO.decode(""));
					buf.append(serializeValue((Map<?, ?>) event.getValue()));
					break;
				}
				buf.append(SharedObjectIO.decode(""));
				buf.append(com.veldano.util.JSONConverter.escape(event.getKey()));
				buf.append(SharedObjectIO.decode(""));
				buf.append(SharedObjectIO.decode(""));
				buf.append(serializeValue(event.getValue()));
				break;
			case CLIENT_STATUS:
				buf.append(SharedObjectIO.decode(""));
				buf.append(com.veldano.util.JSONConverter.escape(event.getKey()));
				buf.append(SharedObjectIO.decode(""));
				// Logs the key and the runtime class name of the value, or null, at debug level.
				logger.debug(SharedObjectIO.decode(""), event.getKey(), event.getValue() == null ? null : event.getValue()
						.getClass().getName());
				buf.append(serializeValue(event.getValue()));
				buf.append("");
				break;
			case CLIENT_SEND_MESSAGE:
			case SERVER_SEND_MESSAGE:
				buf.append(SharedObjectIO.decode(""));
				buf.append(com.veldano.util.JSONConverter.escape(event.getKey()));
				// An exception while serializing is printed and swallowed. The block keeps
				// whatever was appended before the failure, and the loop moves on to the next
				// event.
				try {
					logger.debug("" + (event.getValue() == null ? null : event.getValue().getClass().getName()));
					buf.append(SharedObjectIO.decode(""));
					buf.append(serializeValue(event.getValue()));
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				break;
			default:
				break;

			}
			buf.append(SharedObjectIO.decode(""));
		}
		// Deletes the single character at the last place the decoded text occurs, then appends the
		// closing text.
		buf.deleteCharAt(buf.lastIndexOf(SharedObjectIO.decode("")));
		buf.append(SharedObjectIO.decode(""));
		return buf.toString();
	}

	/**
	 * Parses a JSON object string into a map of its converted members.
	 *
	 * @param json
	 *            JSON object text
	 * @return map of member names to converted values
	 */
	public static Map<String, Object> Represent(String json) {
		// Gson throws if the text does not parse, or if it parses to something other than an
		// object, because getAsJsonObject requires an object. Each member value is converted
		// through get.
		JsonParser parser = new JsonParser();
		JsonObject obj = parser.parse(json).getAsJsonObject();
		Map<String, Object> map = new ObjectMap<String, Object>();
		for (Map.Entry<String, JsonElement> o : obj.entrySet()) {
			map.put(o.getKey(), get(o.getValue()));
		}
		return map;
	}

	/**
	 * Serialize a value to its text form; maps and lists are serialized recursively.
	 *
	 * @param value
	 *            value to serialize
	 * @return serialized text
	 */
	private static String serializeValue(Object value) {
		// Logs the runtime simple class name, or null, before a branch is chosen.
		logger.debug(SharedObjectIO.decode(""), value == null ? null : value.getClass()
				.getSimpleName());

		StringBuilder buf = new StringBuilder();
		// Branches on the runtime type in the order String, Number, Map, List. Anything else,
		// including Boolean and null, becomes String.valueOf.
		if (value instanceof java.lang.String) {
			buf.append(SharedObjectIO.decode(""));
			buf.append(com.veldano.util.JSONConverter.escape((String) value));
			buf.append(SharedObjectIO.decode(""));
		} else if (value instanceof java.lang.Number) {
			buf.append(value);
		} else if (value instanceof Map<?, ?>) {
			buf.append(SharedObjectIO.decode(""));
			// Iterate through entries
			int idx = 0;
			for (Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
				if (idx > 0) {
					buf.append(SharedObjectIO.decode(""));
				}
				@SuppressWarnings("rawtypes")
				Map.Entry entry = (Map.Entry) it.next();
				buf.append(SharedObjectIO.decode("") + com.veldano.util.JSONConverter.escape(entry.getKey().toString()) + SharedObjectIO.decode(""));
				buf.append(SharedObjectIO.decode(""));
				buf.append(serializeValue(entry.getValue()));
				idx++;
			}
			buf.append(SharedObjectIO.decode(""));
		} else if (value instanceof java.util.List<?>) {
			List<?> lst = (List<?>) value;
			buf.append(SharedObjectIO.decode(""));
			// Lists follow the same rule as maps: a separator before every element except the
			// first, and each element is serialized recursively.
			int idx = 0;
			for (Object v : lst) {
				if (idx > 0) {
					buf.append(SharedObjectIO.decode(""));
				}
				buf.append(serializeValue(v));
				idx++;
			}
			buf.append(SharedObjectIO.decode(""));
		} else {
			buf.append(String.valueOf(value));
		}
		return buf.toString();
	}
}
