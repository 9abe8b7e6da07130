/*
 * Fetches the number of comments on an article. When succ is 1, the integer commentcount field
 * goes to onComplete with kNoError. Every other case goes to onError with kOtherError, or with
 * kNetworkError when the request fails.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.reader.util.JsonHelper;

import java.util.Map;

import org.apache.http.Header;

public class CommentCountGet extends RequestBase {
	public interface CommentCountGetCompleteBlock {
		/**
		 * In this class the error argument is always kNoError; failures are reported through
		 * onError instead.
		 */
		void onComplete(int commentCount, ErrorCode error);

		void onError(ErrorCode error);
	}

	CommentCountGetCompleteBlock _block;

	public void sendRequest(String articleID, CommentCountGetCompleteBlock block) {
		this._block = block;
		AsyncHttpClient client = CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		params.put("articleID", articleID);
		String url = "http://news.example/api/articles/comment_count_get.php";
		client.post(url, params, this);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		try {
			String response;
			response = new String(binaryData, "UTF-8");
			Map<String, ?> map = JsonHelper.toMap(response);
			if (map == null) {
				_block.onError(ErrorCode.kOtherError);
				return;
			}
			int succ = (Integer) map.get("succ");
			if (succ == 1) {
				// commentcount must be a JSON integer: a missing value throws on unboxing, a
				// string throws on the cast, and both are reported as kOtherError.
				int commentCount = (Integer) map.get("commentcount");
				_block.onComplete(commentCount, ErrorCode.kNoError);
			} else {
				_block.onError(ErrorCode.kOtherError);
			}
		} catch (Exception e) {
			_block.onError(ErrorCode.kOtherError);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
			Throwable error) {
		_block.onError(ErrorCode.kNetworkError);
	}
}
