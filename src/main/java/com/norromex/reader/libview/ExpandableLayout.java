/*
 * Builds a vertical layout from view_expandable and fills its header and content containers with
 * the layouts named by attributes. show() and hide() set mOpened at once and run an animation
 * whose duration is forced to mDuration. hide() also posts a task that makes the content GONE
 * after the same delay, so the content leaves the layout only once the hide animation has run.
 */
package com.norromex.reader.libview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norromex.reader.R;

/**
 * A header with a content part below it. The layouts of both come from the headerLayout and
 * contentLayout attributes; the content starts opened and show()/hide() animate it in and out.
 */
public class ExpandableLayout extends LinearLayout {
	private RelativeLayout mHeaderLayout;
	private ViewGroup mContentLayout;
	/**
	 * Starts true because the content is inflated visible; only show() and hide() change it.
	 */
	private boolean mOpened = true;
	private int mDuration;

	public ExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		// getResourceId returns 0 when an attribute is unset, and the matching container then
		// stays empty; the duration defaults to 200 ms.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
		int headerId = a.getResourceId(R.styleable.ExpandableLayout_headerLayout, 0);
		int contentId = a.getResourceId(R.styleable.ExpandableLayout_contentLayout, 0);
		mDuration = a.getInt(R.styleable.ExpandableLayout_duration, 200);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_expandable, this, true);
		mHeaderLayout = (RelativeLayout) findViewById(R.id.view_expandable_headerlayout);
		mContentLayout = (ViewGroup) findViewById(R.id.view_expandable_contentLayout);
		if (headerId != 0) {
			inflater.inflate(headerId, mHeaderLayout, true);
		}
		if (contentId != 0) {
			inflater.inflate(contentId, mContentLayout, true);
		}
	}

	public RelativeLayout getHeaderRelativeLayout() {
		return mHeaderLayout;
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void show() {
		mOpened = true;
		// Cancels a running hide animation; the hide task posted earlier then finds mOpened true
		// and leaves the content visible.
		mContentLayout.clearAnimation();
		mContentLayout.setVisibility(View.VISIBLE);
		mContentLayout.startAnimation(loadAnimation(R.anim.expandable_show));
	}

	public void hide() {
		mOpened = false;
		mContentLayout.clearAnimation();
		mContentLayout.startAnimation(loadAnimation(R.anim.expandable_hide));
		// Gone once the animation has had its time, unless shown again meanwhile.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!mOpened) {
					mContentLayout.clearAnimation();
					mContentLayout.setVisibility(View.GONE);
				}
			}
		}, mDuration);
	}

	private Animation loadAnimation(int id) {
		Animation anim = AnimationUtils.loadAnimation(getContext(), id);
		// Replaces the duration set in the XML, so the animation ends when hide()'s delayed task
		// runs.
		anim.setDuration(mDuration);
		return anim;
	}
}
