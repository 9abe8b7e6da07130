/*
 * Exercises CommentActivity: paging through an article's comments, the empty and failed cases, and
 * adding a comment, which needs a WeChat sign-in token first. setUp registers a WeChat package
 * with the shadow package manager so the login path finds the app installed. compose drives the
 * whole add flow: the add button, the started CommentSendActivity, and handing its result back
 * with receiveResult, which is what makes CommentActivity reload its list.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.model.UserAccountManager;
import com.norromex.reader.wxapi.WXEntryActivity;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Comments: CommentActivity's paging, empty hint and missing article_id. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// articleToDisplay is static and would otherwise carry an article over from an earlier
		// test.
		ReadingArticleActivity.articleToDisplay = null;
		app = RuntimeEnvironment.getApplication();
		// A PackageInfo with an ApplicationInfo of the same package name is enough for the shadow
		// package manager to report the package as installed.
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		weixin.applicationInfo = new ApplicationInfo();
		weixin.applicationInfo.packageName = weixin.packageName;
		shadowOf(app.getPackageManager()).installPackage(weixin);
	}

	private CommentActivity comments(Intent intent) {
		return Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
	}

	/**
	 * Inflates every adapter row and compares its content text, so it finds a comment whether or
	 * not its row is laid out.
	 */
	private static boolean shows(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(((TextView) row.findViewById(R.id.content)).getText().toString())) {
				return true;
			}
		}
		return false;
	}

	/** Taps "add", passes the token check and sends text from CommentSendActivity. */
	private static void compose(CommentActivity comments, String text) throws InterruptedException {
		comments.findViewById(R.id.btn_add_comment).performClick();
		// A one-element array lets the wait lambda keep the result it pulled from the shadow
		// activity.
		ShadowActivity.IntentForResult[] send = {null};
		// (skips the intents handed to the WeChat app)
		TestSupport.waitFor(() -> (send[0] = shadowOf(comments).getNextStartedActivityForResult()) != null
				&& send[0].intent.getComponent() != null);
		assertEquals(CommentSendActivity.class.getName(), send[0].intent.getComponent().getClassName());
		CommentSendActivity composer = Robolectric.buildActivity(CommentSendActivity.class, send[0].intent).setup().get();
		((EditText) composer.findViewById(R.id.comment_text)).setText(text);
		composer.findViewById(R.id.send).performClick();
		// Sending non-empty text finishes the composer. Its result code and intent are then passed
		// back the same way onActivityResult would receive them.
		assertTrue(composer.isFinishing());
		shadowOf(comments).receiveResult(send[0].intent, shadowOf(composer).getResultCode(), shadowOf(composer).getResultIntent());
	}

	@Test
	public void readerCountOpensCommentsPagedToTheEnd() throws Exception {
		ReadingArticleActivity reader = ReadingArticleTest.openById("1501");
		TextView count = (TextView) reader.findViewById(R.id.text_comment);
		TestSupport.waitFor(() -> count.getVisibility() == View.VISIBLE);
		// The reader's count is the total the paged list must reach. At least six means more than
		// one five-row page is needed.
		int total = Integer.parseInt(count.getText().toString());
		assertTrue(total >= 6);
		reader.findViewById(R.id.btn_comment).performClick();
		CommentActivity comments = comments(shadowOf(reader).getNextStartedActivity());
		ListView list = (ListView) comments.findViewById(R.id.comment_list);
		// page 1: the newest five, and more to come
		TestSupport.waitFor(() -> list.getAdapter().getCount() >= 5);
		// Selecting the last row is what triggers the request for the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		// scrolling to the end brings the older pages under the first one
		TestSupport.waitFor(() -> list.getAdapter().getCount() == total);
		assertTrue(shows(list, "路线很好，周末去试试。"));
		assertTrue(shows(list, "公园之间的距离是多少？"));
		assertEquals("我来评两句", ((TextView) comments.findViewById(R.id.add_comment_text)).getText().toString());

		// Article 1404 has no comments: the list stays empty and the add label switches to the
		// empty-list hint.
		CommentActivity none = comments(new Intent(app, CommentActivity.class).putExtra("article_id", "1404"));
		TextView hint = (TextView) none.findViewById(R.id.add_comment_text);
		TestSupport.waitFor(() -> hint.getText().toString().equals("沙发空缺中，还不快抢~"));
		assertEquals(0, ((ListView) none.findViewById(R.id.comment_list)).getAdapter().getCount());

		// a page that fails is asked for again on the next load
		CommentActivity unknown = comments(new Intent(app, CommentActivity.class).putExtra("article_id", "9999"));
		TestSupport.waitFor(() -> "获取评论失败".equals(ShadowToast.getTextOfLatestToast()));
		// The private page counter is read by reflection. It stays 0 after the failed first page,
		// so that page is not counted as loaded.
		assertEquals(0, (int) ReflectionHelpers.getField(unknown, "page"));
	}

	@Test
	public void addingNeedsWeixinLoginThenPostsAndReloads() throws Exception {
		CommentActivity comments = comments(new Intent(app, CommentActivity.class).putExtra("article_id", "1402"));
		// With no token saved, tapping add sends a SendAuth request and shows the not-logged-in
		// toast instead of opening the composer.
		comments.findViewById(R.id.btn_add_comment).performClick();
		TestSupport.waitFor(() -> LocalWXAPI.lastReq instanceof SendAuth.Req);
		assertEquals("尚未登陆，请先使用微信登陆", ShadowToast.getTextOfLatestToast());
		// WeChat answers the sign-in with a one-time code
		Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)
				.putExtra(IWXAPI.EXTRA_ERR_CODE, 0).putExtra(IWXAPI.EXTRA_TYPE, IWXAPI.TYPE_SEND_AUTH)
				.putExtra(IWXAPI.EXTRA_AUTH_CODE, "t2-" + System.nanoTime())).setup();
		// The auth code includes nanoTime so each run presents a new one. The wait ends once the
		// account manager has stored the token it got for that code.
		TestSupport.waitFor(() -> !UserAccountManager.sharedManager().getToken().isEmpty());

		// The timestamp makes the new comment easy to find among the article's existing ones.
		String text = "供暖的消息很及时 " + System.nanoTime();
		compose(comments, text);
		ListView list = (ListView) comments.findViewById(R.id.comment_list);
		TestSupport.waitFor(() -> shows(list, text));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		// without an article_id nothing is loaded, and adding only says it failed
		CommentActivity noId = comments(new Intent(app, CommentActivity.class));
		// Toasts are reset so that the failure toast checked next must come from this attempt.
		ShadowToast.reset();
		compose(noId, "没有文章");
		assertEquals("添加评论失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) noId.findViewById(R.id.comment_list)).getAdapter().getCount());
	}
}
