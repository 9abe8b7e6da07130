// Stand-in for the WeChat SDK (not served by any registry here): an answer from WeChat with its error code.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		/**
		 * In the WeChat SDK ERR_USER_CANCEL is -2 and ERR_AUTH_DENIED is -4, and -1 there is
		 * ERR_COMM.
		 */
		int ERR_USER_CANCEL = -1;
		int ERR_AUTH_DENIED = -2;
	}

	public int errCode;
}
