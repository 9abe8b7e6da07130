/*
 * Tests the home feed model: date arithmetic, the per-day change check and refreshing the latest
 * day against the server. The day() helper builds a DailyArticle from the same map shape the model
 * parses. The last test clears the shared HomeArticles and seeds it with one day. It then listens
 * for NOTI_HOME_UPDATED while updateLatestArticles runs.
 */
package com.norromex.reader.model;

import static org.junit.Assert.*;

import com.norromex.reader.TestSupport;
import com.norromex.reader.util.NotificationCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeArticlesTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** A day whose rows are titled date-index with ids date-index, or the given ids. */
	public static DailyArticle day(String date, String[] top, int rows, String... ids) {
		HashMap<String, Object> dic = new HashMap<String, Object>();
		dic.put("date", date);
		dic.put("top", list(top));
		String[] rowIds = new String[Math.max(rows, ids.length)];
		for (int i = 0; i < rowIds.length; i++) {
			rowIds[i] = i < ids.length ? ids[i] : date + "-" + i;
		}
		dic.put("articles", list(rowIds));
		return new DailyArticle(dic);
	}

	/**
	 * Each id becomes a map with articleid and title both set to that id.
	 */
	private static List<Object> list(String[] ids) {
		List<Object> l = new ArrayList<Object>();
		for (String id : ids) {
			HashMap<String, Object> a = new HashMap<String, Object>();
			a.put("articleid", id);
			a.put("title", id);
			l.add(a);
		}
		return l;
	}

	@Test
	public void dayBeforeCrossesMonthAndYearEnds() {
		HomeArticles h = new HomeArticles();
		// Covers leap and non-leap February, a 30-day month and the year end; a value that is not
		// a date gives null.
		assertEquals("20261214", h.dayBefore("20261215"));
		assertEquals("20260228", h.dayBefore("20260301"));
		assertEquals("20240229", h.dayBefore("20240301"));
		assertEquals("20261130", h.dayBefore("20261201"));
		assertEquals("20261231", h.dayBefore("20270101"));
		assertNull(h.dayBefore("latest"));
	}

	@Test
	public void isModifiedComparesDateAndIdsInOrder() {
		String[] top = {"1501", "1502"};
		DailyArticle d = day("20261215", top, 0, "1503", "1504");
		// Only the same date with the same top and row ids in the same order counts as unchanged;
		// swapped order, a missing row or a different top all count as modified.
		assertFalse(d.isModified(day("20261215", top, 0, "1503", "1504")));
		assertTrue(d.isModified(day("20261214", top, 0, "1503", "1504")));
		assertTrue(d.isModified(day("20261215", top, 0, "1504", "1503")));
		assertTrue(d.isModified(day("20261215", top, 0, "1503")));
		assertTrue(d.isModified(day("20261215", new String[] {"1501", "1599"}, 0, "1503", "1504")));
		assertTrue(d.isModified(day("20261215", new String[] {"1501"}, 0, "1503", "1504")));
		DailyArticle noDate = day("", top, 0, "1503", "1504");
		noDate.date = null;
		// A null date counts as modified from either side.
		assertTrue(d.isModified(noDate));
		assertTrue(noDate.isModified(d));
	}

	@Test
	public void latestUnchangedPostsNoRefreshAndChangedDoesNot() throws Exception {
		final List<Map<?, ?>> notes = new ArrayList<Map<?, ?>>();
		// Records the data map of each home-update notification.
		NotificationCenter.defaultCenter().addObserver("NOTI_HOME_UPDATED", (o, data) -> notes.add((Map<?, ?>) data));
		final HomeArticles h = ArticleManager.sharedManager().homeArticles;
		String[] top = {"1501", "1502"};
		// Both old days share top and date; the first lists rows 1503–1505, which the asserts
		// below expect from the server, and the second ends in 1509 instead.
		DailyArticle[] olds = {day("20261215", top, 0, "1503", "1504", "1505"), day("20261215", top, 0, "1503", "1504", "1509")};
		for (DailyArticle old : olds) {
			notes.clear();
			h.dailyArticles.clear();
			h.dailyArticles.add(old);
			h.updateLatestArticles();
			// Waits for both notes, the latest day's and the previous day's (20261214), and for
			// the update flag to clear.
			TestSupport.waitFor(() -> notes.size() == 2 && !h.isUpdating);
			assertEquals("1", notes.get(0).get("succ"));
			// no_refresh appears on the first note only when the stored day already matched the
			// server's.
			assertEquals(old == olds[0], notes.get(0).containsKey("no_refresh"));
			assertFalse(notes.get(1).containsKey("no_refresh"));
			assertEquals("20261214", h.dailyArticles.get(1).date);
			assertEquals("1505", h.dailyArticles.get(0).allArticles.get(2).articleid);
		}
	}
}
