// Stand-in for the Weibo SDK (not served by any registry here): the app's key, redirect URL and scope for authorization.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	public final String appKey;
	public final String redirectUrl;
	public final String scope;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
