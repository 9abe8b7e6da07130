// Stand-in for the Weibo SDK (not served by any registry here): answers a user query with a user made from the uid.
package com.sina.weibo.sdk.openapi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
	/** The last call: method, access_token, uid. */
	public static Map<String, String> lastRequest;

	private final Oauth2AccessToken mToken;

	public UsersAPI(Oauth2AccessToken token) {
		mToken = token;
	}

	/**
	 * No request is sent: the user is made up from the uid and the listener runs before show
	 * returns, unlike the library's asynchronous call.
	 */
	public void show(long uid, RequestListener listener) {
		Map<String, String> request = new LinkedHashMap<String, String>();
		request.put("method", "users/show");
		request.put("access_token", mToken == null ? null : mToken.getToken());
		request.put("uid", String.valueOf(uid));
		lastRequest = request;
		try {
			if (mToken == null || !mToken.isSessionValid()) {
				listener.onWeiboException(new WeiboException(new JSONObject()
						.put("error", "invalid access token").put("error_code", 401)
						.put("request", "users/show").toString()));
				return;
			}
			JSONObject user = new JSONObject();
			user.put("id", uid);
			user.put("screen_name", "weibo_" + uid);
			user.put("avatar_large", "https://weibo.example/avatar/" + uid + ".jpg");
			listener.onComplete(user.toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
