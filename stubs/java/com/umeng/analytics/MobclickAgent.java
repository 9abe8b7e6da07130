// Stand-in for the Umeng analytics SDK (not served by any registry here): keeps the events, pages and resumed screen it is told of.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	public static class Event {
		public final String id;
		public final Map<String, String> attributes;

		Event(String id, Map<String, String> attributes) {
			this.id = id;
			this.attributes = attributes;
		}
	}

	/** Every onEvent call, oldest first. */
	public static final List<Event> events = new ArrayList<Event>();
	/** Pages started and not yet ended. */
	public static final List<String> openPages = new ArrayList<String>();
	/** The screen between onResume and onPause, else null. */
	public static Context resumed;

	public static void onResume(Context context) {
		resumed = context;
	}

	public static void onPause(Context context) {
		if (resumed == context)
			resumed = null;
	}

	public static void onPageStart(String page) {
		openPages.add(page);
	}

	public static void onPageEnd(String page) {
		openPages.remove(page);
	}

	/**
	 * Nothing is uploaded: events are only appended to the list, where the library sends them to
	 * its analytics service.
	 */
	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		events.add(new Event(eventId, new HashMap<String, String>(map)));
	}
}
