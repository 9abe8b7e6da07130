// Stand-in for the Umeng feedback SDK (not served by any registry here): notes each time the feedback screen is opened.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	/** How many times feedback was opened. */
	public static int openCount;

	public FeedbackAgent(Context context) {
	}

	/**
	 * Only counts; no screen opens, while the library starts its feedback activity.
	 */
	public void startFeedbackActivity() {
		openCount++;
	}
}
