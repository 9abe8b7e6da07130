// Stand-in for the SlidingMenu UI library (not served by any registry here): a menu layout behind the activity's content, shown by sliding the content aside.
package com.jeremyfeinstein.slidingmenu.lib;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** A horizontal drag anywhere on the content opens or closes the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The activity's content slides; the menu stays behind it. */
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final List<View> mIgnoredViews = new ArrayList<View>();
	private final int mTouchSlop;
	private int mTouchMode;
	private int mBehindOffset;
	private boolean mMenuShowing;
	private float mDownX;
	private float mDownY;
	private boolean mIgnoring;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(INVISIBLE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	/** Width of content left visible while the menu shows; the menu takes the rest. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		mBehind.setPadding(0, 0, offset, 0);
		slide();
	}

	/** Moves the activity's content view into this layout and puts this in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is never read, so only the content view moves; the library with
		// SLIDING_WINDOW moves the whole window decor instead.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			mAbove.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		LayoutInflater.from(getContext()).inflate(layoutRes, mBehind, true);
	}

	/** A drag that starts on this view is left to it. */
	public void addIgnoredView(View view) {
		mIgnoredViews.add(view);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * The animate flag is ignored and the content jumps at once; the library slides it over time
	 * when animate is true.
	 */
	public void toggle(boolean animate) {
		mMenuShowing = !mMenuShowing;
		slide();
	}

	private void slide() {
		mBehind.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		mAbove.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		slide();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return !mIgnoring;
	}

	/** Follows a gesture; true once it is a horizontal drag, which opens (right) or closes (left) the menu on release. */
	private boolean track(MotionEvent ev) {
		// The content never follows the finger here, and the menu only flips on release, whereas
		// the library drags the content along with the gesture.
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			mIgnoring = mTouchMode != TOUCHMODE_FULLSCREEN || onIgnoredView(ev);
			return false;
		}
		if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		if (!mIgnoring && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
		}
		if (action == MotionEvent.ACTION_UP && mDragging) {
			mDragging = false;
			if ((dx > 0) != mMenuShowing) {
				toggle(true);
			}
			return true;
		}
		return mDragging;
	}

	private boolean onIgnoredView(MotionEvent ev) {
		int[] origin = new int[2];
		getLocationInWindow(origin);
		float x = origin[0] + ev.getX();
		float y = origin[1] + ev.getY();
		int[] at = new int[2];
		for (View view : mIgnoredViews) {
			if (!view.isShown()) {
				continue;
			}
			view.getLocationInWindow(at);
			if (x >= at[0] && x < at[0] + view.getWidth() && y >= at[1] && y < at[1] + view.getHeight()) {
				return true;
			}
		}
		return false;
	}
}
