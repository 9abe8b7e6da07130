/*
 * Stores the signed-in user's profile, and the app's own uid and token, in shared preferences
 * through one lazily created shared instance. The profile (nickname and head image URL) and the
 * token pair live under separate keys. isUserAccountValid and logout look only at the profile.
 * getAccessToken fills the token pair from a server reply, and isTokenValid runs a caller's action
 * only when a token validity request succeeds.
 */
package com.norromex.reader.model;

import android.content.SharedPreferences;

import com.norromex.reader.request.ErrorCode;
import com.norromex.reader.request.UserTokenValidRequest;
import com.norromex.reader.request.WeixinAuthRequest;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.MapHelper;

import java.util.Map;

public class UserAccountManager {

    private static UserAccountManager _instance;

    public static UserAccountManager sharedManager() {
        if (_instance == null) {
            // Locks on SettingsManager's class object, the same monitor that SettingsManager uses
            // when creating its own instance.
            synchronized(SettingsManager.class) {
                if (_instance == null) {
                    _instance = new UserAccountManager();
                }
            }
        }
        return _instance;
    }

    public boolean isUserAccountValid() {
        SharedPreferences sp = UIApplication.getPreferences();
        // Valid means both profile keys exist. Their values are not checked, and the token pair
        // plays no part.
        return (sp.contains("user_account_nick_name") && sp.contains("user_account_head_image_url"))? true : false;
    }

    public void saveUserInfo(String nickName, String headImageUrl) {
        SharedPreferences.Editor editor = UIApplication.getPreferences().edit();
        editor.putString("user_account_nick_name", nickName);
        editor.putString("user_account_head_image_url", headImageUrl);
        editor.commit();
    }

    public void removeUserInfo() {
        SharedPreferences.Editor editor = UIApplication.getPreferences().edit();
        editor.remove("user_account_nick_name");
        editor.remove("user_account_head_image_url");
        editor.commit();
    }

    /**
     * Removes only the profile. The uid and token stay stored until clearToken is called.
     */
    public void logout() {
        removeUserInfo();
    }

    public String getNickName() {
        return UIApplication.getPreferences().getString("user_account_nick_name", null);
    }

    public String getHeadImageUrl() {
        return UIApplication.getPreferences().getString("user_account_head_image_url", null);
    }

    public void saveToken(String accessToken, String uid) {
        SharedPreferences.Editor editor = UIApplication.getPreferences().edit();
        editor.putString("user_account_access_token", accessToken);
        editor.putString("user_account_uid", uid);
        editor.commit();
    }
    public String getUid() {
        // The uid and token default to an empty string, unlike the profile getters, which return
        // null.
        return UIApplication.getPreferences().getString("user_account_uid", "");
    }
    public String getToken() {
        return UIApplication.getPreferences().getString("user_account_access_token", "");
    }
    public void clearToken() {
        SharedPreferences.Editor editor = UIApplication.getPreferences().edit();
        editor.remove("user_account_uid");
        editor.remove("user_account_access_token");
        editor.commit();
    }

    /**
     * Sends a third-party uid and token with their source to the server, which answers with the
     * app's own uid and token; those are saved. Returns once the request is sent.
     */
    public boolean getAccessToken(String uid, String token, String from) {
        // The reply's "token" and "uid" are saved when it arrives. Errors are ignored, so the
        // stored pair is left as it was.
        new WeixinAuthRequest().sendUserAuthRequest(uid, token, from, new WeixinAuthRequest.UserAuthCompleteBlock() {
            @Override
            public void onComplete(Map<String, ?> userInfo) {
                saveToken(MapHelper.readString(userInfo, "token"), MapHelper.readString(userInfo, "uid"));
            }

            @Override
            public void onError(ErrorCode errorCode) {
            }
        });
        // Always true, even before any reply, so it says nothing about whether a token was
        // obtained.
        return true;
    }

    /**
     * The runnable runs only on a successful check. On failure or error nothing runs, and the
     * caller gets no signal.
     */
    public void isTokenValid(final Runnable runnable) {
        UserTokenValidRequest request = new UserTokenValidRequest();
        request.sendRequest(new UserTokenValidRequest.UserTokenValidRequestCompleteBlock() {
            @Override
            public void onComplete(boolean succ) {
                if (succ) {
                    runnable.run();
                }
            }

            @Override
            public void onError(ErrorCode errorcode) {
            }
        });
    }

}
