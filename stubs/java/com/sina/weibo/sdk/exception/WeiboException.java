// Stand-in for the Weibo SDK (not served by any registry here): an error from authorization or an API call.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
