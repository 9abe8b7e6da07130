/*
 * Checks that every request class reports server refusals, unparsable replies and transport
 * failures to its caller as an ErrorCode. One Rec instance per request records a "name result
 * code" line into got. The first test sends real requests and compares the lines in any order. The
 * second feeds canned replies straight into onSuccess and onFailure and compares them in order.
 */
package com.norromex.reader.request;

import static org.junit.Assert.assertEquals;

import com.norromex.reader.TestSupport;
import com.norromex.reader.model.Article;
import com.norromex.reader.model.Comment;
import com.norromex.reader.model.DailyArticle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** succ 0, bad JSON and network failure reach each request's caller as its ErrorCode. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
	/**
	 * Synchronized because real requests may call back on threads other than the test's.
	 */
	private final List<String> got = Collections.synchronizedList(new ArrayList<String>());

	/** One caller's block for every request; records "name result code". */
	private class Rec implements ArticleGetRequest.ArticleGetCompleteBlock, ArticleListRequest.ArticleListCompleteBlock,
			ArticleLikeGet.ArticleLikeGetCompleteBlock, ArticleLikeAdd.ArticleLikeAddCompleteBlock,
			CommentCountGet.CommentCountGetCompleteBlock, CommentListRequest.CommentListCompleteBlock,
			CommentAddRequest.CommentAddCompleteBlock, UserTokenValidRequest.UserTokenValidRequestCompleteBlock,
			WeixinAuthRequest.UserAuthCompleteBlock {
		final String name;

		Rec(String name) {
			this.name = name;
		}

		/**
		 * E.g. "likeGet 0 kOtherError"; onError callers record "-" as their result, and callers
		 * without a code record "null".
		 */
		void add(Object result, ErrorCode e) {
			got.add(name + " " + result + " " + e);
		}

		public void OnFinished(ArticleGetRequest r, Article a, ErrorCode e) { add(a, e); }
		public void OnFinished(ArticleListRequest r, DailyArticle d, ErrorCode e) { add(d, e); }
		public void OnFinished(ArticleLikeGet r, int n, ErrorCode e) { add(n, e); }
		public void OnFinished(ArticleLikeAdd r, int n, ErrorCode e) { add(n, e); }
		public void onComplete(int n, ErrorCode e) { add(n, e); }
		public void onComplete(List<Comment> c, boolean more) { add(c, null); }
		public void onComplete(boolean ok) { add(ok, null); }
		public void onComplete(Map<String, ?> info) { add(info, null); }
		public void onError(ErrorCode e) { add("-", e); }
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Both lists are sorted because the real requests finish in no fixed order.
	 */
	private void assertGot(String... expected) {
		List<String> sorted = new ArrayList<String>(got);
		Collections.sort(sorted);
		List<String> want = new ArrayList<String>(Arrays.asList(expected));
		Collections.sort(want);
		assertEquals(want, sorted);
	}

	@Test
	public void serverRefusalsReachTheCaller() throws Exception {
		// The id 999999 is expected to be unknown to the server, and "no token" is not a valid
		// token.
		new ArticleGetRequest().fetchArticle("999999", new Rec("get"));
		new ArticleListRequest().fetchByDay(new Rec("day"), "20261213");
		new ArticleLikeGet().getLike("999999", new Rec("likeGet"));
		new ArticleLikeAdd().addLike("999999", new Rec("likeAdd"));
		new CommentCountGet().sendRequest("999999", new Rec("count"));
		new CommentListRequest().getLatestComment("999999", 1, new Rec("comments"));
		new CommentAddRequest().addComment("no token", "1501", new Rec("add"));
		new WeixinAuthRequest().sendUserAuthRequest("nobody", "bad", "weixin", new Rec("weixin"));
		// Waits for at least eight lines; the equality check then catches any extra callback.
		TestSupport.waitFor(() -> got.size() >= 8);
		assertGot("get null kOtherError", "day null kOtherError", "likeGet 0 kOtherError", "likeAdd 0 kOtherError",
				"count - kOtherError", "comments - kInvalidTokenError", "add - kInvalidTokenError",
				"weixin - kLoginWrongPassError");
	}

	@Test
	public void badJsonAndNetworkFailure() {
		ArticleGetRequest get = new ArticleGetRequest();
		// The block is set directly because no request is sent; the canned replies below go
		// straight to the handlers.
		get._block = new Rec("get");
		ArticleListRequest day = new ArticleListRequest();
		day._block = new Rec("day");
		ArticleLikeGet likeGet = new ArticleLikeGet();
		likeGet._block = new Rec("likeGet");
		ArticleLikeAdd likeAdd = new ArticleLikeAdd();
		likeAdd._block = new Rec("likeAdd");
		CommentCountGet count = new CommentCountGet();
		count._block = new Rec("count");
		CommentListRequest comments = new CommentListRequest();
		comments._block = new Rec("comments");
		CommentAddRequest add = new CommentAddRequest();
		add._block = new Rec("add");
		UserTokenValidRequest token = new UserTokenValidRequest();
		token._block = new Rec("token");
		WeixinAuthRequest weixin = new WeixinAuthRequest();
		weixin._block = new Rec("weixin");
		RequestBase[] all = {get, day, likeGet, likeAdd, count, comments, add, token, weixin};
		for (RequestBase r : all) {
			// not JSON, then JSON without "succ", then the transport failing
			r.onSuccess(200, null, "<html>502</html>".getBytes(StandardCharsets.UTF_8));
			r.onSuccess(200, null, "{}".getBytes(StandardCharsets.UTF_8));
			r.onFailure(0, null, null, new IOException("connection refused"));
		}
		List<String> want = new ArrayList<String>();
		// The result each caller reports on failure: null for object results, 0 for counts and "-"
		// for onError callers.
		String[] results = {"null", "null", "0", "0", "-", "-", "-", "-", "-"};
		String[] names = {"get", "day", "likeGet", "likeAdd", "count", "comments", "add", "token", "weixin"};
		for (int i = 0; i < names.length; i++) {
			// Both bad replies, HTML and JSON without "succ", give kOtherError; only the transport
			// failure gives kNetworkError.
			want.add(names[i] + " " + results[i] + " kOtherError");
			want.add(names[i] + " " + results[i] + " kOtherError");
			want.add(names[i] + " " + results[i] + " kNetworkError");
		}
		assertEquals(want, got);
	}
}
