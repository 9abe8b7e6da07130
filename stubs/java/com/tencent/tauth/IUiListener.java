// Stand-in for the QQ SDK (not served by any registry here): receiver of a login or share result.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
