// Stand-in for the WeChat SDK (not served by any registry here): hands requests to the WeChat app by intent and reads its answers.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class LocalWXAPI implements IWXAPI {

	/** The last request any handle was asked to send. */
	public static BaseReq lastReq;

	private final Context context;
	private String appId;
	private boolean registered;

	LocalWXAPI(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	@Override
	public void registerApp(String appId) {
		this.appId = appId;
		registered = true;
	}

	@Override
	public boolean isWXAppInstalled() {
		try {
			context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean sendReq(BaseReq req) {
		lastReq = req;
		if (!registered || !isWXAppInstalled())
			return false;
		Intent intent = new Intent(ACTION_SEND_REQ);
		intent.setPackage(WX_PACKAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_APP_ID, appId);
		intent.putExtra(EXTRA_TRANSACTION, req.transaction);
		// Only app id, transaction, type and state go into the intent, so a share's message and
		// scene are not sent, which the library passes along.
		if (req instanceof SendAuth.Req) {
			intent.putExtra(EXTRA_TYPE, TYPE_SEND_AUTH);
			intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
		} else if (req instanceof SendMessageToWX.Req) {
			intent.putExtra(EXTRA_TYPE, TYPE_SEND_MESSAGE);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE))
			return false;
		BaseResp resp;
		if (intent.getIntExtra(EXTRA_TYPE, 0) == TYPE_SEND_AUTH || intent.hasExtra(EXTRA_AUTH_CODE)) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
			auth.state = intent.getStringExtra(EXTRA_STATE);
			auth.url = intent.getStringExtra(EXTRA_AUTH_URL);
			resp = auth;
		} else {
			resp = new BaseResp();
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
		// Only onResp is ever called; requests coming from WeChat, which the library hands to
		// onReq, are not handled.
		handler.onResp(resp);
		return true;
	}
}
