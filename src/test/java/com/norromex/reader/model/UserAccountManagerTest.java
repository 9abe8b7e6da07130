/*
 * Checks that the account manager persists the profile and token across a new instance. It also
 * checks that the server accepts a token from Weixin sign-in and refuses an altered one.
 * TestSupport.reset drops the manager singleton, so the next sharedManager call reads what was
 * saved.
 */
package com.norromex.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norromex.reader.TestSupport;
import com.norromex.reader.request.ErrorCode;
import com.norromex.reader.request.UserTokenValidRequest;
import com.norromex.reader.ui.UIApplication;
import com.norromex.reader.util.FileHelper;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.wxapi.WeixinManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserAccountManagerTest {
	/**
	 * Written by the request callbacks in check(); reset to null before each request so the wait
	 * knows when the answer arrived.
	 */
	private ErrorCode answer;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void profileAndTokenAreSavedLoadedAndCleared() throws Exception {
		UserAccountManager.sharedManager().saveUserInfo("小明", "http://news.example/images/head.png");
		UserAccountManager.sharedManager().saveToken("tok", "42");
		// Dropping the singleton here forces the profile and token to come back from storage
		// rather than memory.
		TestSupport.reset(); // a new manager reads what the old one saved
		UserAccountManager m = UserAccountManager.sharedManager();
		assertTrue(m.isUserAccountValid());
		assertEquals("小明", m.getNickName());
		assertEquals("http://news.example/images/head.png", m.getHeadImageUrl());
		assertEquals("42", m.getUid());
		assertEquals("tok", m.getToken());

		m.logout();
		assertFalse(m.isUserAccountValid());
		assertNull(m.getNickName());
		assertEquals("42", m.getUid()); // logout keeps the token
		m.clearToken();
		// After clearToken the uid and token read as empty strings, not null.
		assertEquals("", m.getUid());
		assertEquals("", m.getToken());
	}

	/** A token the server issued (Weixin sign-in) is accepted; once altered it is refused. */
	@Test
	public void serverChecksTheSavedToken() throws Exception {
		// nanoTime makes each run's authorization code differ.
		String code = "code-" + System.nanoTime();
		// The access-token response carries the openid and access_token that the sign-in request
		// sends on.
		Map<String, Object> wx = JsonHelper.toMap(FileHelper.readStreamAsString(new URL(
				"https://api.weixin.qq.com/sns/oauth2/access_token?code=" + code + "&grant_type=authorization_code").openStream()));
		WeixinManager.sharedManager().sendWeixinAuthRequest((String) wx.get("openid"), (String) wx.get("access_token"),
				UIApplication.getApp());
		TestSupport.waitFor(() -> !UserAccountManager.sharedManager().getToken().isEmpty());

		assertEquals(ErrorCode.kNoError, check());
		UserAccountManager m = UserAccountManager.sharedManager();
		// Appending a character alters the token but keeps the uid, so only the token check can
		// fail.
		m.saveToken(m.getToken() + "x", m.getUid());
		assertEquals(ErrorCode.kInvalidTokenError, check());
	}

	/**
	 * A valid reply maps to kNoError and an invalid one to kOtherError, while onError passes its
	 * code through, so kInvalidTokenError can only come from onError.
	 */
	private ErrorCode check() throws Exception {
		answer = null;
		new UserTokenValidRequest().sendRequest(new UserTokenValidRequest.UserTokenValidRequestCompleteBlock() {
			public void onComplete(boolean valid) {
				answer = valid ? ErrorCode.kNoError : ErrorCode.kOtherError;
			}

			public void onError(ErrorCode error) {
				answer = error;
			}
		});
		TestSupport.waitFor(() -> answer != null);
		return answer;
	}
}
