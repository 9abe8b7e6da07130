// Stand-in for the QQ SDK (not served by any registry here): login and share go to the QQ app by activity result.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** Package of the QQ app on the phone. */
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_LOGIN = "com.tencent.tauth.LOGIN";
	public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.SHARE_TO_QQ";
	public static final String ACTION_SHARE_TO_QZONE = "com.tencent.tauth.SHARE_TO_QZONE";
	/** Extras of the intents started for QQ. */
	public static final String EXTRA_APP_ID = "qq_app_id";
	public static final String EXTRA_SCOPE = "qq_scope";
	/** Request code of login (LoginActivity waits for it) and of a share. */
	public static final int REQUEST_LOGIN = 10100;
	public static final int REQUEST_SHARE = 10102;

	/** The Bundle of the last shareToQQ or shareToQzone call. */
	public static Bundle lastShareParams;

	private final String appId;
	private String accessToken;
	private long expiresAt;
	private String openId;
	private IUiListener shareListener;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** expiresIn: seconds from now, as the login result gives it. */
	public void setAccessToken(String token, String expiresIn) {
		accessToken = token;
		expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
	}

	/**
	 * Without the QQ app this stub only reports an error, while the library's login falls back to
	 * a web login page.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		Intent intent = qqIntent(activity, ACTION_LOGIN, listener);
		if (intent == null)
			return;
		intent.putExtra(EXTRA_SCOPE, scope);
		activity.startActivityForResult(intent, REQUEST_LOGIN);
	}

	/** The QQ app's result extras become the JSONObject of onComplete. */
	public void handleLoginData(Intent data, IUiListener listener) {
		if (data == null || data.getExtras() == null) {
			listener.onError(new UiError(-1, "no login data"));
			return;
		}
		listener.onComplete(toJson(data.getExtras()));
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, ACTION_SHARE_TO_QQ, params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, ACTION_SHARE_TO_QZONE, params, listener);
	}

	/** Answers a pending share: RESULT_OK completes with the result's extras, RESULT_CANCELED cancels, other codes fail. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SHARE || shareListener == null)
			return;
		IUiListener listener = shareListener;
		shareListener = null;
		if (resultCode == Activity.RESULT_OK)
			listener.onComplete(toJson(data == null ? null : data.getExtras()));
		else if (resultCode == Activity.RESULT_CANCELED)
			listener.onCancel();
		else
			listener.onError(new UiError(resultCode, "share failed"));
	}

	private void share(Activity activity, String action, Bundle params, IUiListener listener) {
		lastShareParams = params;
		Intent intent = qqIntent(activity, action, listener);
		if (intent == null)
			return;
		intent.putExtras(params);
		shareListener = listener;
		activity.startActivityForResult(intent, REQUEST_SHARE);
	}

	/** The intent for the QQ app, or null after telling the listener that QQ is not on the phone. */
	private Intent qqIntent(Activity activity, String action, IUiListener listener) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onError(new UiError(-1, "QQ is not installed"));
			return null;
		}
		Intent intent = new Intent(action);
		intent.setPackage(QQ_PACKAGE);
		intent.putExtra(EXTRA_APP_ID, appId);
		return intent;
	}

	private static JSONObject toJson(Bundle extras) {
		JSONObject json = new JSONObject();
		if (extras != null) {
			for (String key : extras.keySet()) {
				try {
					json.put(key, extras.get(key));
				} catch (JSONException e) {
				}
			}
		}
		return json;
	}
}
