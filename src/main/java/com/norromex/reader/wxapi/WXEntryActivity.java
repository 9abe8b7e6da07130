/*
 * Receives the results the WeChat SDK sends back to the app and turns them into user feedback and
 * a login chain. onCreate and onNewIntent pass the launching intent to the SDK, which calls
 * onResp. An authorization reply with ERR_OK trades its code for an access token over HTTP. That
 * token then drives both a server login through WeixinManager and a profile fetch whose nickname
 * and avatar URL go to UserAccountManager. Any other reply is treated as a share result and mapped
 * to a toast. The activity finishes as soon as onResp returns, while the HTTP callbacks arrive
 * later.
 */
package com.norromex.reader.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.norromex.reader.download.DownloadManager;
import com.norromex.reader.model.UserAccountManager;
import com.norromex.reader.util.JsonHelper;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	/**
	 * Created in onCreate; onNewIntent relies on it already being set.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Log.i("weixin", "wxEntryActivity onCreate");
	    api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
	    // Passing this activity as the handler makes the SDK deliver the parsed request or reply
	    // to onReq or onResp.
	    api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // Replaces the stored intent so later getIntent calls see the new one rather than the
	    // intent that first created the activity.
	    setIntent(intent);
	    api.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
	    String showMessage = null;

	    if (resp instanceof SendAuth.Resp){
	        // Cancel and success show nothing here; success continues to the token exchange below,
	        // while denial and every other code set a failure message.
	        switch (resp.errCode) {
	        case BaseResp.ErrCode.ERR_USER_CANCEL:
	            break;
	        case BaseResp.ErrCode.ERR_AUTH_DENIED:
	            showMessage = "授权失败";
	            break;
	        case BaseResp.ErrCode.ERR_OK:
	            break;
	        default:
	            showMessage = "登陆失败";
	            break;
	        }
        	if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
        		SendAuth.Resp authresp = (SendAuth.Resp)resp;
        		String auth = authresp.url;
        		// The one-time code from the authorization reply is exchanged for an access token
        		// and openid using the authorization_code grant.
        		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID&secret=YOUR_WEIXIN_APP_SECRET&code=" + authresp.code + "&grant_type=authorization_code";
        		getToken(url);
        	}
	    } else {
	        // Share replies: success and failures each get a message, while a user cancel stays
	        // silent.
	        switch (resp.errCode) {
	        case BaseResp.ErrCode.ERR_USER_CANCEL:
	            break;
	        case BaseResp.ErrCode.ERR_AUTH_DENIED:
	        	showMessage = "授权失败";
	            break;
	        case BaseResp.ErrCode.ERR_OK:
	            showMessage = "分享成功";
	            break;
	        default:
	        	showMessage = "分享失败";
	            break;
	       }
	    }

	    if(showMessage != null)
	    	Toast.makeText(this, showMessage, Toast.LENGTH_LONG).show();
	    // Runs for every reply, including a successful login whose token request is still in
	    // flight; its callbacks use this activity as the toast context.
	    finish();
	}

	@Override
	public void onReq(BaseReq req) {
		
	}
	
	/**
	 * First step of the login chain. On a 200 reply the same token and openid feed both the server
	 * login and the profile fetch. A non-200 status, a reply without them, a failed request or a
	 * parse exception shows the login-failure message; a null map does nothing.
	 */
	private void getToken(String url) {
		AsyncHttpClient client = DownloadManager.createAsyncHttpClient();
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(statusCode == 200) {
					try {
						HashMap tokenData = (HashMap)JsonHelper.toMap(response);
						if(tokenData != null) {
							String openid = (String)tokenData.get("openid");
							String access_token = (String)tokenData.get("access_token");
							String refresh_token = (String)tokenData.get("refresh_token");
							// An error body (an expired or used code) has no openid or token.
							if(openid == null || access_token == null) {
								Toast.makeText(WXEntryActivity.this, "登陆失败", Toast.LENGTH_LONG).show();
								return;
							}
							// The server login and the profile fetch start together from the same
							// token; neither waits for the other.
							WeixinManager.sharedManager().sendWeixinAuthRequest(openid, access_token, WXEntryActivity.this);
							String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openid;
							getUserInfo(url);
						}
					} catch (Exception e) {
						Toast.makeText(WXEntryActivity.this, "登陆失败", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(WXEntryActivity.this, "登陆失败", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(WXEntryActivity.this, "登陆失败", Toast.LENGTH_LONG).show();
			}
		};
		client.get(url, handler);
	}

	/**
	 * Second request of the chain: on a 200 reply it saves the nickname and headimgurl fields.
	 * Other statuses and exceptions are dropped without a message, and no failure callback is
	 * overridden.
	 */
	private void getUserInfo(String url) {
		AsyncHttpClient client = DownloadManager.createAsyncHttpClient();
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(statusCode == 200) {
					try {
						HashMap<String, Object> userData = (HashMap<String, Object>)JsonHelper.toMap(response);
						String nickName = (String)userData.get("nickname");
						String imageUrl = (String)userData.get("headimgurl");
						UserAccountManager.sharedManager().saveUserInfo(nickName, imageUrl);
					} catch (Exception e) {

					}
	
				}
			}
		};
		client.get(url, handler);
	}
}
