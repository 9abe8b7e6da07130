/*
 * Reads the current like count of an article without changing it, using the same POST and reply
 * handling as the like-adding request. Success needs a succ of 1 and a like field that parses as
 * an integer. Otherwise the block gets 0 with kOtherError, or 0 with kNetworkError when the
 * transport fails.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.Header;

public class ArticleLikeGet extends RequestBase {
	public interface ArticleLikeGetCompleteBlock {
		void OnFinished(ArticleLikeGet request, int likeCount, ErrorCode error);
	}

	/**
	 * Overwritten by each getLike call, so overlapping calls on one instance report to the latest
	 * block.
	 */
	ArticleLikeGetCompleteBlock _block;

	public void getLike(String articleID, ArticleLikeGetCompleteBlock block) {
		_block = block;
		AsyncHttpClient client = CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		params.put("id", articleID);
		String url = "http://news.example/api/articles/like_get.php";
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
				_block.OnFinished(this, 0, ErrorCode.kOtherError);
				return;
			}
			int succ = (Integer) dic.get("succ");

			if (succ != 1 || dic == null) {
				_block.OnFinished(this, 0, ErrorCode.kOtherError);
				return;
			}
			// Parsing "7" gives 7; text that is not a number throws and ends in the catch below as
			// 0 with kOtherError.
			int like = Integer.parseInt(MapHelper.readString(dic, "like"));
			_block.OnFinished(this, like, ErrorCode.kNoError);
		} catch (Exception e) {
			_block.OnFinished(this, 0, ErrorCode.kOtherError);
		}

	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] binaryData,
			Throwable error) {
		error.printStackTrace();
		// Callers must check the error code, because 0 is also a valid like count.
		_block.OnFinished(this, 0, ErrorCode.kNetworkError);
	}
}
