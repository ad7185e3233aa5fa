package com.veldano.util;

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
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.io.utils.ObjectMap;
import org.red5.server.net.rtmp.message.SharedObjectTypeMapping;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.ISharedObjectEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts Gson elements into plain Java values and serializes status objects,
 * value maps and shared object events into text.
 */
public class JSONConverter {
  
	private static Logger logger = LoggerFactory.getLogger(JSONConverter.class);
	
	
	public static Object get(JsonElement elm) {
		if (elm.isJsonPrimitive()) {
			JsonPrimitive pri = elm.getAsJsonPrimitive();
			if (pri.isBoolean()) {
				return pri.getAsBoolean();
			} else if (pri.isNumber()) {
				return pri.getAsNumber();
			} else if (pri.isString()) {
				return pri.getAsString();
			}
		} else if (elm.isJsonArray()) {
			JsonArray array = elm.getAsJsonArray();
			List<Object> out = new ArrayList<>();
			for (int i=0; i<array.size(); i++) {
				out.add(get(array.get(i)));
			}
			return out;
		} else if (elm.isJsonObject()) {
			JsonObject object = elm.getAsJsonObject();
			Map<String, Object> map = new HashMap<>();
			for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
				map.put(entry.getKey(), get(entry.getValue()));
			}
			return map;
		} else if (elm.isJsonNull()) {
			return null;
		}
		return elm.toString();
	}
  
  /**
   * Convert a status object into text
   * @param response response id
   * @param status status object
   * @return serialized status
   * @see Status
   * @see Status#getCode()
   * @see Status#getDescription()
   */
  public static String toJson(String response, Status status) {
    return String.format(JSONConverterStrings.decrypt(""), status.getCode(), status.getDescription(), response);
  }  

  /**
   * Convert a map of values into text
   * @param response response id
   * @param status status ID
   * @param isAlert alert state
   * @param data map of values
   * @return serialized map
   */
  public static String toJson(String response, int status, boolean isAlert, Map<?,?> data) {
    StringBuilder sb = new StringBuilder(VidAccessUnitSignalerStrings.decode(""));
    sb.append(response);
    sb.append(VidAccessUnitSignalerStrings.decode(""));
    sb.append(status);
    sb.append(VidAccessUnitSignalerStrings.decode(""));
    sb.append(isAlert ? 2 : 0);
    sb.append(VidAccessUnitSignalerStrings.decode(""));
    sb.append(serializeValue(data));
    sb.append(VidAccessUnitSignalerStrings.decode(""));
    return sb.toString();
  }  
  
  /**
   * Convert shared object events into text
   * @param response response id
   * @param status status ID
   * @param isAlert alert state
   * @param events shared object events
   * @return serialized events
   */
  public static String toJson(String response, int status, boolean isAlert, ConcurrentLinkedQueue<ISharedObjectEvent> events) {
    StringBuilder sb = new StringBuilder(JSONConverterStrings.decrypt(""));
    sb.append(response);
    sb.append(JSONConverterStrings.decrypt(""));
    sb.append(status);
    sb.append(JSONConverterStrings.decrypt(""));
    sb.append(isAlert ? 2 : 0);
    sb.append(JSONConverterStrings.decrypt(""));
    for(ISharedObjectEvent event : events) {
      //open event object
      sb.append(JSONConverterStrings.decrypt(""));
      byte evType = SharedObjectTypeMapping.toByte(event.getType());
      sb.append(JSONConverterStrings.decrypt(""));
      sb.append(evType);
      switch(event.getType()) {
        case CLIENT_DELETE_DATA:
        case SERVER_DELETE_ATTRIBUTE:
          //deleted value name
          sb.append(JSONConverterStrings.decrypt(""));
          sb.append(escape(event.getKey()));
          sb.append(JSONConverterStrings.decrypt(""));
          break;
        case CLIENT_STATUS:
          sb.append(JSONConverterStrings.decrypt(""));
          sb.append(escape(event.getKey()));
          sb.append(JSONConverterStrings.decrypt(""));
          logger.debug(JSONConverterStrings.decrypt(""), event.getKey(), event.getValue() == null ? null : event.getValue().getClass().getName());
          sb.append(serializeValue(event.getValue()));
          sb.append("");
          break;
        case CLIENT_UPDATE_ATTRIBUTE:
        case CLIENT_UPDATE_DATA:
        case SERVER_SET_ATTRIBUTE:
          if (event.getKey() == null) {
            sb.append(JSONConverterStrings.decrypt(""));
            sb.append(serializeValue((Map) event.getValue()));
          } else {
            //updated Map key
            sb.append(JSONConverterStrings.decrypt(""));
            sb.append(escape(event.getKey()));
            sb.append(JSONConverterStrings.decrypt(""));
            sb.append(JSONConverterStrings.decrypt(""));
            sb.append(serializeValue(event.getValue()));
          }
          break;
        case CLIENT_SEND_MESSAGE:
        case SERVER_SEND_MESSAGE:
          sb.append(JSONConverterStrings.decrypt(""));
          sb.append(escape(event.getKey()));
          try {
            logger.debug("" + (event.getValue() == null ? null : event.getValue().getClass().getName()));
            sb.append(JSONConverterStrings.decrypt(""));
            sb.append(serializeValue(event.getValue()));
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        default:
          break;
      }
      sb.append(JSONConverterStrings.decrypt(""));
    }
    sb.deleteCharAt(sb.lastIndexOf(JSONConverterStrings.decrypt("")));
    sb.append(JSONConverterStrings.decrypt(""));
    return sb.toString();
  }  
  
  /**
   * Parse data object into a Map.
   * 
   * @param dataStr
   *          data object
   * @return map of parsed values
   */
	public static Map<String, Object> Represent(String dataStr) {
		Map<String, Object> params = new ObjectMap<>();
		JsonParser parser = new JsonParser();
		JsonElement el = parser.parse(dataStr);
		JsonObject obj = el.getAsJsonObject();
		Set<Map.Entry<String, JsonElement>> set = obj.entrySet();
		for (Map.Entry<String, JsonElement> entry : set) {
			params.put(entry.getKey(), get(entry.getValue()));
		}
		return params;
  }
  
  
  /**
   * Serialize values into object notation
   * @param rawValue value to serialize
   * @return serialized value
   */
  private static String serializeValue(Object rawValue) {
    logger.debug(VidAccessUnitSignalerStrings.decode(""), rawValue == null ? null : rawValue.getClass().getSimpleName());
    StringBuilder sb = new StringBuilder();
    if(rawValue instanceof String) {
      sb.append(VidAccessUnitSignalerStrings.decode(""));
      sb.append(escape((String) rawValue));
      sb.append(VidAccessUnitSignalerStrings.decode(""));
    } else if(rawValue instanceof Number) {
      sb.append(rawValue);
    } else if (rawValue instanceof Map) {
      sb.append(VidAccessUnitSignalerStrings.decode(""));
      //get the values
      Map valueMap = (Map) rawValue;
      Iterator mapIter = valueMap.entrySet().iterator();
      int j = 0;
      while (mapIter.hasNext()) {
        if (j > 0) {
          //separator between entries
          sb.append(VidAccessUnitSignalerStrings.decode(""));
        }
        Map.Entry<Object, Object> mapEntry = (Map.Entry<Object, Object>) mapIter.next();
        sb.append(VidAccessUnitSignalerStrings.decode("") + escape(mapEntry.getKey().toString()) + VidAccessUnitSignalerStrings.decode(""));
        sb.append(VidAccessUnitSignalerStrings.decode(""));
        //push the value serialized
        sb.append(serializeValue(mapEntry.getValue()));
        j++;
      }
      sb.append(VidAccessUnitSignalerStrings.decode(""));
    } else if(rawValue instanceof List) {
      List valList = (List) rawValue;
      sb.append(VidAccessUnitSignalerStrings.decode(""));
      int q = 0;
      for(Object val : valList) {
        if (q > 0) {
          //separator between values
          sb.append(VidAccessUnitSignalerStrings.decode(""));
        }
        //push the value serialized
        sb.append(serializeValue(val));
        q++;
      }
      sb.append(VidAccessUnitSignalerStrings.decode(""));
    } else {
      sb.append(String.valueOf(rawValue));
    }
    return sb.toString();    
  }

  /**
   * Escape text for use inside a quoted string
   * @param value text to escape
   * @return escaped text without surrounding quotes
   */
  public static String escape(String value) {
    if (value == null) {
      return String.valueOf(value);
    }
    String quoted = new JsonPrimitive(value).toString();
    return quoted.substring(1, quoted.length() - 1);
  }
  
}
