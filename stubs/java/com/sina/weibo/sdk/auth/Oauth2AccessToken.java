// Stand-in for the Weibo SDK (not served by any registry here): an OAuth2 token with uid and expiry time.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String mUid = "";
	private String mToken = "";
	/** Absolute expiry in milliseconds since the epoch; 0 when unknown. */
	private long mExpiresTime;

	/** Reads "uid", "access_token" and "expires_in" (seconds from now) from an authorization result. */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(values.getString("uid", ""));
		token.setToken(values.getString("access_token", ""));
		try {
			token.setExpiresTime(System.currentTimeMillis()
					+ Long.parseLong(String.valueOf(values.get("expires_in"))) * 1000);
		} catch (NumberFormatException e) {
			// no usable expiry: the token stays invalid
		}
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && mExpiresTime != 0
				&& System.currentTimeMillis() < mExpiresTime;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}
}
