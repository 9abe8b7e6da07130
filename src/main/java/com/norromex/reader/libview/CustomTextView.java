/*
 * Adds nothing to TextView; only the (Context, AttributeSet) constructor exists, which is the one
 * layout inflation calls.
 */
package com.norromex.reader.libview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title text of a top-article page, inflated from view_pager_item(_night).
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
