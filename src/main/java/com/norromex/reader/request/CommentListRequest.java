/*
 * Loads one page of comments for an article and tells the caller whether more pages exist. Each
 * map in the comments list becomes a Comment, and the hasmore field decides the boolean passed to
 * onComplete. A succ other than 1 goes to onError as kInvalidTokenError, a bad reply as
 * kOtherError and a transport failure as kNetworkError.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.reader.model.Comment;
import com.norromex.reader.util.EncodeHelper;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CommentListRequest extends RequestBase {
	public interface CommentListCompleteBlock {
		void onComplete(List<Comment> comments, boolean hasMore);

		void onError(ErrorCode error);
	}

	CommentListCompleteBlock _block;

	public void getLatestComment(String articleID, int page,
			CommentListCompleteBlock block) {
		_block = block;
		AsyncHttpClient client = CreateAsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("version", "4");
		params.put("page", page);
		params.put("articleID", articleID);
		String url = "http://news.example/api/articles/comment_get.php";
		client.post(url, params, this);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
		try {
			String response = new String(binaryData, "UTF-8");
			Map<String, ?> map = JsonHelper.toMap(response);
			if (map == null) {
				_block.onError(ErrorCode.kOtherError);
				return;
			}
			int succ = (Integer) map.get("succ");
			// 0 is the fallback handed to decodeInt. Only a value of 1 sets hasMore to true, so 0,
			// 2 or any other value gives false.
			int hasmore = EncodeHelper.decodeInt(map, "hasmore", 0);
			if (succ == 1) {
				List<?> commentsList = MapHelper.readList(map, "comments");
				List<Comment> comments = new ArrayList<Comment>();
				// When readList yields null, the caller still receives onComplete, with an empty
				// list.
				if (commentsList != null) {
					for (int i = 0; i < commentsList.size(); i++) {
						// Every element must be a map; any other element type throws
						// ClassCastException, and the whole page is then reported as kOtherError.
						Comment comment = new Comment((Map) commentsList.get(i));
						comments.add(comment);
					}
				}
				if (hasmore == 1) {
					_block.onComplete(comments, true);
				} else {
					_block.onComplete(comments, false);
				}
			} else {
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
