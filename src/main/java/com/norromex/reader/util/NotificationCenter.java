/*
 * Keeps a lazily created single instance holding a list of java.util.Observer per notification
 * name, guarded by the instance's own lock. Posting copies the list under the lock, then calls
 * each observer outside the lock with a null Observable and the posted data.
 */
package com.norromex.reader.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * Observers registered by name. postNotification calls each observer of that name at once, on
 * the posting thread, with the given data.
 */
public class NotificationCenter {
	private static NotificationCenter instance = null;
	private HashMap<String, ArrayList<Observer>> observers = new HashMap<String, ArrayList<Observer>>();

	public static synchronized NotificationCenter defaultCenter() {
		if (instance == null) {
			instance = new NotificationCenter();
		}
		return instance;
	}

	public synchronized void addObserver(String name, Observer observer) {
		ArrayList<Observer> list = observers.get(name);
		if (list == null) {
			list = new ArrayList<Observer>();
			observers.put(name, list);
		}
		// There is no duplicate check: an observer added twice is called twice and needs two
		// removals.
		list.add(observer);
	}

	public synchronized void removeObserver(String name, Observer observer) {
		ArrayList<Observer> list = observers.get(name);
		if (list != null) {
			// Removes one occurrence; an emptied list stays in the map.
			list.remove(observer);
		}
	}

	public void postNotification(String name, Object data) {
		ArrayList<Observer> list;
		synchronized (this) {
			// A copy, so an observer may add or remove observers while it is called.
			list = observers.containsKey(name) ? new ArrayList<Observer>(observers.get(name)) : new ArrayList<Observer>();
		}
		for (Observer observer : list) {
			observer.update(null, data);
		}
	}
}
