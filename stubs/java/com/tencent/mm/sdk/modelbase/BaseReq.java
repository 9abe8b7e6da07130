// Stand-in for the WeChat SDK (not served by any registry here): base of the requests sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
