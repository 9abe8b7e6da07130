/*
 * Checks the article reader's share sheet and what each of its five targets receives. The share
 * SDK classes expose their last request through static fields (LocalWXAPI.lastReq,
 * Tencent.lastShareParams, StatusesAPI.lastRequest), which the tests read after each tap. setUp
 * installs a package named com.tencent.mm so the app sees the WeChat client as present, and it
 * clears the last Weibo request. share() opens the sheet on a reader and taps one row. The Weibo
 * test walks through the token request, the compose activity and the result handed back to the
 * reader, then checks that a saved token skips authorization.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.weibo.WeiboShareActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.LocalWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The reader's share sheet and its five targets. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The link, thumbnail and title the stub serves for article 1501, which every share target is
	 * expected to carry.
	 */
	private static final String URL = "http://news.example/articles/1501.html";
	private static final String THUMB = "http://news.example/images/thumb-1501.png";
	private static final String TITLE = "城市夜跑路线更新";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		weixin.applicationInfo = new ApplicationInfo();
		weixin.applicationInfo.packageName = weixin.packageName;
		// Without this package installed, the app would treat the WeChat client as absent.
		shadowOf(app.getPackageManager()).installPackage(weixin);
		StatusesAPI.lastRequest = null;
	}

	/** Taps the reader's share button and the sheet's row at position. */
	private static ListView share(ReadingArticleActivity reader, int position) {
		// The sheet is taken from the most recent dialog, so the tap must come right after the
		// share button opens it.
		reader.findViewById(R.id.btn_share).performClick();
		ListView sheet = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		// Clicks a row by building its view through the adapter and passing the same position with
		// id 0, as a tap on a list row would.
		sheet.performItemClick(sheet.getAdapter().getView(position, null, sheet), position, 0);
		return sheet;
	}

	private static SendMessageToWX.Req weixin(ReadingArticleActivity reader, int position) throws InterruptedException {
		// Cleared so that waitFor only sees the request sent by this tap.
		LocalWXAPI.lastReq = null;
		share(reader, position);
		TestSupport.waitFor(() -> LocalWXAPI.lastReq != null);
		SendMessageToWX.Req req = (SendMessageToWX.Req) LocalWXAPI.lastReq;
		assertEquals(URL, req.message.mediaObject.webpageUrl);
		assertEquals(TITLE, req.message.title);
		Bitmap thumb = req.message.thumbImage;
		// The thumbnail sent must fit within 200 by 200 and be wider than it is tall.
		assertTrue(thumb.getWidth() <= 200 && thumb.getHeight() <= 200 && thumb.getWidth() > thumb.getHeight());
		return req;
	}

	@Test
	public void sheetSharesToWeixinQzoneAndQQ() throws Exception {
		ReadingArticleActivity reader = ReadingArticleTest.openById("1501");
		// Tapping row 1 shares to Qzone and also leaves the sheet open to read its labels. The
		// label order below fixes the positions: 0 square, 1 Qzone, 2 Sina Weibo, 3 WeChat, 4 QQ.
		ListView sheet = share(reader, 1);
		String[] labels = new String[sheet.getAdapter().getCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((TextView) sheet.getAdapter().getView(i, null, sheet).findViewById(R.id.popup_text)).getText().toString();
		}
		assertEquals(Arrays.asList(reader.getString(R.string.home_menu_square), reader.getString(R.string.home_menu_qzone),
				reader.getString(R.string.home_menu_sina_weibo), reader.getString(R.string.home_menu_weixin),
				reader.getString(R.string.home_menu_QQ)), Arrays.asList(labels));
		Bundle qzone = Tencent.lastShareParams;
		assertEquals(URL, qzone.getString("targetUrl"));
		assertEquals(TITLE, qzone.getString("title"));
		// Qzone receives its image as a one-item list, while QQ at position 4 receives the same
		// thumbnail as a single string.
		assertEquals(Arrays.asList(THUMB), qzone.getStringArrayList("imageUrl"));

		share(reader, 4);
		Bundle qq = Tencent.lastShareParams;
		assertEquals(URL, qq.getString("targetUrl"));
		assertEquals(THUMB, qq.getString("imageUrl"));
		assertEquals("新开放的滨江步道串起三座公园。", qq.getString("summary"));

		// Both WeChat rows go through the same helper checks. Row 0 posts to the timeline scene
		// and row 3 to a chat session.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, weixin(reader, 0).scene);
		assertEquals(SendMessageToWX.Req.WXSceneSession, weixin(reader, 3).scene);
	}

	@Test
	public void weiboAsksForTokenThenPostsTheEditedText() throws Exception {
		ReadingArticleActivity reader = ReadingArticleTest.openById("1501");
		ShadowActivity shadow = shadowOf(reader);
		share(reader, 2);
		// With no saved Weibo token, the row first starts an authorization for result under
		// SsoHandler.REQUEST_CODE.
		ShadowActivity.IntentForResult auth = shadow.getNextStartedActivityForResult();
		assertEquals(SsoHandler.REQUEST_CODE, auth.requestCode);
		// Answers the authorization with a uid, a token and an expiry given in seconds.
		shadow.receiveResult(auth.intent, Activity.RESULT_OK, new Intent()
				.putExtra("uid", "2001").putExtra("access_token", "wb-t2").putExtra("expires_in", "3600"));

		ShadowActivity.IntentForResult compose = shadow.getNextStartedActivityForResult();
		assertEquals(WeiboShareActivity.class.getName(), compose.intent.getComponent().getClassName());
		// The compose screen is built from the intent the reader started, so it gets the title and
		// link the reader passed.
		WeiboShareActivity weibo = Robolectric.buildActivity(WeiboShareActivity.class, compose.intent).setup().get();
		EditText text = (EditText) weibo.findViewById(R.id.edit_text);
		TextView left = (TextView) weibo.findViewById(R.id.text_count_left);
		assertEquals(TITLE + " ", text.getText().toString());
		// The counter counts down from 120, and the prefilled title plus its trailing space is 8 +
		// 1 characters, so it shows 111. Appending two characters brings it to 109.
		assertEquals("" + (120 - TITLE.length() - 1), left.getText().toString());
		text.append("推荐");
		assertEquals("" + (120 - TITLE.length() - 3), left.getText().toString());
		weibo.findViewById(R.id.btn_send).performClick();
		// The reader only receives the compose result when it is delivered here by hand.
		shadow.receiveResult(compose.intent, shadowOf(weibo).getResultCode(), shadowOf(weibo).getResultIntent());
		// The posted status is the edited text followed directly by the URL, with nothing between
		// them.
		assertEquals(TITLE + " 推荐" + URL, StatusesAPI.lastRequest.get("status"));
		assertEquals(THUMB, StatusesAPI.lastRequest.get("url"));
		assertEquals("wb-t2", StatusesAPI.lastRequest.get("access_token"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// the saved token is used next time: straight to the composer
		share(reader, 2);
		// The token saved from the first authorization is reused, so the row goes straight to the
		// compose screen.
		assertEquals(WeiboShareActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
