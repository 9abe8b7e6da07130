// Stand-in for the Weibo SDK (not served by any registry here): an API error parsed from its JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
	public String error;
	public String error_code;
	public String request;

	/** Text that is not a JSON object becomes the error message as it is. */
	public static ErrorInfo parse(String json) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject object = new JSONObject(json);
			info.error = object.optString("error");
			info.error_code = object.optString("error_code");
			info.request = object.optString("request");
		} catch (JSONException e) {
			info.error = json;
		}
		return info;
	}

	@Override
	public String toString() {
		return error_code == null ? error : error + " (" + error_code + ", " + request + ")";
	}
}
