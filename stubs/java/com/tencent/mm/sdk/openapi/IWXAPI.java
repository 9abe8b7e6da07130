// Stand-in for the WeChat SDK (not served by any registry here): the app's handle on WeChat, with the intent extras both ways.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	/** Package of the WeChat app on the phone. */
	String WX_PACKAGE = "com.tencent.mm";
	/** Action of the intent sendReq hands to WeChat. */
	String ACTION_SEND_REQ = "com.tencent.mm.sdk.SEND_REQ";

	/** Intent extras: set on the requests handed to WeChat and read from WeChat's answers by handleIntent. */
	String EXTRA_APP_ID = "wx_app_id";
	String EXTRA_TYPE = "wx_type";
	String EXTRA_TRANSACTION = "wx_transaction";
	String EXTRA_STATE = "wx_state";
	String EXTRA_ERR_CODE = "wx_err_code";
	String EXTRA_AUTH_CODE = "wx_auth_code";
	String EXTRA_AUTH_URL = "wx_auth_url";

	/** Values of EXTRA_TYPE. */
	int TYPE_SEND_AUTH = 1;
	int TYPE_SEND_MESSAGE = 2;

	void registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
