/*
 * Renders one article page through DisplayArticleTask under different font-size and night-mode
 * settings. It checks the class list on the page's body tag each time. The settings singleton is
 * changed between calls to body(), and each call runs a new task against the same article.
 */
package com.norromex.reader.download;

import static org.junit.Assert.assertTrue;

import com.norromex.reader.TestSupport;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** DisplayArticleTask's rules: the font size setting and night mode pick the page's classes; the page declares its font. */
@RunWith(RobolectricTestRunner.class)
public class DisplayArticleTaskTest {
	private Article article;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		Map<String, Object> dic = new HashMap<String, Object>();
		dic.put("articleid", "1401");
		dic.put("title", "开源编辑器发布新版");
		dic.put("url", "http://news.example/articles/1401.html");
		article = new Article(dic);
	}

	/**
	 * The one-element array lets the callback lambda hand the page back; waitFor drives the looper
	 * until the callback has run.
	 */
	private String body() throws InterruptedException {
		String[] html = {null};
		new DisplayArticleTask(article, RuntimeEnvironment.getApplication(), (page, succ) -> {
			assertTrue(succ);
			html[0] = page;
		}).downloadAndDisplay();
		TestSupport.waitFor(() -> html[0] != null);
		// The page must carry the title as its h1 and two empty spans, whatever the settings.
		assertTrue(html[0], html[0].contains("<h1>开源编辑器发布新版</h1>") && html[0].contains("<span></span><span></span>"));
		assertTrue(html[0].contains("@font-face { font-family: XGFont; src: url('file:///android_asset/XGFont.ttf'); }"));
		// Returns the opening body tag without its closing '>', e.g. `<body class="night
		// big_font"`, so startsWith can match the classes and any style attribute.
		return html[0].substring(html[0].indexOf("<body"), html[0].indexOf('>', html[0].indexOf("<body")));
	}

	@Test
	public void fontSizeAndNightModePickThePageClasses() throws Exception {
		SettingsManager settings = SettingsManager.sharedManager();
		// first load downloads the body; the later ones read it from the cache
		assertTrue(body().startsWith("<body class=\" medium_font\""));
		settings.setFontSize(0);
		assertTrue(body().startsWith("<body class=\" small_font\""));
		settings.setFontSize(2);
		settings.setNightMode(true);
		assertTrue(body().startsWith("<body class=\"night big_font\""));
		settings.setFontSize(3);
		// Size 3 also gives medium_font, but adds an inline style that switches to the page's
		// declared XGFont.
		assertTrue(body().startsWith("<body class=\"night medium_font\" style=\"font-family:XGFont\""));
		// the font the page declares is in the app's assets
		InputStream font = RuntimeEnvironment.getApplication().getAssets().open("XGFont.ttf");
		// A first byte other than -1 proves the asset exists and is not empty.
		assertTrue(font.read() != -1);
		font.close();
	}
}
