/*
 * Tests HtmlParser.getImageUrlList and HtmlEditor.removeDummyStyles. The first test runs them on
 * an article body the app downloads from the stub and caches; the second uses handwritten HTML
 * that covers each cleaning and image-url rule. Results are parsed back with Jsoup, so the
 * assertions concern elements and attributes rather than exact strings.
 */
package com.norromex.reader.util.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norromex.reader.TestSupport;
import com.norromex.reader.download.CacheManager;
import com.norromex.reader.download.DownloadManager;
import com.norromex.reader.model.Article;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HtmlTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** A body from the server, cached by the app: its images are listed and turned into lazy images. */
	@Test
	public void serverBodyListsImagesAndBecomesLazy() throws Exception {
		Article article = new Article(Collections.singletonMap("url", "http://news.example/articles/1501.html"));
		// Downloads synchronously, with a callback that fails the test on an unsuccessful
		// download; the body is then read back from the cache.
		DownloadManager.SharedManager().downloadArticleSync(article, null, (a, succ) -> assertTrue(succ));
		String body = CacheManager.SharedManager().getArticleBodyContent(article);

		// Image URLs are listed in document order.
		assertEquals(Arrays.asList("http://news.example/images/body-1501-1.png", "http://news.example/images/body-1501-2.png"),
				HtmlParser.getImageUrlList(body));

		// The result is a body fragment: it opens with <body> and has no head and no closing body
		// tag.
		String page = HtmlEditor.removeDummyStyles(body);
		assertTrue(page, page.startsWith("<body>"));
		assertFalse(page.contains("</body>") || page.contains("<head>"));
		assertTrue(page.contains("城市夜跑路线更新"));
		Elements imgs = Jsoup.parse(page).getElementsByTag("img");
		assertEquals(2, imgs.size());
		for (int i = 0; i < 2; i++) {
			Element img = imgs.get(i);
			// Every img becomes a lazy image. The real URL moves to data-original, src points at a
			// grey asset placeholder, and data-src is removed.
			assertEquals("lazy", img.attr("class"));
			assertEquals("http://news.example/images/body-1501-" + (i + 1) + ".png", img.attr("data-original"));
			assertEquals("file:///android_asset/grey.png", img.attr("src"));
			assertFalse(img.hasAttr("data-src"));
		}
	}

	@Test
	public void removeDummyStylesAndImageUrlRules() {
		String html = "<div style=\"color:red\" class=\"x\"><p class=\"y\">keep</p><p> </p><p>\u3000\u3000</p>"
				+ "<p>好的</p><span></span><span>ok</span><p><br></p><p>line<br></p><p>a<b>b</b><br></p><p>one<br>two</p>"
				+ "<table width=\"300\"><tr><td>cell</td></tr></table></div>";
		String page = HtmlEditor.removeDummyStyles(html);
		Document doc = Jsoup.parse(page);
		// No element keeps a style, class or width attribute anywhere in the tree.
		assertTrue(doc.select("[style], [class], [width]").isEmpty());
		// empty, ideographic-space-only and lone-<br> paragraphs go; text paragraphs stay, with a <br> too
		Elements ps = doc.getElementsByTag("p");
		// The input has 8 paragraphs. The one holding a single space, the one holding only
		// ideographic spaces and the lone-<br> one are dropped, leaving 5.
		assertEquals(5, ps.size());
		assertEquals("keep", ps.get(0).text());
		assertEquals("好的", ps.get(1).text());
		assertEquals("line", ps.get(2).text());
		assertEquals("ab", ps.get(3).text());
		assertEquals("one two", ps.get(4).text());
		// The empty span is removed; the span with text stays.
		assertEquals(1, doc.getElementsByTag("span").size());
		assertEquals("ok", doc.getElementsByTag("span").text());
		assertEquals("cell", doc.getElementsByTag("td").text());

		// data-src wins over src, an img with no source yields an empty string, and backslashes
		// and quotes around the value are stripped, so the fourth src, \"c.png\", gives c.png.
		assertEquals(Arrays.asList("a.png", "b.png", "", "c.png"), HtmlParser.getImageUrlList(
				"<img src=\"a.png\"><p><img data-src=\"b.png\" src=\"grey.png\"></p><img><img src='\\\"c.png\\\"'>"));
	}
}
