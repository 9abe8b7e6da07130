package com.norromex.reader.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.model.ChannelArticles;
import com.norromex.reader.model.ArticleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {
	@Before
	public void setUp() throws Exception {
		HomeViewTest.fresh();
	}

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
		c.onScroll(c.mListView, 0, 4, 4);
		assertFalse(reading.isUpdating);
		c.onScroll(c.mListView, 1, 3, 4);
		TestSupport.waitFor(() -> c.mAdapter.getCount() == 4);
		assertEquals("老街区改造完成", row(c, 3));

		HomeFeedTest.pull(c.mListView);
		assertTrue(reading.isUpdating);
		TestSupport.waitFor(() -> c.mAdapter.getCount() == 3);

		home.toggleMenu();
		home.findViewById(R.id.menu_c3).performClick();
		TestSupport.waitFor(() -> c.mAdapter.getCount() == 2 && row(c, 0).equals("年终手机横评"));
		assertEquals("科技", ((TextView) c.mRootView.findViewById(R.id.title)).getText().toString());
		assertEquals("开源编辑器发布新版", row(c, 1));

		// each visible menu entry is named as the channel screen it opens
		int[] entries = {R.id.menu_c1, R.id.menu_c2, R.id.menu_c3, R.id.menu_c4, R.id.menu_c5, R.id.menu_c6, R.id.menu_c7};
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
