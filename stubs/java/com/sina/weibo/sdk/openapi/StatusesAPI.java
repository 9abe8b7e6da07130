// Stand-in for the Weibo SDK (not served by any registry here): posts a status and answers with the created status as JSON.
package com.sina.weibo.sdk.openapi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class StatusesAPI {
	/** The last call: method, access_token, status, url. */
	public static Map<String, String> lastRequest;
	private static long sLastId;

	private final Oauth2AccessToken mToken;

	public StatusesAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	/**
	 * picId, lat and lon are ignored, and nothing goes over the network: post answers with a
	 * made-up status before returning, while the library sends the request asynchronously.
	 */
	public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon,
			RequestListener listener) {
		post("statuses/upload_url_text", status, imageUrl, listener);
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
		post("statuses/update", content, null, listener);
	}

	private void post(String method, String text, String imageUrl, RequestListener listener) {
		Map<String, String> request = new LinkedHashMap<String, String>();
		request.put("method", method);
		request.put("access_token", mToken == null ? null : mToken.getToken());
		request.put("status", text);
		request.put("url", imageUrl);
		lastRequest = request;
		try {
			if (mToken == null || !mToken.isSessionValid()) {
				listener.onWeiboException(new WeiboException(new JSONObject()
						.put("error", "invalid access token").put("error_code", 401)
						.put("request", method).toString()));
				return;
			}
			JSONObject status = new JSONObject();
			status.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
					.format(new Date()));
			status.put("id", ++sLastId);
			status.put("text", text);
			if (imageUrl != null) {
				status.put("original_pic", imageUrl);
			}
			listener.onComplete(status.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
