/*
 * Holds a static helper that scales bitmaps down.
 */
package com.norromex.reader.util;

import android.graphics.Bitmap;

public class BitmapUtil {

	/**
	 * Scales the bitmap down, keeping its aspect ratio, so that its longer side is at most
	 * maxSize pixels. A bitmap that already fits is returned as it is.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int maxSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longer = Math.max(width, height);
		if (longer <= maxSize) {
			return bitmap;
		}
		// Example: 4000x3000 with maxSize 1000 gives 1000x750; the floor of 1 keeps a very thin
		// side, as in 3000x1, from becoming 0.
		int newWidth = Math.max(1, width * maxSize / longer);
		int newHeight = Math.max(1, height * maxSize / longer);
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
}
