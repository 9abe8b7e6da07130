// Stand-in for the Weibo SDK (not served by any registry here): asks the Weibo app for a token by activity result.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	/** Request code of the authorization started for the Weibo app. */
	public static final int REQUEST_CODE = 3250;
	public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";
	/** The last authorization intent started (extras app_key, redirect_uri, scope). */
	public static Intent lastRequest;

	private final Activity mActivity;
	private final WeiboAuth mAuth;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		mActivity = activity;
		mAuth = auth;
	}

	public void authorize(WeiboAuthListener listener) {
		mListener = listener;
		Intent intent = new Intent(ACTION_AUTHORIZE);
		intent.putExtra("app_key", mAuth.appKey);
		intent.putExtra("redirect_uri", mAuth.redirectUrl);
		intent.putExtra("scope", mAuth.scope);
		lastRequest = intent;
		// Without an activity for the intent this stub only reports an exception, while the
		// library falls back to a web login page.
		try {
			mActivity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			listener.onWeiboException(new WeiboException(e.getMessage()));
		}
	}

	/**
	 * The result's extras (uid, access_token, expires_in) go to onComplete; an "error" extra to
	 * onWeiboException; a cancelled or empty result to onCancel. Other request codes are ignored.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		Bundle values = data == null ? null : data.getExtras();
		if (resultCode != Activity.RESULT_OK || values == null || values.isEmpty()) {
			mListener.onCancel();
		} else if (values.containsKey("error")) {
			mListener.onWeiboException(new WeiboException(values.getString("error")));
		} else {
			mListener.onComplete(values);
		}
	}
}
