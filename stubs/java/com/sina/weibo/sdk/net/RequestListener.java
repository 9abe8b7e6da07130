// Stand-in for the Weibo SDK (not served by any registry here): receives an API call's JSON answer or error.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
