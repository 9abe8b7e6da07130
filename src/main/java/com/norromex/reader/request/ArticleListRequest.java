/*
 * Loads a DailyArticle from one of three list sources: the latest articles, articles starting from
 * a given day, or a channel list with an optional starting point. All three fetch methods store
 * the block and send a POST with this object as the handler, so they share onSuccess and
 * onFailure. A usable reply must contain a succ of 1 and a data map, which is handed to the
 * DailyArticle constructor.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.reader.model.DailyArticle;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;

public class ArticleListRequest extends RequestBase {
	public interface ArticleListCompleteBlock {
		void OnFinished(ArticleListRequest request,
				DailyArticle dailyArticleList, ErrorCode error);
	}

	/**
	 * Only one pending callback is tracked per instance; if a second fetch starts before the first
	 * reply arrives, both replies go to the newer block.
	 */
	ArticleListCompleteBlock _block;

	public void fetchLatest(ArticleListCompleteBlock block) {
		_block = block;
		AsyncHttpClient client = CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		String url = "http://news.example/api/articles/latest.php";
		client.post(url, params, this);
	}

	public void fetchByDay(ArticleListCompleteBlock block, String day) {
		_block = block;
		AsyncHttpClient client = CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		// day is sent unchanged under the same from key that fetchByChannel uses.
		params.put("from", day);
		String url = "http://news.example/api/articles/history.php";
		client.post(url, params, this);
	}

	public void fetchByChannel(ArticleListCompleteBlock block, String channel,
			String from) {
		_block = block;
		AsyncHttpClient client = CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		// A null from leaves the parameter out entirely, so the request carries only version and
		// channel.
		if (from != null) {
			params.put("from", from);
		}
		params.put("channel", channel);
		String url = "http://news.example/api/articles/channel.php";
		client.post(url, params, this);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		try {
			String response = "";
			try {
				response = new String(binaryData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Map<String, Object> dic = JsonHelper.toMap(response);

			if (dic == null) {
				_block.OnFinished(this, null, ErrorCode.kOtherError);
				return;
			}
			// A missing succ throws when unboxed and is reported as kOtherError by the outer
			// catch.
			int succ = (Integer) dic.get("succ");
			dic = (Map<String, Object>) MapHelper.readMap(dic, "data");
			// Either a succ other than 1 or an absent data map ends with a null list and
			// kOtherError.
			if (succ != 1 || dic == null) {
				_block.OnFinished(this, null, ErrorCode.kOtherError);
				return;
			}
			DailyArticle daily = new DailyArticle(dic);
			_block.OnFinished(this, daily, ErrorCode.kNoError);
		} catch (Exception e) {
			_block.OnFinished(this, null, ErrorCode.kOtherError);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
			Throwable error) {
		error.printStackTrace();
		_block.OnFinished(this, null, ErrorCode.kNetworkError);
	}

}
