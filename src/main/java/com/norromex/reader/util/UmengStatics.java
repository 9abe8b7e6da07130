/*
 * Reports a named analytics event through MobclickAgent with up to three string attributes; the
 * one- and two-pair overloads pass null keys to the three-pair version, which alone builds the
 * map.
 */
package com.norromex.reader.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UmengStatics {

	public static void Statistic(Context context, String eventId,
			String key1, String value1) {
		Statistic(context, eventId, key1, value1, null, null);
	}

	public static void Statistic(Context context, String eventId,
			String key1, String value1, String key2, String value2) {
		Statistic(context, eventId, key1, value1, key2, value2, null, null);
	}

	/*
	 * Only pairs whose key is non-null are sent with the event.
	 */
	public static void Statistic(Context context, String eventId,
			String key1, String value1, String key2, String value2,
			String key3, String value3) {
		// Null keys are skipped, so with all three null an empty map is sent, and a repeated key
		// keeps the later pair's value.
		Map<String, String> map = new HashMap<String, String>();
		if(key1 != null){
			map.put(key1, value1);
		}
		if(key2 != null){
			map.put(key2, value2);
		}
		if(key3 != null){
			map.put(key3, value3);
		}
		MobclickAgent.onEvent(context, eventId, map);
	}
	
}
