/*
 * Tests FavouriteArticles, both directly and as shown on HomeView's favourites screen. Entries
 * added through the shared ArticleManager are written to articles/favourite.json, read back after
 * a reset, listed newest first, and open ReadingArticleActivity when tapped. The second test pins
 * the list's rules: it keeps at most 100 entries, a re-added entry moves to the front, and a
 * removal survives a reload from the file.
 */
package com.norromex.reader.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.norromex.reader.R;
import com.norromex.reader.TestSupport;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.ArticleManager;
import com.norromex.reader.model.FavouriteArticles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {
	@Before
	public void setUp() throws Exception {
		HomeViewTest.fresh();
	}

	/**
	 * Builds an Article from only an id and a title, the two fields these checks read.
	 */
	static Article article(String id, String title) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("articleid", id);
		m.put("title", title);
		return new Article(m);
	}

	@Test
	public void savedFavouritesListedNewestFirstFromMenuAndOpened() throws Exception {
		FavouriteArticles fav = ArticleManager.sharedManager().favouriteArticle;
		fav.addFavouriteArticles(article("1503", "冬季供暖进入高峰"));
		fav.addFavouriteArticles(article("1401", "开源编辑器发布新版"));
		assertTrue(new File(UIApplication.mAppPath + "articles/favourite.json").isFile());

		// A reset after adding forces the next launch to load favourites from the saved file
		// rather than from memory.
		TestSupport.reset();
		HomeView home = HomeViewTest.launch();
		home.toggleMenu();
		home.findViewById(R.id.menu_favourite).performClick();
		// Waiting on a condition that is already true only runs pending work, which lets the
		// fragment switch finish.
		TestSupport.waitFor(() -> true);
		FavouriteFragment f = home.mFavouriteFragment;
		assertFalse(f.isHidden());
		assertTrue(home.mContentFragment.isHidden());
		assertTrue(home.findViewById(R.id.menu_favourite).isSelected());
		assertEquals("我的收藏", ((TextView) f.mRootView.findViewById(R.id.title)).getText().toString());
		assertEquals(2, f.mAdapter.getCount());
		assertEquals("开源编辑器发布新版", HomeFeedTest.text(f.mAdapter, 0).getText().toString());
		assertEquals("冬季供暖进入高峰", HomeFeedTest.text(f.mAdapter, 1).getText().toString());

		f.mAdapter.getView(0, null, null).performClick();
		assertEquals(ReadingArticleActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1401", ReadingArticleActivity.articleToDisplay.articleid);
	}

	@Test
	public void readdMovesToFrontAndOnly100Kept() throws Exception {
		FavouriteArticles fav = ArticleManager.sharedManager().favouriteArticle;
		// 101 adds push out the oldest, a1, leaving a101 at index 0 and a2 at index 99.
		for (int i = 1; i <= 101; i++) {
			fav.addFavouriteArticles(article("a" + i, "t" + i));
		}
		assertEquals(100, fav.articles.size());
		assertEquals("a101", fav.articles.get(0).articleid);
		assertEquals("a2", fav.articles.get(99).articleid);
		assertFalse(fav.isFavouriteArticle(article("a1", "")));

		// The size stays at 100, the re-added entry leads with its new title, and a101 moves to
		// second.
		fav.addFavouriteArticles(article("A50", "again"));
		assertEquals(100, fav.articles.size());
		assertEquals("again", fav.articles.get(0).title);
		assertEquals("a101", fav.articles.get(1).articleid);

		fav.removeFavouriteArticles(article("a101", ""));
		assertFalse(fav.isFavouriteArticle(article("a101", "")));
		// Reloading from the file shows the removal was saved: 99 entries, with a100 now behind
		// the re-added entry.
		fav.loadFavouriteArticles();
		assertEquals(99, fav.articles.size());
		assertEquals("again", fav.articles.get(0).title);
		assertEquals("a100", fav.articles.get(1).articleid);
	}
}
