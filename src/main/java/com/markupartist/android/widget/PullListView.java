/*
 * A ListView whose inflated RelativeLayout header grows as the user drags down while the list sits
 * at its top. The first onLayout records the header's measured height as the resting height.
 * onTouchEvent sets a Y baseline on down, resizes the header on each move through
 * applyHeaderPadding, and clears the baseline on up or cancel, telling OnPullListeners about
 * start, height and stop. setHeaderHeight sets a new resting height and animates to it with a
 * LayoutAnimation; a drag during that animation cancels it and rebuilds the baseline so the header
 * does not jump. Mostly horizontal gestures are left to the children.
 */
package com.markupartist.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.markupartist.android.widget.pulltorefresh.R;

import java.util.ArrayList;

/**
 * A list view with a header that stretches when the list is pulled down at
 * its top.
 * 
 * Listeners registered via {@link OnPullListener} are notified when a touch
 * starts and ends and whenever the header height changes.
 * 
 */
public class PullListView extends ListView {
	public interface OnLayoutListener {
		public void OnLayout();
	}

	/**
	 * Called once, posted after the first layout has fixed mInitHeaderHeight.
	 */
	private OnLayoutListener delegate = null;

	private Context _context;
	public RelativeLayout mHeaderView;
	private LayoutInflater mInflater;
	private float lastX;
	private float lastY;
	private float xDistance;
	private float yDistance;
	private ArrayList<OnPullListener> mPullListeners = new ArrayList<PullListView.OnPullListener>();
	/**
	 * -1 means not yet measured; afterwards this is the resting height that drags stretch from,
	 * replaced by setHeaderHeight.
	 */
	public int mInitHeaderHeight = -1;
	private int mLastMotionY = LASTMOTION_NOTSET;
	/**
	 * Sentinel meaning no touch baseline yet; reset on ACTION_UP and ACTION_CANCEL.
	 */
	private static final int LASTMOTION_NOTSET = -10000;
	/**
	 * Non-null only while a setHeaderHeight animation is running; onAnimationEnd clears it.
	 */
	private LayoutAnimation mAnim = null;
	static final float DRAG_PARAM = 0.5f;
	/**
	 * Drag height follows init + (log10(d/H + 0.5) - log10 0.5) * H for drag distance d and list
	 * height H, so growth slows the further you pull.
	 */
	static final float DRAG_LOG_PARAM = (float) Math.log10(DRAG_PARAM);

	public PullListView(Context context) {
		super(context);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		final float curX;
		final float curY;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			yDistance = xDistance = 0f;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			curX = ev.getX();
			curY = ev.getY();

			// Sums of absolute steps, not net displacement, so back-and-forth motion counts toward
			// each axis.
			xDistance += Math.abs(curX - lastX);
			yDistance += Math.abs(curY - lastY);
			lastX = curX;
			lastY = curY;

			// mostly horizontal movement: leave it to the children
			if (xDistance > yDistance)
			{
				// Not intercepting lets the children keep the horizontal gesture.
				return false;
			}
		}

		return super.onInterceptTouchEvent(ev);

	}

	private void init(Context context) {
		_context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching so the list can add it as a header with its own params.
		mHeaderView = (RelativeLayout) mInflater.inflate(
				R.layout.pull_header, this, false);
		this.addHeaderView(mHeaderView);
	}

	public void addCustomHeader(View v) {
		if (v != null)
			this.mHeaderView.addView(v);
		else {
			// With no custom view, a zero-height full-width placeholder is added and resized on
			// every height notification, so it fills the stretching header.
			final View dummyHeaderView = new View(this._context);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 0);
			this.mHeaderView.addView(dummyHeaderView, params1);
			this.addPullListener(new OnPullListener() {

				public void onHeaderHeightChanged(PullListView view,
						int newHeaderHeight) {
					dummyHeaderView
							.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									newHeaderHeight));
				}

				public void stopPull(PullListView view) {
				}

				public void startPull(PullListView view) {
				}
			});
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	};

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mInitHeaderHeight < 0) {
			mInitHeaderHeight = mHeaderView.getMeasuredHeight();
			Log.d("pulllistview", "onLayout set mInitHeaderHeight to "
					+ mInitHeaderHeight);
			if (delegate != null) {
				// Posting runs the callback after the current layout pass rather than inside it.
				post(new Runnable() {

					@Override
					public void run() {
						delegate.OnLayout();
					}
				});
			}
		}
	}

	public void setOnLayoutListener(OnLayoutListener listener) {
		this.delegate = listener;
	}

	/**
	 * Callback for pulling the list header.
	 */
	public static interface OnPullListener {

		/**
		 * Called when the user touches down on the ListView.
		 * 
		 * @param view
		 *            the ListView
		 */
		void startPull(PullListView view);

		/**
		 * Called when the user release the pulllist
		 * 
		 * @param view
		 *            the ListView
		 */
		void stopPull(PullListView view);

		void onHeaderHeightChanged(PullListView view, int newHeaderHeight);
	}

	public void addPullListener(OnPullListener l) {
		// Duplicates, by equals, are ignored, so a listener is never called twice per event.
		if (mPullListeners.indexOf(l) == -1)
			mPullListeners.add(l);
	}

	private void notifyStartPull() {
		for (int i = 0; i < mPullListeners.size(); i++) {
			OnPullListener l = mPullListeners.get(i);
			l.startPull(this);
		}
	}

	void notifyOnPull(int newHeaderHeight) {
		for (int i = 0; i < mPullListeners.size(); i++) {
			OnPullListener l = mPullListeners.get(i);
			l.onHeaderHeightChanged(this, newHeaderHeight);
		}
	}

	private void notifyStopPull() {
		// Stop callbacks run in reverse registration order; start and height callbacks run
		// forward.
		for (int i = mPullListeners.size() - 1; i >= 0; i--) {
			OnPullListener l = mPullListeners.get(i);
			l.stopPull(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		final int y = (int) event.getY();

		boolean dealed = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			notifyStartPull();
			break;
		case MotionEvent.ACTION_UP:
		// A parent that takes the gesture over sends a cancel instead: the pull ends the same way.
		case MotionEvent.ACTION_CANCEL:
			mLastMotionY = LASTMOTION_NOTSET;
			notifyStopPull();
			break;
		case MotionEvent.ACTION_MOVE:
			// 正在被控制，一般为滚动
			dealed = applyHeaderPadding(event);
			break;

		}

		// A move that stretched the header is consumed; anything else goes to normal list
		// scrolling.
		return dealed ? true : super.onTouchEvent(event);
	}

	public void scrollToHeaderY(int y) {
		// A negative offset places the first item y pixels above the top.
		this.setSelectionFromTop(0, -y);

	}

	@SuppressLint("NewApi")
	public void smoothScrollToTop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			this.smoothScrollToPosition(0);
		} else {
			scrollToHeaderY(0);
		}
	}

	private boolean applyHeaderPadding(MotionEvent ev) {
		boolean dealed = false;
		// Stretch only when item 0 is shown and the header has not scrolled above the top.
		if (this.getFirstVisiblePosition() == 0 && mHeaderView.getTop() >= 0) {
			// With no baseline, the current point becomes it, so this move adds zero padding.
			if (LASTMOTION_NOTSET == mLastMotionY) {
				mLastMotionY = (int) ev.getY();
			}
			int currentY = (int) ev.getY();
			// Inverting the drag curve from the height the animation reached gives d = (10^((h -
			// init)/H + log10 0.5) - 0.5) * H, and the baseline becomes currentY - d; at h = init,
			// d is 0.
			if (mAnim != null) {
				mHeaderView.clearAnimation();
				// continue the drag from the header height the animation
				// had reached
				mLastMotionY = (int) (currentY
						- (Math.pow(
								10,
								(mHeaderView.getLayoutParams().height - mInitHeaderHeight)
										/ (float) this.getHeight()
										+ DRAG_LOG_PARAM) - DRAG_PARAM) * this
						.getHeight());
			}

			int topPadding = currentY - mLastMotionY;

			ViewGroup.LayoutParams layout = mHeaderView.getLayoutParams();
			// Example: H = 1000 and a 500 px drag give (log10 1.0 - log10 0.5) * 1000, about 301
			// px above the resting height.
			layout.height = (int) (mInitHeaderHeight + (Math.log10(topPadding
					* 1.0f / this.getHeight() + DRAG_PARAM) - DRAG_LOG_PARAM)
					* this.getHeight());

			// An upward drag pins the header at its resting height and returns false so the list
			// scrolls.
			if (layout.height < mInitHeaderHeight) {
				layout.height = mInitHeaderHeight;
				dealed = false;
			} else {
				dealed = true;
			}

			mHeaderView.setLayoutParams(layout);

			notifyOnPull(layout.height);
		} else {
			// While the list is away from its top, the baseline follows this move's first
			// historical point, so a pull starting once the top is reached begins near zero.
			if (ev.getHistorySize() > 0) {
				mLastMotionY = (int) ev.getHistoricalY(0);
			}
		}

		return dealed;
	}

	public void setHeaderHeight(final int height) {
		int origHeight = mHeaderView.getLayoutParams().height;
		// Negative sizes such as MATCH_PARENT or WRAP_CONTENT fall back to the resting height.
		if (origHeight < 0)
			origHeight = mInitHeaderHeight;
		// Set before the animation finishes, so drags already measure from the new resting height.
		mInitHeaderHeight = height;
		if (origHeight != height) {
			// Both margins are 0, so only the height animates.
			mAnim = new LayoutAnimation(mHeaderView, origHeight, height, 0, 0);
			// Each animated frame is reported to the pull listeners through notifyOnPull.
			mAnim.setPullListView(this);
			mAnim.setInterpolator(new DecelerateInterpolator());
			mAnim.setDuration(200);
			mAnim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					mAnim = null;
				}
			});
			mHeaderView.startAnimation(mAnim);

			Log.i("pulllistview", "startAnimation(" + origHeight + "," + height
					+ ")");
		}
	}
}
