/*
 * Converts a parsed Gson tree into plain Java values, with get recursing through arrays and
 * objects to build lists and maps. main parses two sample strings and prints each parsed tree
 * followed by its converted form.
 */
package com.veldano.server.so;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts JSON elements into plain Java objects; main parses sample messages.
 * 
 */
public class SharedObjectRTSPReceiveTest {

	/**
	 * Primitives become a Boolean, a Number or a String; anything else, such as a JSON null, falls
	 * through to its JSON text.
	 */
	public static Object get(JsonElement json) {
		if (json.isJsonPrimitive()) {
			JsonPrimitive primitive = json.getAsJsonPrimitive();
			if (primitive.isBoolean()) {
				return primitive.getAsBoolean();
			} else if (primitive.isNumber()) {
				return primitive.getAsNumber();
			} else if (primitive.isString()) {
				return primitive.getAsString();
			}
		} else if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.size(); i++) {
				// Recursion keeps element order, so [1,[true]] becomes a list holding 1 and a
				// nested list holding true.
				list.add(get(array.get(i)));
			}
			return list;
		} else if (json.isJsonObject()) {
			JsonObject object = json.getAsJsonObject();
			// A HashMap does not keep the key order of the JSON object.
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				map.put(entry.getKey(), get(entry.getValue()));
			}
			return  map;
		}
		return json.toString();
	}

	public static void main(String[] args) {
		// first sample message
		String collect = SharedObjectStrings.text("");
		JsonParser parser = new JsonParser();
		System.out.println(parser.parse(collect));
		// The same text is parsed a second time rather than reusing the tree printed above.
		Object obj = get(parser.parse(collect));
		System.out.println(obj.toString());
		
		System.out.println(SharedObjectStrings.text(""));
		
		// second sample message
		String sharedObjectMessage = SharedObjectStrings.text("");
		parser = new JsonParser();
		System.out.println(parser.parse(sharedObjectMessage));
		obj = get(parser.parse(sharedObjectMessage));
		System.out.println(obj.toString());
	}
}
