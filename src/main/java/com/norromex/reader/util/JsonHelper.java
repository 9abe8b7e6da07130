/*
 * Converts org.json objects into nested HashMaps and ArrayLists and back, recursing through both.
 * Reading drops keys whose value is JSON null and narrows longs that fit in an int. Writing turns
 * every Map into a JSONObject and every List into a JSONArray, and passes other values to org.json
 * unchanged.
 */
package com.norromex.reader.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between JSON and plain maps and lists. Objects become HashMaps, arrays ArrayLists, and
 * whole numbers that fit become Integers. JSON nulls are left out.
 */
public class JsonHelper {
	/**
	 * Returns null when the text is not a JSON object.
	 */
	public static Map<String, Object> toMap(String json) {
		// A parse failure, or text such as "[1,2]" that is not an object, gives null instead of an
		// exception.
		try {
			return toMap(new JSONObject(json));
		} catch (Exception e) {
			return null;
		}
	}

	public static Map<String, Object> toMap(JSONObject object) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = fromJSONValue(object.opt(key));
			if (value != null) {
				map.put(key, value);
			}
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) {
		ArrayList<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			// Unlike object keys, null entries are kept, so indexes match the JSON array.
			list.add(fromJSONValue(array.opt(i)));
		}
		return list;
	}

	private static Object fromJSONValue(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		} else if (value == JSONObject.NULL) {
			return null;
		} else if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
			return ((Long) value).intValue();
		}
		return value;
	}

	public static JSONObject toJSON(Map<String, ?> map) throws JSONException {
		JSONObject object = new JSONObject();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			object.put(entry.getKey(), toJSONValue(entry.getValue()));
		}
		return object;
	}

	private static Object toJSONValue(Object value) throws JSONException {
		if (value instanceof Map) {
			return toJSON((Map<String, ?>) value);
		} else if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<?>) value) {
				array.put(toJSONValue(item));
			}
			return array;
		}
		return value;
	}
}
