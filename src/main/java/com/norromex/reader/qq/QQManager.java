/*
 * Wraps the QQ SDK for sharing an article to QQ or Qzone and for logging in to read the session
 * and profile data. getShareManager hands out one shared instance. Share calls build a Bundle of
 * parameters and pass a fresh ShareListener. Login passes the shared authListener, whose
 * onComplete turns the JSON reply into a map, stores the token and openid in the SDK object, and
 * then asks for the user profile. The mTencent field must hold an SDK object before any share or
 * login call, because every one of them dereferences it.
 */
package com.norromex.reader.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class QQManager {

	// 用来存储昵称 QQ登陆的json字符串中返回的键值
	private static final String QQ_NICK_NAME = "nickname";
	// 头像的url 链接的json字符串中返回的键值
	private static final String QQ_FIGURE_URL = "figureurl_qq_2";
	/**
	 * Created lazily by getShareManager, which uses double-checked locking on the class so that
	 * the instance is built only once.
	 */
	private static QQManager instance = null;
	public Tencent mTencent;
	private Context mContext;
	/**
	 * Shared across logins; its onComplete is the only path shown that stores the token and openid
	 * in the SDK object.
	 */
	public AuthListener authListener = new AuthListener();

	public static QQManager getShareManager(Context context) {
		if (instance == null) {
			synchronized (QQManager.class) {
				if (instance == null) {
					instance = new QQManager();
				}
			}
		}
		// Overwritten on every call, even when the instance already existed, so toasts and the
		// login Activity cast use the context from the most recent caller.
		instance.mContext = context;
		return instance;
	}

	public void sendArticleToQQ(String targetUrl, String title,
			String image_url, String desc, Activity activity) {
		Bundle params = new Bundle();
		// 分享类型
		params.putInt("req_type", 1);
		// 分享跳转URL
		params.putString("targetUrl", targetUrl);
		// 分享内容大标题
		params.putString("title", title);
		// 分享的图片URL
		params.putString("imageUrl", image_url);
		// 分享内容的摘要
		params.putString("summary", desc);
		// APP名字
		params.putString("appName", "知了");
		// Each share gets its own ShareListener, which shows a success or failure toast in
		// mContext.
		mTencent.shareToQQ(activity, params, new ShareListener());
	}

	public void shareArticleToQzone(String targetUrl, String title,
			String image_url, String desc, Activity activity) {
		Bundle params = new Bundle();
		// 分享类型
		params.putInt("req_type", 1);
		// 分享跳转URL
		params.putString("targetUrl", targetUrl);
		// 分享内容大标题
		params.putString("title", title);
		// 分享内容的摘要
		params.putString("summary", desc);
		// 分享的图片URL
		ArrayList<String> imageUrls = new ArrayList<String>();
		// Qzone takes image URLs as a string list, so the single image is wrapped in a one-item
		// list stored under the same key name.
		imageUrls.add(image_url);
		params.putStringArrayList("imageUrl", imageUrls);
		mTencent.shareToQzone(activity, params, new ShareListener());
	}

	// 开启授权
	public void requestAuthFromQQ() {
		// Login starts only when the SDK reports no valid session; otherwise the call does nothing
		// and authListener is not invoked. mContext must be an Activity, or the cast throws
		// ClassCastException.
		if (!mTencent.isSessionValid()) {
			mTencent.login((Activity) mContext, "get_user_info", authListener);
		}
	}

	@SuppressWarnings("unused")
	private class ShareListener implements IUiListener {

		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object arg0) {
			Toast.makeText(mContext, "分享成功", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(UiError arg0) {
			Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show();
		}

	}

	public class AuthListener implements IUiListener {
		@Override
		public void onCancel() {
		}

		@Override
		public void onComplete(Object response) {
			// The toast is shown before the type check, so a reply that is not a JSONObject still
			// shows it and is then ignored.
			Toast.makeText(mContext, "登录成功", Toast.LENGTH_LONG).show();
			if (response instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) response;
				try {
					// The token and openid must be stored before getUserInfo runs, because
					// getUserInfo checks isSessionValid first.
					Map<String, Object> dic = JsonHelper.toMap(jsonObj);
					// 初始化access_token和openid
					initOpenidAndToken(dic);
					// 获取用户信息
					getUserInfo();
					// 根据QQ登录状态设置 UI
					updateLoginState();
				} catch (Exception e) {

				}
			}
		}

		@Override
		public void onError(UiError arg0) {
		}
	}

	// SDK 内部要设置access_token和openid
	private void initOpenidAndToken(Map<String, Object> dic) {
		String token = MapHelper.readString(dic, "access_token");
		String expires = MapHelper.readString(dic, "expires_in");
		String openId = MapHelper.readString(dic, "openid");
		// The token and openid are stored only when all three values are non-empty; if any is
		// empty, the SDK keeps whatever it held before.
		if (!token.isEmpty() && !expires.isEmpty() && !openId.isEmpty()) {
			mTencent.setAccessToken(token, expires);
			mTencent.setOpenId(openId);
		}
	}

	private void updateLoginState() {
	}

	private void getUserInfo() {
		// With no valid session, for example after a login whose values were not stored, this
		// method does nothing.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					JSONObject jsonObj = (JSONObject) response;
					String nickName = null; // 昵称
					String figureurl_qq_2 = null; // 头像的url
					try {
						Map<String, Object> dic = JsonHelper.toMap(jsonObj);
						// Reads the nickname and avatar URL using the key constants defined at the
						// top; a parse failure prints the stack trace and leaves both null.
						nickName = MapHelper.readString(dic, QQ_NICK_NAME);
						figureurl_qq_2 = MapHelper
								.readString(dic, QQ_FIGURE_URL);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel() {
				}
			};
		}
	}
}
