/*
 * Drives the channel screen of HomeView under Robolectric: a menu entry opens ChannelFragment,
 * whose adapter fills in the background, so every check waits with TestSupport.waitFor. The one
 * test walks a single ChannelFragment instance through several steps in order: first load, paging
 * on scroll, pull-to-refresh, a refresh closed by a failed-update notification while offline, and
 * switching between channels. HomeViewTest.fresh starts it with no saved files, so the first page
 * always comes from a download.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.model.ChannelArticles;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.util.NotificationCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;


@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {
	@Before
	public void setUp() throws Exception {
		HomeViewTest.fresh();
	}

	/**
	 * Reads the title of row i by inflating that row afresh through HomeFeedTest.text, so it works
	 * for rows that are not on screen.
	 */
	private static String row(ChannelFragment c, int i) {
		return HomeFeedTest.text(c.mAdapter, i).getText().toString();
	}

	@Test
	public void menuChannelShowsItsArticlesOlderOnScrollAndRefreshes() throws Exception {
		final HomeView home = HomeViewTest.launch();
		home.toggleMenu();
		home.findViewById(R.id.menu_c1).performClick();
		final ChannelFragment c = home.mChannelFragment;
		TestSupport.waitFor(() -> c.mAdapter != null && c.mAdapter.getCount() == 3);
		assertEquals("阅读", ((TextView) c.mRootView.findViewById(R.id.title)).getText().toString());
		assertEquals("城市夜跑路线更新", row(c, 0));
		assertEquals("地铁三号线延长段试运行", row(c, 2));
		assertTrue(home.findViewById(R.id.menu_c1).isSelected());

		ChannelArticles reading = ArticleManager.sharedManager().channelArticles.get(0);
		// With first visible 0 no older page is asked for, even though 0 + 4 reaches the total of
		// 4. Scrolled down by one (1 + 3 = 4) it is asked for, and a fourth row arrives.
		c.onScroll(c.mListView, 0, 4, 4);
		assertFalse(reading.isUpdating);
		c.onScroll(c.mListView, 1, 3, 4);
		TestSupport.waitFor(() -> c.mAdapter.getCount() == 4);
		assertEquals("老街区改造完成", row(c, 3));

		// A pull sets isUpdating at once, and the reloaded list drops back to the three first-page
		// rows.
		HomeFeedTest.pull(c.mListView);
		assertTrue(reading.isUpdating);
		TestSupport.waitFor(() -> c.mAdapter.getCount() == 3);

		// a failed update, as ChannelArticles posts it, closes the refresh too (offline, the pull
		// itself would close it only after a second)
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both network types makes the connectivity check see no network, so the next
		// pull starts no download.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		TextView label = (TextView) c.mListView.mHeaderView.findViewById(R.id.pull_to_refresh_text);
		HomeFeedTest.pull(c.mListView);
		assertEquals("正在刷新…", label.getText().toString());
		HashMap<String, Object> failed = new HashMap<String, Object>();
		failed.put("succ", "0");
		// A succ of "0" marks the update as failed. The 200 ms of main-looper time below is well
		// under the one-second offline close, so the label's return to its idle text must come
		// from this notification.
		NotificationCenter.defaultCenter().postNotification("NOTI_CHANNEL_UPDATED", failed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("下拉刷新", label.getText().toString());

		home.toggleMenu();
		home.findViewById(R.id.menu_c3).performClick();
		// The same fragment c is reused for the new channel, so the wait checks both the count and
		// the first row to be sure the new channel's rows replaced the old ones.
		TestSupport.waitFor(() -> c.mAdapter.getCount() == 2 && row(c, 0).equals("年终手机横评"));
		assertEquals("科技", ((TextView) c.mRootView.findViewById(R.id.title)).getText().toString());
		assertEquals("开源编辑器发布新版", row(c, 1));

		// each visible menu entry is named as the channel screen it opens
		int[] entries = {R.id.menu_c1, R.id.menu_c2, R.id.menu_c3, R.id.menu_c4, R.id.menu_c5, R.id.menu_c6, R.id.menu_c7};
		// Hidden entries are skipped because they cannot be clicked by a user; menu_c2 is one of
		// them, as the last assertion shows.
		for (int id : entries) {
			TextView entry = (TextView) home.findViewById(id);
			if (entry.getVisibility() == View.VISIBLE) {
				home.toggleMenu();
				entry.performClick();
				assertEquals(entry.getText().toString(), ((TextView) c.mRootView.findViewById(R.id.title)).getText().toString());
			}
		}
		assertEquals("阅读", ((TextView) home.findViewById(R.id.menu_c1)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.menu_c2).getVisibility());
	}
}
