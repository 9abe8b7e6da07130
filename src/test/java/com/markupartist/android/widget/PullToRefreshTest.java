/*
 * Checks the pull-to-refresh header on a real list inside a Robolectric activity by sending it raw
 * touch events and stepping the main looper. The touch helpers dispatch one event at a time and
 * run the looper after each one, so every height change and animation frame the list posts runs
 * before the next event. settle() then advances the looper clock until the spring-back animation
 * ends. A single test walks the states in order: short pull, cancel, long pull and release, a
 * second pull while refreshing, then onRefreshComplete.
 */
package com.markupartist.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.markupartist.android.widget.pulltorefresh.R;
import com.norromex.reader.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
	private PullListView list;
	/**
	 * Counted by the refresh listener; the test asserts it stays at 1 across a second pull.
	 */
	private int refreshes;
	/**
	 * Every height the list reports through onHeaderHeightChanged, used to prove the header
	 * animates through values in between instead of jumping.
	 */
	private final List<Integer> heights = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Builds a one-pointer event at x 100 and recycles it after dispatch, then idles the looper so
	 * whatever the list posted in response has run before the caller asserts.
	 */
	private void touch(int action, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, 100, y, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down at y 100 and moved down in steps to toY. */
	private void drag(int toY) {
		touch(MotionEvent.ACTION_DOWN, 100);
		// Moves in 10 px steps starting at 120, so drag(130) is a down at 100 and moves at 120 and
		// 130, and drag(500) sends 39 moves.
		for (int y = 120; y <= toY; y += 10) {
			touch(MotionEvent.ACTION_MOVE, y);
		}
	}

	/**
	 * 500 ms on the looper clock is enough for the header's spring-back and resize animations to
	 * finish in this test.
	 */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * The list stretches the header by changing its layout height, so this value is what each
	 * assertion compares.
	 */
	private int header() {
		return list.mHeaderView.getLayoutParams().height;
	}

	@Test
	public void pullStretchesRefreshesOnceAndRetracts() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PullListView(activity);
		String[] rows = new String[30];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = "row " + i;
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		// wired as ChannelFragment does it
		PullToRefreshView refresh = new PullToRefreshView();
		refresh.attach(activity, list);
		refresh.setOnRefreshListener(() -> refreshes++);
		list.addCustomHeader(null);
		list.addPullListener(new PullListView.OnPullListener() {
			public void startPull(PullListView v) {
			}

			public void stopPull(PullListView v) {
			}

			public void onHeaderHeightChanged(PullListView v, int h) {
				heights.add(h);
			}
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// Header height at rest; every return-to-rest check compares against it, and rest + bar is
		// the height while refreshing.
		int rest = list.mInitHeaderHeight;
		int bar = list.findViewById(R.id.pull_to_refresh_header).getLayoutParams().height;
		TextView text = (TextView) list.findViewById(R.id.pull_to_refresh_text);
		View progress = list.findViewById(R.id.pull_to_refresh_progress);
		String pullLabel = activity.getString(R.string.pull_to_refresh_pull_label);
		assertTrue(rest >= 0 && bar > 0);

		// a short pull stretches a little and springs back without refreshing
		drag(130);
		// A 30 px pull must stretch the header without reaching the refresh bar's height, which
		// keeps it in the pull state.
		assertTrue(header() > rest && header() < rest + bar);
		assertEquals(pullLabel, text.getText().toString());
		touch(MotionEvent.ACTION_UP, 130);
		settle();
		assertEquals(rest, header());
		assertEquals(0, refreshes);
		// a parent that takes the gesture over cancels it: the header springs back the same way
		drag(130);
		touch(MotionEvent.ACTION_CANCEL, 130);
		settle();
		assertEquals(rest, header());

		// a long pull: the header stretches past the refresh bar, which asks to be released
		drag(500);
		int stretched = header();
		assertTrue(stretched > rest + bar * 2);
		assertEquals(activity.getString(R.string.pull_to_refresh_release_label), text.getText().toString());
		// Cleared just before release, so the check below only sees heights from the release
		// animation.
		heights.clear();
		touch(MotionEvent.ACTION_UP, 500);
		// The refresh fires on the up event itself, before the looper clock is advanced.
		assertEquals(1, refreshes);
		settle();
		// released: it animates back to the bar's height and shows the spinner
		assertEquals(rest + bar, header());
		// Passing the list as the message prints every recorded height if no frame fell between
		// the stretched and refreshing heights.
		assertTrue(heights.toString(), heights.stream().anyMatch(h -> h > rest + bar && h < stretched));
		assertEquals(activity.getString(R.string.pull_to_refresh_refreshing_label), text.getText().toString());
		assertEquals(View.VISIBLE, progress.getVisibility());

		// pulling again while it refreshes does not refresh twice
		drag(400);
		touch(MotionEvent.ACTION_UP, 400);
		settle();
		assertEquals(1, refreshes);
		assertEquals(rest + bar, header());

		// Cleared again so the check below only sees the heights from the collapse that
		// onRefreshComplete starts.
		heights.clear();
		refresh.onRefreshComplete();
		settle();
		assertEquals(rest, header());
		assertTrue(heights.toString(), heights.stream().anyMatch(h -> h > rest && h < rest + bar));
		assertEquals(pullLabel, text.getText().toString());
		assertEquals(View.GONE, progress.getVisibility());
	}
}
