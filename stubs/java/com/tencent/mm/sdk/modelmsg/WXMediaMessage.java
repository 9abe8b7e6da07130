// Stand-in for the WeChat SDK (not served by any registry here): the shared message with its thumbnail.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public Bitmap thumbImage;

	public WXMediaMessage(WXWebpageObject object) {
		mediaObject = object;
	}

	/**
	 * Keeps the Bitmap itself, while the library's setThumbImage compresses it into the thumbData
	 * bytes.
	 */
	public void setThumbImage(Bitmap bitmap) {
		thumbImage = bitmap;
	}
}
