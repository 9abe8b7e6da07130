/*
 * Posts a Weixin openid and access token to the reader server and reports the outcome through a
 * UserAuthCompleteBlock. sendUserAuthRequest stores the block and sends the request with this
 * object as the response handler, so the HTTP library later calls onSuccess or onFailure, and both
 * of them use the stored block. A reply whose "succ" is 1 yields a map holding only "uid" and
 * "token". Any other reply, a parse failure or a network failure each maps to one ErrorCode.
 */
package com.norromex.reader.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.norromex.reader.util.JsonHelper;
import com.norromex.reader.util.MapHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class WeixinAuthRequest extends RequestBase {
    
    public interface UserAuthCompleteBlock {
        void onComplete(Map<String, ?> userInfo);
        void onError(ErrorCode errorCode);
    };
    
    /**
     * Both response callbacks use this field, and each send replaces it, so a reply always goes to
     * the block from the most recent call.
     */
    UserAuthCompleteBlock _block;
    
    public void sendUserAuthRequest(String openid, String token, String from, UserAuthCompleteBlock block) {
        
        _block = block;
        
        AsyncHttpClient client = this.CreateAsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("version", "4");
        params.add("openid", openid);
        params.add("access_token", token);
        params.add("from", from);
        client.post("https://reader.example/api/articles/weixin.php", params, this);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        try {
            String response = new String(binaryData, "UTF-8");
            Map<String, Object> map = JsonHelper.toMap(response);
            if (map == null) {
                _block.onError(ErrorCode.kOtherError);
                return;
            }
            // A missing "succ" fails the unboxing and a non-Integer value fails the cast; both
            // reach the catch below and are reported as kOtherError.
            int succ = (Integer)map.get("succ");
            if (succ == 1) {
                String uid = MapHelper.readString(map, "uid");
                String token = MapHelper.readString(map, "token");
                
                Map<String, Object> user_info = new HashMap<String, Object>();
                user_info.put("uid", uid);
                user_info.put("token", token);
                _block.onComplete(user_info);
            }
            else {
                // username or password wrong
                _block.onError(ErrorCode.kLoginWrongPassError);
            }
        }
        catch (Exception exp) {
            _block.onError(ErrorCode.kOtherError);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        _block.onError(ErrorCode.kNetworkError);
    }
}
