// Stand-in for the Weibo SDK (not served by any registry here): a user parsed from the API's JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String screen_name;
	public String avatar_large;

	/** Null when the text is not a JSON object. */
	public static User parse(String json) {
		try {
			JSONObject object = new JSONObject(json);
			// Only screen_name and avatar_large are filled, while the library's User reads many
			// more fields.
			User user = new User();
			user.screen_name = object.optString("screen_name");
			user.avatar_large = object.optString("avatar_large");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
