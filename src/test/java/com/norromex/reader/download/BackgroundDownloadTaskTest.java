/*
 * Runs a background download of two article bodies and waits until the last body image is cached.
 * It then checks each body and both of its images. Finally it checks that the task's Timer thread
 * has ended.
 */
package com.norromex.reader.download;

import static org.junit.Assert.assertTrue;

import com.norromex.reader.TestSupport;
import com.norromex.reader.model.Article;
import com.norromex.reader.ui.UIApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTaskTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** execute() fetches every article body from the server into the cache, then each body image. */
	@Test
	public void downloadsBodiesAndTheirImages() throws Exception {
		Article a = new Article(Collections.singletonMap("url", "http://news.example/articles/1502.html"));
		Article b = new Article(Collections.singletonMap("url", "http://news.example/articles/1404.html"));
		// Count of Timer threads before the run; the final wait needs the count to return to this
		// value.
		long timers = timers();
		new BackgroundDownloadTask(Arrays.asList(a, b), UIApplication.getApp()).execute();

		CacheManager cache = CacheManager.SharedManager();
		// Waits on the second article's second image, then checks every body and image, so an
		// earlier item still missing fails an assertion rather than a timeout.
		TestSupport.waitFor(() -> cache.isArticleImageCached("http://news.example/images/body-1404-2.png"));
		for (Article article : new Article[] {a, b}) {
			// The id is the file name minus ".html": "…/articles/1502.html" gives "1502.html"
			// after the last slash, and dropping its last 5 characters leaves "1502".
			String id = article.url.substring(article.url.lastIndexOf('/') + 1, article.url.length() - 5);
			assertTrue(cache.getArticleBodyContent(article).contains("body-" + id + "-1.png"));
			assertTrue(cache.isArticleImageCached("http://news.example/images/body-" + id + "-1.png"));
			assertTrue(cache.isArticleImageCached("http://news.example/images/body-" + id + "-2.png"));
		}
		// once the run is over, its network check stops too
		TestSupport.waitFor(() -> timers() == timers);
	}

	/**
	 * java.util.Timer names its threads "Timer-" followed by a number by default, so this counts
	 * the live Timer threads.
	 */
	private static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}
}
