/*
 * Tests LoginActivity's sign-in paths: WeChat through a SendAuth request, and Weibo through the
 * SSO authorize intent and its result. A Weibo sign-in is followed by an exchange that gives
 * UserAccountManager the app's own uid and token. Weibo results are checked against the Weibo
 * SDK's SharedPreferences file, which stays empty unless a result with an unexpired token arrives.
 * The last part checks isTokenValid by saving a wrong token and then the real one.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.model.UserAccountManager;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// lastRequest is static; clearing it lets the cancelled case show that no user lookup ran.
		UsersAPI.lastRequest = null;
	}

	@Test
	public void loginScreenSignsInWithWeixinOrWeibo() throws Exception {
		PackageInfo wx = new PackageInfo();
		wx.packageName = IWXAPI.WX_PACKAGE;
		// With the WeChat package installed, the WeChat button sends its request instead of
		// failing the app check.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Only the WeChat and Weibo buttons are offered; the QQ button is kept invisible.
		assertEquals(View.INVISIBLE, login.findViewById(R.id.QQ_login).getVisibility());

		login.findViewById(R.id.Weixin_login).performClick();
		assertTrue(LocalWXAPI.lastReq instanceof SendAuth.Req);

		ShadowActivity shadow = shadowOf(login);
		login.findViewById(R.id.WeiboLogin).performClick();
		Intent auth = shadow.getNextStartedActivityForResult().intent;
		assertEquals(SsoHandler.ACTION_AUTHORIZE, auth.getAction());
		assertEquals("YOUR_WEIBO_APP_KEY", auth.getStringExtra("app_key"));

		// Weibo app cancelled: nothing saved
		shadow.receiveResult(auth, Activity.RESULT_CANCELED, null);
		SharedPreferences weibo = login.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE);
		assertTrue(weibo.getAll().isEmpty());
		assertNull(UsersAPI.lastRequest);

		// an expired token: still nothing saved
		shadow.receiveResult(auth, Activity.RESULT_OK,
				new Intent().putExtra("uid", "4242").putExtra("access_token", "wb-old").putExtra("expires_in", "-10"));
		assertTrue(weibo.getAll().isEmpty());

		login.findViewById(R.id.WeiboLogin).performClick();
		auth = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(auth, Activity.RESULT_OK,
				new Intent().putExtra("uid", "4242").putExtra("access_token", "wb-tok").putExtra("expires_in", "3600"));
		assertEquals("wb-tok", weibo.getString("access_token", null));
		assertEquals("4242", weibo.getString("uid", null));
		// expires_in is stored as a point in time in milliseconds, so it lies after now rather
		// than being the raw 3600.
		assertTrue(weibo.getLong("expires_in", 0) > System.currentTimeMillis());
		// The saved Weibo token is used for the user lookup, whose answer fills the nickname and
		// avatar below.
		assertEquals("wb-tok", UsersAPI.lastRequest.get("access_token"));
		assertEquals("weibo_4242", UserAccountManager.sharedManager().getNickName());
		assertEquals("https://weibo.example/avatar/4242.jpg", UserAccountManager.sharedManager().getHeadImageUrl());
		// the app's own uid and token, from the server, which accepts them
		TestSupport.waitFor(() -> !UserAccountManager.sharedManager().getToken().isEmpty());
		assertFalse(UserAccountManager.sharedManager().getUid().isEmpty());
		// isTokenValid runs its Runnable only when the server confirms the token
		UserAccountManager m = UserAccountManager.sharedManager();
		String token = m.getToken();
		final int[] ran = {0, 0};
		// A wrong token, made by appending x, is checked first, then the real token is restored
		// and checked. Only the second Runnable may run, and the first must still not have run
		// once the second has.
		m.saveToken(token + "x", m.getUid());
		m.isTokenValid(() -> ran[0]++);
		m.saveToken(token, m.getUid());
		m.isTokenValid(() -> ran[1]++);
		TestSupport.waitFor(() -> ran[1] == 1);
		assertEquals(0, ran[0]);
	}
}
