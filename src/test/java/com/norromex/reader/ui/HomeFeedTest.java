/*
 * Covers ContentFragment, the home feed. It shows the latest day's articles, a dated header row
 * and the previous day's articles in one list, with a pager of featured articles above it, and it
 * keeps a cache so the next start shows the same rows before any download. setUp records every
 * NOTI_HOME_UPDATED payload in notes, so the tests can read the succ flag each update posted. The
 * static helpers text, pull, drag and release are shared with the other screen tests; they send
 * real touch events through PullListView.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.markupartist.android.widget.PullListView;
import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.DailyArticle;
import com.norromex.reader.model.HomeArticlesTest;
import com.norromex.reader.util.NotificationCenter;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
	/**
	 * Filled by the notification observer and cleared before each step that checks it, so only
	 * that step's updates are seen.
	 */
	final List<Map<?, ?>> notes = new ArrayList<Map<?, ?>>();

	@Before
	public void setUp() throws Exception {
		HomeViewTest.fresh();
		NotificationCenter.defaultCenter().addObserver("NOTI_HOME_UPDATED", (o, data) -> notes.add((Map<?, ?>) data));
	}

	/**
	 * Feed rows use item_title and header rows use textview; the helper returns whichever one the
	 * inflated row has.
	 */
	static TextView text(BaseAdapter adapter, int position) {
		View v = adapter.getView(position, null, null);
		TextView t = (TextView) v.findViewById(R.id.item_title);
		return t != null ? t : (TextView) v.findViewById(R.id.textview);
	}

	static ContentFragment feed() throws Exception {
		final ContentFragment f = HomeViewTest.launch().mContentFragment;
		// Seven rows: three from the latest day, a date header, and three from the day before.
		TestSupport.waitFor(() -> f.mAdapter.getCount() == 7);
		return f;
	}

	@Test
	public void latestDayAndDayBeforeShownWithPagerAndCachedForNextStart() throws Exception {
		ContentFragment f = feed();
		String[] rows = {"冬季供暖进入高峰", "周末电影推荐", "一碗热汤面的做法", "12月14日 星期一",
				"地铁三号线延长段试运行", "冬日护肤小贴士", "老街区改造完成"};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], text(f.mAdapter, i).getText().toString());
		}
		ViewPager pager = (ViewPager) f.mListView.mHeaderView.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("城市夜跑路线更新", ((TextView) pager.getChildAt(0).findViewById(R.id.title)).getText().toString());
		CirclePageIndicator indicator = (CirclePageIndicator) f.mListView.mHeaderView.findViewById(R.id.indicator);
		indicator.setCurrentItem(1);
		assertEquals(1, pager.getCurrentItem());
		// on the first start too, the indicator is as wide as its two dots need
		int shown = indicator.getWidth();
		indicator.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertEquals(indicator.getMeasuredWidth(), shown);

		final ImageView thumb = (ImageView) f.mAdapter.getView(1, null, null).findViewById(R.id.item_img);
		TestSupport.waitFor(() -> thumb.getDrawable() != null);
		f.mAdapter.getView(0, null, null).performClick();
		assertEquals(ReadingArticleActivity.class.getName(),
				shadowOf(f.getActivity()).getNextStartedActivity().getComponent().getClassName());
		// Once row 0 has been opened its title takes the lighter read colour, while the unread row
		// 1 keeps the darker one.
		assertEquals(0xFF7A7A7A, text(f.mAdapter, 0).getCurrentTextColor());
		assertEquals(0xFF3E3E3E, text(f.mAdapter, 1).getCurrentTextColor());

		assertTrue(new File(UIApplication.mAppPath + "articles/daily.json").isFile());
		// reset clears the in-memory state, so the two days must come back from daily.json, and
		// the next launch shows all seven rows without waiting.
		TestSupport.reset();
		assertEquals(2, ArticleManager.sharedManager().homeArticles.dailyArticles.size());
		ContentFragment next = HomeViewTest.launch().mContentFragment;
		assertEquals(7, next.mAdapter.getCount());
		assertEquals("老街区改造完成", text(next.mAdapter, 6).getText().toString());
	}

	@Test
	public void bottomScrollAsksForTheDayBefore() throws Exception {
		ContentFragment f = feed();
		TestSupport.waitFor(() -> !ArticleManager.sharedManager().homeArticles.isUpdating);
		notes.clear();
		// first 0 + 4 visible does not reach the total of 8, so no update starts. Selecting row 7
		// does start one; it posts succ "0" and the count stays at 7.
		f.onScroll(f.mListView, 0, 4, 8);
		assertFalse(ArticleManager.sharedManager().homeArticles.isUpdating);
		f.mListView.setSelection(7);
		TestSupport.waitFor(() -> notes.size() > 0);
		assertEquals("0", notes.get(0).get("succ"));
		assertEquals(7, f.mAdapter.getCount());
	}

	@Test
	public void pullRefreshesOnlineAndClosesAfterOneSecondOffline() throws Exception {
		final ContentFragment f = feed();
		final TextView label = (TextView) f.mListView.mHeaderView.findViewById(R.id.pull_to_refresh_text);
		TestSupport.waitFor(() -> !ArticleManager.sharedManager().homeArticles.isUpdating);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the start's own refresh closes first
		notes.clear();
		int y = drag(f.mListView);
		// the refresh header rides in above the pager, not behind it
		assertEquals("松开刷新", label.getText().toString());
		View refresh = f.mListView.mHeaderView.findViewById(R.id.pull_to_refresh_header);
		View pagerContainer = (View) f.mListView.mHeaderView.findViewById(R.id.pager).getParent();
		// The refresh header must lie inside the header view and end above the top of the pager's
		// container.
		assertTrue(refresh.getTop() >= 0 && refresh.getBottom() <= pagerContainer.getTop());
		release(f.mListView, y);
		assertEquals("正在刷新…", label.getText().toString());
		assertTrue(ArticleManager.sharedManager().homeArticles.isUpdating);
		TestSupport.waitFor(() -> label.getText().toString().equals("下拉刷新"));
		assertEquals("1", notes.get(0).get("succ"));
		TestSupport.waitFor(() -> !ArticleManager.sharedManager().homeArticles.isUpdating);

		ConnectivityManager cm = (ConnectivityManager) UIApplication.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		notes.clear();
		pull(f.mListView);
		assertFalse(ArticleManager.sharedManager().homeArticles.isUpdating);
		// Offline, the pull starts no update and posts nothing. The header is still refreshing at
		// 950 ms and has closed by 1050 ms, so it closes at about one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
		assertEquals("正在刷新…", label.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("下拉刷新", label.getText().toString());
		assertTrue(notes.isEmpty());
	}

	@Test
	public void sectionsMapToRowsWithWeekdayHeaders() throws Exception {
		List<DailyArticle> days = new ArrayList<DailyArticle>();
		// Eight days, from the 21st down to the 14th. The 21st has three articles with no header,
		// the 20th has a header and two, and the six days after it have a header and one each: 3 +
		// 3 + 12 = 18 rows.
		for (int d = 21; d >= 14; d--) {
			days.add(HomeArticlesTest.day("202612" + d, new String[0], d == 21 ? 3 : d == 20 ? 2 : 1));
		}
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// ItemAdapter is an inner class, so it needs a ContentFragment instance to be created.
		ContentFragment.ItemAdapter adapter = new ContentFragment().new ItemAdapter(activity, days);
		String[] expected = {"20261221-0", "20261221-1", "20261221-2", "12月20日 星期日", "20261220-0", "20261220-1",
				"12月19日 星期六", "20261219-0", "12月18日 星期五", "20261218-0", "12月17日 星期四", "20261217-0",
				"12月16日 星期三", "20261216-0", "12月15日 星期二", "20261215-0", "12月14日 星期一", "20261214-0"};
		assertEquals(expected.length, adapter.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], text(adapter, i).getText().toString());
		}
		// A position past the last row gives null rather than throwing.
		assertNull(adapter.getView(expected.length, null, null));
	}

	/** A user's pull: the finger goes down on the first row, which takes the touch-down, moves down and lets go. */
	static void pull(PullListView list) {
		release(list, drag(list));
	}

	/** Down on the first row and moved down by the list's height; the screen is laid out. Gives the last y. */
	static int drag(PullListView list) {
		// The first child after the header views is the first article row; the drag starts at its
		// vertical centre.
		View row = list.getChildAt(list.getHeaderViewsCount());
		int y = (row.getTop() + row.getBottom()) / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Moves in 20-pixel steps up to the list's height, as a finger would, then idles the main
		// looper so the header updates its state before the caller checks it.
		for (int d = 20; d <= list.getHeight(); d += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, 10, y + d, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		return y + list.getHeight();
	}

	static void release(PullListView list, int y) {
		// The up event is sent on its own at y, the last position drag returned, so the release
		// lands where the drag ended.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
	}
}
