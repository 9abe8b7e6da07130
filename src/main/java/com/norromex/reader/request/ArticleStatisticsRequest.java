/*
 * Reports that an article was read by posting its ID with the event "read". The request is
 * fire-and-forget: both callbacks ignore the reply and no block is taken, so callers get no
 * result. A failed send is neither retried nor reported.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ArticleStatisticsRequest extends RequestBase {
	public void addReadedEvent(String articleId) {
		AsyncHttpClient client = CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		params.put("id", articleId);
		params.put("event", "read");
		String url = "http://news.example/api/articles/event.php";
		client.post(url, params, this);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		// do nothing
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
			Throwable error) {
		// do nothing
	}
}
