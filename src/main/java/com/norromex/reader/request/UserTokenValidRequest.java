/*
 * Asks the server whether the stored uid and token are still valid. onComplete receives true only
 * when succ is 1. A rejection is reported as kInvalidTokenError through onError rather than as
 * onComplete(false). Parse problems give kOtherError and transport failures give kNetworkError.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.reader.model.UserAccountManager;
import com.norromex.reader.util.JsonHelper;

import java.util.Map;

import org.apache.http.Header;

public class UserTokenValidRequest extends RequestBase {
	public interface UserTokenValidRequestCompleteBlock {
		void onComplete(boolean valid);

		void onError(ErrorCode error);
	}

	UserTokenValidRequestCompleteBlock _block;

	public void sendRequest(UserTokenValidRequestCompleteBlock block) {
		_block = block;
		// The client is built directly rather than through CreateAsyncHttpClient, so whatever that
		// method configures does not apply to this request.
		AsyncHttpClient client = new AsyncHttpClient();
		// The uid and token are read at send time from the shared account manager and posted as
		// form fields.
		String uid = UserAccountManager.sharedManager().getUid();
		String token = UserAccountManager.sharedManager().getToken();
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		params.put("token", token);
		params.put("version", "4");
		String url = "https://news.example/api/articles/check_user_token_valid.php";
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
				_block.onComplete(true);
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
