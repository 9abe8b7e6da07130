/*
 * Holds the app's single shared entry point to the WeChat SDK. It starts the login authorization,
 * shares articles as web pages, and completes login by sending the WeChat openid and token to the
 * app's own server. The SDK handle mWeixin is a public field that is not assigned here; while it
 * is null, isWeixinInstalled returns false and requestAuthFromWeixin only shows a toast. Replies
 * to its sendReq calls come back through WXEntryActivity, which calls sendWeixinAuthRequest after
 * the token exchange.
 */
package com.norromex.reader.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.UserAccountManager;
import com.norromex.reader.request.ErrorCode;
import com.norromex.reader.request.WeixinAuthRequest;
import com.norromex.reader.util.BitmapUtil;
import com.norromex.reader.util.MapHelper;

import java.util.Map;

public class WeixinManager {

	/**
	 * Lazily creates the shared instance; the second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static WeixinManager sharedManager() {
		if (instance == null) {
			synchronized (WeixinManager.class) {
				if (instance == null)
					instance = new WeixinManager();
			}
		}
		return instance;
	}
	
	public void requestAuthFromWeixin(Context context) {
		if(isWeixinInstalled()) {
			SendAuth.Req req = new SendAuth.Req();
			// The snsapi_userinfo scope lets the resulting token read the user's profile, which
			// WXEntryActivity later fetches.
			req.scope = "snsapi_userinfo";
			req.state = "com.norromex.reader";
			mWeixin.sendReq(req);
		} else {
			Toast.makeText(context, "请先安装微信后使用评论功能", Toast.LENGTH_LONG).show();
		}

	}
	
	public boolean isWeixinInstalled() {
		if(mWeixin == null) {
			return false;
		} else {
			return mWeixin.isWXAppInstalled();
		}
	}

	public void sendArticleToWeixin(Article article, Bitmap bitmap, boolean isTimeline) {
		// 初始化一个WXWebpageObject对象

		WXWebpageObject web = new WXWebpageObject();

		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
	    web.webpageUrl = article.getShareUrl();
		WXMediaMessage msg = new WXMediaMessage(web);
		
		msg.title = article.title;
		msg.description = article.desc;
		Bitmap scaleThumb = BitmapUtil.scaleImage(bitmap, 200);
		msg.setThumbImage(scaleThumb);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction(article.url);
		req.message = msg;
		// isTimeline chooses posting to the timeline scene; otherwise the page goes to a chat
		// session.
		req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

		// 调用api接口发送数据到微信
		mWeixin.sendReq(req);
	}



	private String buildTransaction(final String type) {
		// Appends the current time in milliseconds so each request gets a distinct transaction id,
		// e.g. "a" at 42 ms gives "a42"; a null url yields the timestamp alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private static WeixinManager instance = null;

	public IWXAPI mWeixin;

	public void sendWeixinAuthRequest(String openid, String token, final Context context) {
		WeixinAuthRequest authReq = new WeixinAuthRequest();

		authReq.sendUserAuthRequest(openid, token, "weixin", new WeixinAuthRequest.UserAuthCompleteBlock() {

			@Override
			public void onComplete(Map<String, ?> info) {
				// This token is the server's reply and shadows the WeChat token parameter; it is
				// the server's token and uid that are saved.
				String uid = MapHelper.readString(info, "uid");
				String token = MapHelper.readString(info, "token");
				Toast.makeText(context, "登陆成功", Toast.LENGTH_LONG).show();
				UserAccountManager.sharedManager().saveToken(token, uid);
			}

			@Override
			public void onError(ErrorCode errorcode) {
				// A network error gets a message asking the user to check network settings; every
				// other code gets the generic login failure.
				if (errorcode == ErrorCode.kNetworkError)
					Toast.makeText(context, "登陆失败，请检查网路设置", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(context, "登陆失败", Toast.LENGTH_LONG).show();
			}
		});
			
	}

	public interface WeixinAuthCompleteBlock {
		void onComplete();
	}
}
