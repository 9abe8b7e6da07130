// Stand-in for the QQ SDK (not served by any registry here): why a login or share failed.
package com.tencent.tauth;

public class UiError {
	public final int errorCode;
	public final String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
