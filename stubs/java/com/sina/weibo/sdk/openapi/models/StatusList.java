// Stand-in for the Weibo SDK (not served by any registry here): a list of statuses parsed from the API's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusList {
	public int total_number;

	/** Null when the text is not a JSON object. */
	public static StatusList parse(String json) {
		try {
			// Only total_number is read; the library also parses the statuses themselves.
			StatusList list = new StatusList();
			list.total_number = new JSONObject(json).optInt("total_number");
			return list;
		} catch (JSONException e) {
			return null;
		}
	}
}
