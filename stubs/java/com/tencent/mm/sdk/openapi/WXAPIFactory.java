// Stand-in for the WeChat SDK (not served by any registry here): makes the IWXAPI handle.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// checkSignature is ignored; in the library, true makes it check the WeChat app's
		// signature.
		return new LocalWXAPI(context, appId);
	}
}
