/*
 * Checks JSONConverter both ways. get turns a Gson element into Java values, where a JSON null
 * becomes a key that is present but holds null. toJson writes a map entry whose value is null with
 * the text null right after its key.
 */
package com.veldano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class JSONConverterTest {

	@Test
	public void jsonNullBecomesNull() {
		Map<?, ?> value = (Map<?, ?>) JSONConverter.get(new JsonParser().parse("{\"name\":\"chat\",\"value\":null}"));
		assertEquals("chat", value.get("name"));
		assertTrue(value.containsKey("value"));
		assertNull(value.get("value"));
	}

	// the separators and quotes are hidden strings; the value itself is written
	@Test
	public void aNullValueIsWrittenAsNull() {
		String json = JSONConverter.toJson("chat", 1, false, Collections.singletonMap("topic", null));
		assertTrue(json, json.endsWith("topicnull"));
	}

}
