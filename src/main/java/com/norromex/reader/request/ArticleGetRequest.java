/*
 * Fetches one article by ID with a POST and reports the result through the block passed to
 * fetchArticle. The instance is itself the response handler, so onSuccess and onFailure call back
 * into _block. A network failure gives kNetworkError. An undecodable reply, a succ other than 1 or
 * a missing data map gives kOtherError with a null article.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.reader.model.Article;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;

public class ArticleGetRequest extends RequestBase {
	public interface ArticleGetCompleteBlock {
		void OnFinished(ArticleGetRequest request, Article article,
				ErrorCode error);
	}

	/**
	 * Replaced by each fetchArticle call, so a reply to an earlier fetch on this instance goes to
	 * the newest block.
	 */
	ArticleGetCompleteBlock _block;

	public void fetchArticle(String articleID, ArticleGetCompleteBlock block) {
		_block = block;
		AsyncHttpClient client = CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		params.put("id", articleID);
		String url = "http://news.example/api/articles/single.php";
		client.post(url, params, this);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		try {
			String response = "";
			try {
				// If decoding fails, response stays empty and the JSON parse below decides the
				// outcome.
				response = new String(binaryData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Map<String, Object> dic = JsonHelper.toMap(response);
			if (dic == null) {
				_block.OnFinished(this, null, ErrorCode.kOtherError);
				return;
			}
			// A missing or non-integer succ throws when cast or unboxed, and the outer catch
			// reports it as kOtherError.
			int succ = (Integer) dic.get("succ");
			// From here on, dic is the nested data map that the Article is built from.
			dic = (Map<String, Object>) MapHelper.readMap(dic, "data");

			if (succ != 1 || dic == null) {
				_block.OnFinished(this, null, ErrorCode.kOtherError);
				return;
			}
			Article arti = new Article(dic);
			_block.OnFinished(this, arti, ErrorCode.kNoError);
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
