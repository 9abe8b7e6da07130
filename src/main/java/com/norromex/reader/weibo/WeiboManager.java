/*
 * Shares articles to Sina Weibo through one shared instance that holds the current context,
 * article and OAuth token. getAccessToken loads the token saved in SharedPreferences and, when it
 * is missing or invalid, starts SSO authorization; AuthListener then saves the new token and opens
 * WeiboShareActivity for a result. The send methods post with whatever mAccessToken holds at that
 * moment and report the outcome with toasts. LoginListener is a separate path that saves the
 * token, registers it with UserAccountManager and fetches the user's profile.
 */
package com.norromex.reader.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.Status;
import com.sina.weibo.sdk.openapi.models.StatusList;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.UserAccountManager;

public class WeiboManager {
    /**
     * Replaced on every getShareManager call and cast to Activity when authorizing, so it must be
     * an Activity for getAccessToken and AuthListener.
     */
    private Context mContext;
    /**
     * Only its title is used, as the starting share text.
     */
    private Article mArticle;

    /**
     * Shared by all listeners; cleared to null on cancel or authorization failure.
     */
    public Oauth2AccessToken mAccessToken;
    public SsoHandler ssoHandler;

    private static WeiboManager instance = null;


    /**
     * Context and article are overwritten on every call, even for the existing instance, so the
     * last caller's values apply to all later callbacks.
     */
    public static WeiboManager getShareManager(Context context,Article article){
        if (instance == null){
            synchronized(WeiboManager.class){
				if(instance == null){ 
					instance = new WeiboManager(); 
				}
            }
        }
        instance.mContext = context;
        instance.mArticle = article;
        return instance;
    }

    private WeiboManager(){
        
    }
    /**
     * get access_token from disk;if expire,then get one
     */
    public Oauth2AccessToken getAccessToken(){
        // read disk
        mAccessToken = readAccessToken();
        // With nothing saved, the token read back has an empty uid and token and an expiry of 0;
        // it is null only when no context is set.
        if (mAccessToken == null || !mAccessToken.isSessionValid()) {
            // get from web
            WeiboAuth mWeiboAuth = new WeiboAuth(mContext, "YOUR_WEIBO_APP_KEY",
                    "https://api.weibo.com/oauth2/default.html", "");
            ssoHandler = new SsoHandler((Activity) mContext, mWeiboAuth);
            // Authorization completes later in AuthListener, so the value returned below is still
            // the one read from disk.
            ssoHandler.authorize(new AuthListener());

        }
        return mAccessToken;
    }

    /**
     * Uses the same preferences file and keys as saveAccessToken so a saved token reads back
     * unchanged.
     */
    public Oauth2AccessToken readAccessToken() {
        Oauth2AccessToken token;
        if (mContext == null) {
            token = null;
        } else {
            token = new Oauth2AccessToken();
            SharedPreferences pref = mContext.getSharedPreferences(
                    "com_weibo_sdk_android", Context.MODE_APPEND);
            token.setUid(pref.getString("uid", ""));
            token.setToken(pref.getString("access_token", ""));
            token.setExpiresTime(pref.getLong("expires_in", 0));
        }
        return token;
    }

    /**
     * Does nothing without a context or token; commit writes the three values synchronously.
     */
    private void saveAccessToken() {
        if (mContext == null || mAccessToken == null) {
            return;
        }
        SharedPreferences pref = mContext.getSharedPreferences(
                "com_weibo_sdk_android", Context.MODE_APPEND);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("uid", mAccessToken.getUid());
        editor.putString("access_token", mAccessToken.getToken());
        editor.putLong("expires_in", mAccessToken.getExpiresTime());
        editor.commit();
    }

    /**
     * Posts text with the image at imgUrl using the current mAccessToken, which must already hold
     * a valid token. A reply starting with created_at is a single posted status and shows a
     * success toast, a statuses list is parsed but changes nothing, any other non-empty reply is
     * shown as is, and an empty reply is ignored.
     */
    public void sendArticleToWeibo(String shareContent,String imgUrl){
        StatusesAPI mStatusesAPI = new StatusesAPI(mAccessToken);
        mStatusesAPI.uploadUrlText(shareContent, imgUrl, null, null, null,
                new RequestListener() {
                    @Override
                    public void onComplete(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            LogUtil.i("weibo share response", response);
                            if (response.startsWith("{\"statuses\"")) {
                                // 调用 StatusList#parse 解析字符串成微博列表对象
                                StatusList statuses = StatusList
                                        .parse(response);
                                if (statuses != null
                                        && statuses.total_number > 0) {
                                }
                            } else if (response.startsWith("{\"created_at\"")) {
                                // 调用 Status#parse 解析字符串成微博对象
                                Status status = Status.parse(response);
                                Toast.makeText(mContext,
                                        "分享成功", Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                Toast.makeText(mContext,
                                        response, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onWeiboException(WeiboException e) {
                        LogUtil.e("weibo share response", e.getMessage());
                        // The exception message is parsed as an error body and shown in a toast.
                        ErrorInfo info = ErrorInfo.parse(e.getMessage());
                        Toast.makeText(mContext,
                                info.toString(), Toast.LENGTH_LONG).show();
                    }
                });
    }
    
    /**
     * Posts text only; replies are handled exactly as in sendArticleToWeibo.
     */
    public void sendTextToWeibo(String shareContent){
        StatusesAPI mStatusesAPI = new StatusesAPI(mAccessToken);
        mStatusesAPI.update(shareContent, null, null, new RequestListener() {
                    @Override
                    public void onComplete(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            LogUtil.i("weibo share response", response);
                            if (response.startsWith("{\"statuses\"")) {
                                // 调用 StatusList#parse 解析字符串成微博列表对象
                                StatusList statuses = StatusList
                                        .parse(response);
                                if (statuses != null
                                        && statuses.total_number > 0) {
                                }
                            } else if (response.startsWith("{\"created_at\"")) {
                                // 调用 Status#parse 解析字符串成微博对象
                                Status status = Status.parse(response);
                                Toast.makeText(mContext,
                                        "分享成功", Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                Toast.makeText(mContext,
                                        response, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onWeiboException(WeiboException e) {
                        LogUtil.e("weibo share response", e.getMessage());
                        ErrorInfo info = ErrorInfo.parse(e.getMessage());
                        Toast.makeText(mContext,
                                info.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                );
    }
    
    private void updateLoginState(){
    }
    
    /**
     * The uid is parsed as a long, so a non-numeric uid throws NumberFormatException before any
     * request is made.
     */
    private void getUserInfo(){
        UsersAPI mUsersAPI = new UsersAPI(mAccessToken);
		long uid = Long.parseLong(mAccessToken.getUid());
        GetUserInfoListener getUserInfoListener = new GetUserInfoListener();
		mUsersAPI.show(uid, getUserInfoListener);
    }
    
    /**
     * Passes the Weibo uid and token to UserAccountManager under the provider name sina_weibo.
     */
    private void getUserAccountAccessToken(){
        UserAccountManager.sharedManager().getAccessToken(mAccessToken.getUid(),
                mAccessToken.getToken(), "sina_weibo");
    }

    /**
     * Login path: on a valid session the token is saved before the account and profile calls that
     * use it; an invalid session leaves the parsed token in mAccessToken and does nothing more.
     */
    public class LoginListener extends BaseListener{
        @Override
        public void onComplete(Bundle values) {
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                saveAccessToken();
                getUserAccountAccessToken();
                updateLoginState();
                getUserInfo();
            }
        }
    }
    
    /**
     * Share path: a valid token is saved and WeiboShareActivity started with request code 10 and
     * the article title under article_title, the extra that activity reads; otherwise the token is
     * cleared and an authorization-failed toast is shown.
     */
    class AuthListener extends BaseListener{
        @Override
        public void onComplete(Bundle values) {
            // 从Bundle中解析Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                saveAccessToken();

                Activity activity = (Activity)mContext;
                Intent intent = new Intent(activity,WeiboShareActivity.class);
                intent.putExtra("article_title", mArticle.title);
                activity.startActivityForResult(intent, 10);
            } else {
                mAccessToken = null;
                Toast.makeText(mContext,
                    "授权失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Base for both listeners: completion does nothing, while cancel and errors clear
     * mAccessToken, and errors also show a retry toast.
     */
    class BaseListener implements WeiboAuthListener{

        @Override
        public void onComplete(Bundle arg0) {
            
        }
        @Override
        public void onCancel() {
            mAccessToken = null;
        }
        @Override
        public void onWeiboException(WeiboException e) {
            mAccessToken = null;
            Toast.makeText(mContext, "授权失败，请重试", Toast.LENGTH_LONG).show();
        }
        
    }
    
    /**
     * Stores the screen name and large avatar URL through UserAccountManager when the reply parses
     * to a user; errors are ignored.
     */
    class GetUserInfoListener implements RequestListener{
        @Override
		public void onComplete(String response) {
			if (!response.isEmpty()) {
				User user = User.parse(response);
                if (user != null) {
					String nickName = user.screen_name;
					String figureUrl = user.avatar_large;
					UserAccountManager.sharedManager().saveUserInfo(nickName, figureUrl);
				}
			}
		}
        @Override
        public void onWeiboException(WeiboException arg0) {
            
        }
    }

}
