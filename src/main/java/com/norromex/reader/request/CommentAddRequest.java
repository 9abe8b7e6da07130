/*
 * Posts a new comment on an article, signed with the uid and token taken from the shared user
 * account manager, and reports the outcome through a two-method block. Success calls
 * onComplete(true). A succ other than 1 becomes kInvalidTokenError, an unparseable reply
 * kOtherError, and a transport failure kNetworkError.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.reader.model.UserAccountManager;
import com.norromex.reader.util.JsonHelper;

import java.util.Map;

import org.apache.http.Header;

public class CommentAddRequest extends RequestBase {
	public interface CommentAddCompleteBlock {
		void onComplete(boolean success);

		void onError(ErrorCode error);
	}

	CommentAddCompleteBlock _block;

	public void addComment(String content, String articleID,
			CommentAddCompleteBlock block) {
		_block = block;
		AsyncHttpClient client = CreateAsyncHttpClient();
		// The uid and token are read when the request is built, so a later login does not change a
		// request that has already been sent.
		String uid = UserAccountManager.sharedManager().getUid();
		String token = UserAccountManager.sharedManager().getToken();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		params.add("uid", uid);
		params.add("token", token);
		params.add("content", content);
		params.add("articleID", articleID);
		String url = "https://news.example/api/articles/comment_add.php";
		client.post(url, params, this);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		try {
			String response;
			// Both decoding and JSON errors fall into the outer catch and are reported as
			// kOtherError.
			response = new String(binaryData, "UTF-8");
			Map<String, ?> map = JsonHelper.toMap(response);
			if (map == null) {
				_block.onError(ErrorCode.kOtherError);
				return;
			}
			int succ = (Integer) map.get("succ");
			if (succ == 1) {
				_block.onComplete(true);
			} else {
				// Any rejection by the server, whatever its cause, is reported as
				// kInvalidTokenError.
				_block.onError(ErrorCode.kInvalidTokenError);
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
