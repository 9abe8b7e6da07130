/*
 * Adds a refresh header to a PullListView's stretching header and drives it from the list's pull
 * callbacks. attach() inflates and measures the header, parks it just above the top edge of the
 * list's header view with a negative top margin, and registers itself as a pull listener.
 * startPull records the resting header height. onHeaderHeightChanged slides the refresh header
 * down by the pulled distance and switches between the pull and release labels. stopPull either
 * snaps the header back, or holds it open at rest plus refresh height and calls onRefresh.
 * mRestHeight stays -1 until the first pull, and only onRefreshComplete ends the refreshing state.
 */
package com.markupartist.android.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.pulltorefresh.R;

/**
 * Pull to refresh over a PullListView. The refresh header sits in the top of the list's
 * stretching header and slides in with the pull. Released once it is fully shown, it stays
 * in view while refreshing and onRefresh is called; onRefreshComplete retracts it.
 */
public class PullToRefreshView implements PullListView.OnPullListener {

	/**
	 * Called once per refresh, from stopPull, when a pull is released past the refresh height; the
	 * refresh lasts until onRefreshComplete is called.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	private PullListView mListView;
	private View mRefreshHeader;
	private TextView mRefreshText;
	private ImageView mRefreshImage;
	private ProgressBar mRefreshProgress;
	private OnRefreshListener mOnRefreshListener;
	private String mPullLabel;
	private String mReleaseLabel;
	private String mRefreshingLabel;
	/** Height of the refresh header: the pull needed to refresh. */
	private int mRefreshHeight;
	/** Resting height of the list header when not refreshing. */
	private int mRestHeight = -1;
	/**
	 * True while the pull has reached mRefreshHeight, so that letting go would start a refresh.
	 */
	private boolean mReleaseToRefresh = false;
	/**
	 * True from the release that starts a refresh until onRefreshComplete; while it is set the
	 * labels stay on the refreshing text and a new pull keeps the old rest height.
	 */
	private boolean mRefreshing = false;

	/**
	 * Must run before the list reports any pull, since every callback below uses the views and
	 * heights set here.
	 */
	public void attach(Activity activity, PullListView listView) {
		mListView = listView;
		mPullLabel = activity.getString(R.string.pull_to_refresh_pull_label);
		mReleaseLabel = activity.getString(R.string.pull_to_refresh_release_label);
		mRefreshingLabel = activity.getString(R.string.pull_to_refresh_refreshing_label);

		mRefreshHeader = activity.getLayoutInflater().inflate(R.layout.pull_to_refresh_header, listView.mHeaderView, false);
		mRefreshText = (TextView) mRefreshHeader.findViewById(R.id.pull_to_refresh_text);
		mRefreshImage = (ImageView) mRefreshHeader.findViewById(R.id.pull_to_refresh_image);
		mRefreshProgress = (ProgressBar) mRefreshHeader.findViewById(R.id.pull_to_refresh_progress);
		showPullState();

		// A fixed layout_height in the layout is taken as it is, else the content's height.
		mRefreshHeight = mRefreshHeader.getLayoutParams().height;
		// A height of 0 or less is zero, wrap_content or match_parent (both negative constants),
		// so the header is measured without limits instead.
		if (mRefreshHeight <= 0) {
			mRefreshHeader.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			mRefreshHeight = mRefreshHeader.getMeasuredHeight();
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mRefreshHeight);
		// Hidden above the top edge until the header stretches.
		params.topMargin = -mRefreshHeight;
		listView.mHeaderView.addView(mRefreshHeader, params);

		listView.addPullListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Resets both flags and the views, then shrinks the list header back to its rest height;
	 * before the first pull mRestHeight is -1 and the height is left alone.
	 */
	public void onRefreshComplete() {
		mRefreshing = false;
		mReleaseToRefresh = false;
		showPullState();
		if (mRestHeight >= 0) {
			mListView.setHeaderHeight(mRestHeight);
		}
	}

	@Override
	public void startPull(PullListView view) {
		// During a refresh the stored rest height is kept, so both this pull's release and
		// onRefreshComplete go back to the height from before the refresh.
		if (!mRefreshing) {
			mRestHeight = view.mInitHeaderHeight;
		}
	}

	@Override
	public void stopPull(PullListView view) {
		// No pull has been recorded yet, so there is no rest height to go back to.
		if (mRestHeight < 0) {
			return;
		}
		// A pull during a refresh only snaps back to the open refresh position; onRefresh is not
		// called again.
		if (mRefreshing) {
			view.setHeaderHeight(mRestHeight + mRefreshHeight);
		} else if (mReleaseToRefresh) {
			// Example with mRestHeight 200 and mRefreshHeight 60: the header is held at 260, the
			// height at which onHeaderHeightChanged puts the refresh header's top margin at 0.
			mRefreshing = true;
			mReleaseToRefresh = false;
			mRefreshImage.setVisibility(View.GONE);
			mRefreshProgress.setVisibility(View.VISIBLE);
			mRefreshText.setText(mRefreshingLabel);
			view.setHeaderHeight(mRestHeight + mRefreshHeight);
			// The listener is optional; without one the header stays in the refreshing state until
			// onRefreshComplete.
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh();
			}
		} else {
			view.setHeaderHeight(mRestHeight);
		}
	}

	@Override
	public void onHeaderHeightChanged(PullListView view, int newHeaderHeight) {
		// Nothing here sets mRestHeight back to -1, so this only catches a pull that comes before
		// any startPull.
		if (mRestHeight < 0) {
			// A row or the pager took the touch-down, so no startPull came: the pull starts here.
			startPull(view);
		}
		// Example with mRestHeight 200 and mRefreshHeight 60: a header of 230 gives pulled 30 and
		// a top margin of -30, so the lower half shows; at 260 or more the margin reaches 0 and
		// the state turns to release.
		int pulled = newHeaderHeight - mRestHeight;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRefreshHeader.getLayoutParams();
		// It rides on the lower edge of the pulled space.
		params.topMargin = pulled - mRefreshHeight;
		mRefreshHeader.setLayoutParams(params);

		// Labels are set only when pulled crosses mRefreshHeight, not on every move, and never
		// during a refresh.
		if (!mRefreshing) {
			boolean release = pulled >= mRefreshHeight;
			if (release != mReleaseToRefresh) {
				mReleaseToRefresh = release;
				mRefreshText.setText(release ? mReleaseLabel : mPullLabel);
				mRefreshImage.setRotation(release ? 180 : 0);
			}
		}
	}

	/**
	 * The idle look: pull label, unturned arrow and hidden spinner. It is used at attach and when
	 * a refresh completes.
	 */
	private void showPullState() {
		mRefreshText.setText(mPullLabel);
		mRefreshImage.setRotation(0);
		mRefreshImage.setVisibility(View.VISIBLE);
		mRefreshProgress.setVisibility(View.GONE);
	}
}
