/*
 * Small helpers for reading typed values from string-keyed maps, and for writing entries only when
 * both key and value are non-null.
 */
package com.norromex.reader.util;

import java.util.List;
import java.util.Map;

public class MapHelper {
	static public String readString(Map<String, ?> dic, String key) {
		if (dic.containsKey(key)) {
			// An absent key returns null, but a key present and mapped to null throws
			// NullPointerException here.
			return dic.get(key).toString();
		}
		return null;
	}
	
	static public Map<String, ?> readMap(Map<String, ?> dic, String key) {
		if (dic.containsKey(key)) {
			// A stored value that is not a Map throws ClassCastException at this cast; readList
			// behaves the same for List.
			return (Map<String, ?>)dic.get(key);
		}
		return null;
	}
	
	static public List<?> readList(Map<String, ?> dic, String key) {
		if (dic.containsKey(key)) {
			return (List<?>)dic.get(key);
		}
		return null;
	}
	
	static public void writeString(Map<String, Object> dic, String key, String val) {
		// A null key or value skips the put and leaves any existing entry unchanged.
		if (key != null && val != null) {
			dic.put(key, val);
		}
	}
	
	static public void writeMap(Map<String, Object> dic, String key, Map<String, Object> val) {
		if (key != null && val != null) {
			dic.put(key, val);
		}
	}
	
	static public void writeList(Map<String, Object> dic, String key, List<?> val) {
		if (key != null && val != null) {
			dic.put(key, val);
		}
	}
}
