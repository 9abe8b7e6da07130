// Stand-in for the Weibo SDK (not served by any registry here): a status parsed from the API's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {
	public String id;
	public String text;

	/** Null when the text is not a JSON object. */
	public static Status parse(String json) {
		try {
			JSONObject object = new JSONObject(json);
			// Only id and text are filled, while the library's Status reads many more fields.
			Status status = new Status();
			status.id = object.optString("id");
			status.text = object.optString("text");
			return status;
		} catch (JSONException e) {
			return null;
		}
	}
}
