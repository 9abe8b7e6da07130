// Stand-in for the Weibo SDK (not served by any registry here): a button that starts Weibo authorization when clicked.
package com.sina.weibo.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class LoginButton extends Button {
	private WeiboAuth mAuth;
	private WeiboAuthListener mListener;
	private SsoHandler mSsoHandler;

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A click then authorizes with these values; the result goes to the listener. */
	public void setWeiboAuthInfo(String appKey, String redirectUrl, String scope,
			WeiboAuthListener listener) {
		mAuth = new WeiboAuth(getContext(), appKey, redirectUrl, scope);
		mListener = listener;
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSsoHandler = new SsoHandler((Activity) getContext(), mAuth);
				mSsoHandler.authorize(mListener);
			}
		});
	}

	/** Hands the activity's result to the authorization started by the last click. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
