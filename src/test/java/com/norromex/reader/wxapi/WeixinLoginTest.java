/*
 * Tests WeChat sign-in: the auth request the app sends, WXEntryActivity's handling of WeChat's
 * answer, and the account state saved in UserAccountManager. answer() builds the intent WeChat
 * would deliver, with an error code and an auth code, and checks that the activity finishes after
 * handling it. The success test then confirms the server accepts the saved token and that reusing
 * an auth code fails. The other test covers cancelled, denied and unknown error codes, and a phone
 * without WeChat.
 */
package com.norromex.reader.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.norromex.reader.TestSupport;
import com.norromex.reader.model.UserAccountManager;
import com.norromex.reader.request.ErrorCode;
import com.norromex.reader.request.UserTokenValidRequest;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.LocalWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeixinLoginTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		PackageInfo wx = new PackageInfo();
		wx.packageName = IWXAPI.WX_PACKAGE;
		// Installed so that requestAuthFromWeixin finds the client and sends its request.
		shadowOf(app.getPackageManager()).installPackage(wx);
	}

	/** WeChat answering WXEntryActivity; the activity handles it and finishes. */
	private void answer(int errCode, String code) {
		Intent i = new Intent(app, WXEntryActivity.class).putExtra(IWXAPI.EXTRA_ERR_CODE, errCode)
				.putExtra(IWXAPI.EXTRA_TYPE, IWXAPI.TYPE_SEND_AUTH).putExtra(IWXAPI.EXTRA_AUTH_CODE, code)
				.putExtra(IWXAPI.EXTRA_STATE, "com.norromex.reader");
		// The activity handles the answer during create and must already be finishing, so it
		// leaves no screen behind.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, i).create().get().isFinishing());
	}

	@Test
	public void signInSavesTheServersTokenAndTheProfile() throws Exception {
		WeixinManager.sharedManager().requestAuthFromWeixin(app);
		// The request is read from LocalWXAPI.lastReq; it must ask for the user-info scope.
		SendAuth.Req req = (SendAuth.Req) LocalWXAPI.lastReq;
		assertEquals("snsapi_userinfo", req.scope);
		assertEquals(IWXAPI.WX_PACKAGE, shadowOf(app).getNextStartedActivity().getPackage());

		final UserAccountManager account = UserAccountManager.sharedManager();
		// nanoTime makes the code unique for each run, because a used code is refused, as the end
		// of this test shows.
		String code = "t3-" + System.nanoTime();
		answer(BaseResp.ErrCode.ERR_OK, code);
		// The token and the profile arrive asynchronously, so this waits for both before
		// asserting.
		TestSupport.waitFor(() -> !account.getToken().isEmpty() && account.getNickName() != null);
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		assertTrue(account.getNickName().startsWith("微信用户"));
		assertTrue(account.getHeadImageUrl().startsWith("http://news.example/images/head-"));
		assertTrue(account.isUserAccountValid());

		// the server knows the saved uid and token
		final Object[] valid = {null};
		new UserTokenValidRequest().sendRequest(new UserTokenValidRequest.UserTokenValidRequestCompleteBlock() {
			public void onComplete(boolean ok) {
				valid[0] = ok;
			}

			public void onError(ErrorCode error) {
				valid[0] = error;
			}
		});
		TestSupport.waitFor(() -> valid[0] != null);
		assertEquals(Boolean.TRUE, valid[0]);

		// the same code a second time: WeChat refuses it, the server gives no token
		account.clearToken();
		ShadowToast.reset();
		answer(BaseResp.ErrCode.ERR_OK, code);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
		assertEquals("", account.getToken());
	}

	@Test
	public void deniedOrCancelledSignInSavesNothing() throws Exception {
		answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
		// A cancelled sign-in shows no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
		assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		// An error code not handled on its own gets the general failure toast.
		answer(-5, null);
		assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> true);
		assertEquals("", UserAccountManager.sharedManager().getToken());

		// without WeChat on the phone nothing is sent
		shadowOf(app.getPackageManager()).removePackage(IWXAPI.WX_PACKAGE);
		WeixinManager.sharedManager().requestAuthFromWeixin(app);
		assertNull(LocalWXAPI.lastReq);
		assertEquals("请先安装微信后使用评论功能", ShadowToast.getTextOfLatestToast());
	}
}
