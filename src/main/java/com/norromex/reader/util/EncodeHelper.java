/*
 * Reads and writes loosely typed map values. Reads return null or a caller default when a value is
 * missing or of an unexpected type. Dates are stored as seconds since the epoch so that decode can
 * turn them back into Date objects.
 */
package com.norromex.reader.util;

import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class EncodeHelper {
	/**
	 * For Date, the value's string form is parsed as seconds, e.g. "1.5" becomes 1500 ms, and a
	 * non-numeric string throws NumberFormatException. For any other class, a missing key gives
	 * null, and so does a value that isn't an instance of clazz.
	 */
	static public Object decode(Map dic, String key, Class clazz) {
		Object object = dic.get(key);
		if (clazz == Date.class && object != null) {
			String date = object.toString();
			double timeSince1970 = Double.parseDouble(date);
			Date dateObj = new Date();
			dateObj.setTime((long)(timeSince1970 * 1000));
			return dateObj;
		} else {
			if (object != null && !clazz.isInstance(object)) {
				return null;
			}
			return object;
		}
	}
	
	static public int decodeInt(Map dic, String key, int defaultValue) {
		Integer intVal = (Integer)EncodeHelper.decode(dic, key, Integer.class);
		if (intVal != null) {
			return intVal.intValue();
		}
		return defaultValue;
	}
	
	/**
	 * Accepts a Double or an Integer, e.g. Integer 3 returns 3.0; other numeric types such as Long
	 * fall back to defaultValue.
	 */
	static public double decodeDouble(Map dic, String key, double defaultValue) {
		Double doubleVal = (Double)EncodeHelper.decode(dic, key, Double.class);
		if (doubleVal != null) {
			return doubleVal.doubleValue();
		}
		
		Integer intVal = (Integer)EncodeHelper.decode(dic, key, Integer.class);
		if (intVal != null) {
			return intVal.intValue();
		}
		
		return defaultValue;
	}
	
	static public String decodeString(Map dic, String key) {
		return (String)EncodeHelper.decode(dic, key, String.class);
	}
	
	static public List decodeList(Map dic, String key) {
		return (List)EncodeHelper.decode(dic, key, List.class);
	}
	
	static public Map decodeMap(Map dic, String key) {
		return (Map)EncodeHelper.decode(dic, key, Map.class);
	}
	
	static public Date decodeDate(Map dic, String key) {
		return (Date)EncodeHelper.decode(dic, key, Date.class);
	}
	
	static public void encode(Map dic, String key, Object obj) {
		// A null obj leaves the key untouched; unsupported types are only logged and not stored.
		if (obj != null) {
			if (obj instanceof Date) {
				// Dividing by 1000.0 keeps fractional seconds, so 1500 ms is stored as 1.5 and
				// decode with Date.class restores 1500 ms.
				dic.put(key, ((Date)obj).getTime()/1000.0);
			} else if (obj instanceof Integer || obj instanceof Double || obj instanceof Float 
					|| obj instanceof String || obj instanceof Map || obj instanceof List) {
				dic.put(key, obj);
			} else {
				Log.i("ERROR!!!", "EncodeHelper encode(): invalid type");
			}
		}
	}
}
