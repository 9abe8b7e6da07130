/*
 * Drives the article reader under Robolectric against the stub server at news.example. It covers
 * opening an article from a home list row, by id, and from a push broadcast, a body or id that
 * fails to load, and liking. The reader picks what to show from the static fields articleToDisplay
 * and articleID, so setUp clears both and every opening sets them before the activity is built.
 * page() waits for the WebView's HTML, openById() opens a reader by id, and post() calls the
 * stub's API directly to read the read and like counters. The default time zone is swapped in
 * setUp and restored in tearDown because the asserted date text depends on it.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.download.CacheManager;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.ArticleManager;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reading an article, opening one by id from a push message, and liking it. */
@RunWith(RobolectricTestRunner.class)
public class ReadingArticleTest {
	/**
	 * Captured when the test instance is constructed, before setUp changes the zone, so tearDown
	 * can restore it for later tests in the same JVM.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// These static fields outlive a test, so without clearing them a reader built here could
		// show the previous test's article.
		ReadingArticleActivity.articleToDisplay = null;
		ReadingArticleActivity.articleID = null;
		// article dates are shown in the phone's zone; the stub's are meant for +0800
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * The reader loads its page asynchronously, so this polls until the shadow WebView has
	 * recorded a loadDataWithBaseURL call and then returns that call's HTML. Only the most recent
	 * load is returned.
	 */
	static String page(ReadingArticleActivity reader) throws InterruptedException {
		WebView web = (WebView) reader.findViewById(R.id.article_webview);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** Opens the reader the way HomeView does for an id (ReadingArticleActivity.articleID). */
	static ReadingArticleActivity openById(String id) throws InterruptedException {
		// Cleared so the reader takes the id path and does not show a leftover article object.
		ReadingArticleActivity.articleToDisplay = null;
		ReadingArticleActivity.articleID = id;
		ReadingArticleActivity reader = Robolectric.buildActivity(ReadingArticleActivity.class).setup().get();
		// Blocks until the page has loaded, so callers get a reader whose content and views are
		// already filled.
		page(reader);
		return reader;
	}

	/**
	 * Builds each row fresh with getView(i, null, list) and matches its item_title text exactly,
	 * skipping rows that have no title view. It returns null while the adapter is absent or no row
	 * matches, which lets waitFor keep polling until the home list has loaded.
	 */
	private static View row(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			TextView t = v == null ? null : (TextView) v.findViewById(R.id.item_title);
			if (t != null && title.equals(t.getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** Posts to the stub's article API and returns the number the answer carries under key. */
	private static int post(String api, String body, String key) {
		try {
			// setDoOutput makes the connection send the body as a POST.
			HttpURLConnection c = (HttpURLConnection) new URL("http://news.example/api/articles/" + api).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				// The number may be quoted or bare after the key, so both "count":"17" and
				// "count":17 yield 17. Only the first occurrence of the key in the answer is read.
				Matcher m = Pattern.compile("\"" + key + "\":\"?(\\d+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				assertTrue(m.find());
				return Integer.parseInt(m.group(1));
			}
		} catch (java.io.IOException e) {
			// IOException is checked, so it is rethrown unchecked; this is what lets post be
			// called inside the waitFor lambda further down.
			throw new AssertionError(e);
		}
	}

	@Test
	public void homeRowTapShowsFilledCachedArticleAndCountsTheRead() throws Exception {
		// Baseline read count, taken before any reader opens. This post itself adds one read.
		int reads = post("event.php", "id=1503&event=read", "count");
		HomeView home = Robolectric.buildActivity(HomeView.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.listview);
		// A one-element array, because a local captured by a lambda must be effectively final; the
		// lambda stores the found row here.
		View[] row = new View[1];
		TestSupport.waitFor(() -> (row[0] = row(list, "冬季供暖进入高峰")) != null);
		row[0].performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(ReadingArticleActivity.class.getName(), open.getComponent().getClassName());
		// HomeView's click stored the article in the static field. It is kept here so the cache
		// can be checked once the reader has loaded the body.
		Article article = ReadingArticleActivity.articleToDisplay;
		// The reader is built with the Intent HomeView started, so it receives the same extras the
		// app sent.
		String html = page(Robolectric.buildActivity(ReadingArticleActivity.class, open).setup().get());
		assertTrue(html, html.contains("<body class=\" medium_font\""));
		assertTrue(html, html.contains("<h1>冬季供暖进入高峰</h1>"));
		// This date text is expected only under the Asia/Shanghai zone that setUp sets.
		assertTrue(html, html.contains("<span>本地新闻</span><span>12月15日 15:00</span>"));
		assertTrue(html, html.contains("<p>热力公司公布本周检修安排。</p>"));
		assertTrue(CacheManager.SharedManager().isArticleBodyContentCached(article));
		// the reader's read event reached the server (the test's own two posts count as well)
		int[] polls = {0};
		// Every poll posts one more read itself, so the poll number is subtracted together with
		// the baseline. For example, with reads = 10, a first poll that returns 11 gives 11 - 10 -
		// 1 = 0 and keeps waiting, while 12 gives 1 and passes.
		TestSupport.waitFor(() -> post("event.php", "id=1503&event=read", "count") - reads - ++polls[0] >= 1);
	}

	@Test
	public void failedBodyDownloadOrFetchShowsToast() throws Exception {
		// An article built from a map whose url the stub does not serve, so the body download
		// fails.
		Map<String, Object> dic = new HashMap<String, Object>();
		dic.put("articleid", "1503");
		dic.put("title", "不存在的正文");
		dic.put("url", "http://news.example/articles/missing.html");
		ReadingArticleActivity.articleToDisplay = new Article(dic);
		ReadingArticleActivity reader = Robolectric.buildActivity(ReadingArticleActivity.class).setup().get();
		// On a failed download the reader still loads a page, but with empty HTML.
		assertEquals("", page(reader));
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("文章加载失败，请重试...", ShadowToast.getTextOfLatestToast());

		// an id the server does not know: the fetch fails and says so
		ShadowToast.reset();
		ReadingArticleActivity.articleToDisplay = null;
		ReadingArticleActivity.articleID = "9999";
		// The activity is not kept; only the toast it raises is checked.
		Robolectric.buildActivity(ReadingArticleActivity.class).setup();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("文章加载失败，请重试...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushMessageOpensArticleById() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The push carries the article id as the receiver's content extra.
		Intent push = new Intent(PushMessageReceiver.ACTION_RECEIVE).putExtra(PushMessageReceiver.EXTRA_CONTENT, "1504");
		// Robolectric does not register manifest receivers here: deliver as the phone does, to
		// the receiver the manifest declares for the action
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(push, 0).get(0);
		((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, push);
		// Runs the work onReceive posted to the main looper, so the activity it starts is recorded
		// before the check below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent toHome = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeView.class.getName(), toHome.getComponent().getClassName());
		// The receiver does not open the reader itself. It hands the id to HomeView as article_id,
		// and HomeView then starts the reader.
		assertEquals("1504", toHome.getStringExtra("article_id"));
		HomeView home = Robolectric.buildActivity(HomeView.class, toHome).setup().get();
		Intent toReader = shadowOf(home).getNextStartedActivity();
		assertEquals(ReadingArticleActivity.class.getName(), toReader.getComponent().getClassName());
		String html = page(Robolectric.buildActivity(ReadingArticleActivity.class, toReader).setup().get());
		assertTrue(html, html.contains("<h1>周末电影推荐</h1>") && html.contains("三部新片的观影指南。"));
	}

	@Test
	public void likeButtonAddsOnceAndMarksTheButton() throws Exception {
		// Baseline like count from a direct post. That post adds a like itself, so the count the
		// reader later shows is at least this value.
		int likes = post("like_add.php", "id=1405", "like");
		ReadingArticleActivity reader = openById("1405");
		TextView count = (TextView) reader.findViewById(R.id.text_like);
		TestSupport.waitFor(() -> count.length() > 0);
		int shown = Integer.parseInt(count.getText().toString());
		assertTrue(shown >= likes);
		ImageButton like = (ImageButton) reader.findViewById(R.id.btn_like);
		like.performClick();
		// Waits until the label shows exactly one more than before the tap.
		TestSupport.waitFor(() -> count.getText().toString().equals("" + (shown + 1)));
		assertEquals(R.drawable.action_liked, shadowOf(like.getDrawable()).getCreatedFromResId());
		// An ARGB literal with full alpha; the count text turns this color once the article is
		// liked.
		assertEquals(0xff229ada, count.getCurrentTextColor());
		like.performClick();
		// a second tap sends nothing: a new reader finds the count one up, and the button marked
		ReadingArticleActivity again = openById("1405");
		TextView count2 = (TextView) again.findViewById(R.id.text_like);
		TestSupport.waitFor(() -> count2.length() > 0);
		// A fresh reader showing shown + 1, not shown + 2, proves the second tap was not sent.
		assertEquals("" + (shown + 1), count2.getText().toString());
		assertEquals(0xff229ada, count2.getCurrentTextColor());
		assertTrue(ArticleManager.sharedManager().isLiked("1405"));
	}
}
