/*
 * Interpolates a view's layout-params height and top margin from initial to target values on each
 * animation frame, and requests a relayout only when a value actually changes. When a PullListView
 * is attached through setPullListView, each relayout also passes the new height to that list's
 * height listeners, so they see animated heights the same way as dragged ones. A value whose
 * initial and target are equal is never written.
 */
package com.markupartist.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class LayoutAnimation extends Animation {
    View view;
    PullListView _pullListView = null;

    /**
     * target height
     */
    int targetHeight = 0;

    /**
     * initial height
     */
    int initialHeight = 0;

    int targetTopMargin = 0;// 目标位置
    int initialTopMargin = 0;// 初始位置

    public LayoutAnimation(View view, int initialHeight, int targetHeight,
                           int initialTopMargin, int targetTopMargin) {
        this.view = view;
        this.initialHeight = initialHeight;
        this.targetHeight = targetHeight;
        this.initialTopMargin = initialTopMargin;
        this.targetTopMargin = targetTopMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime- 插值时间

        boolean shouldReLayout = false;
        // interpolatedTime already has the interpolator applied; for example, initial 100, target
        // 200 and time 0.25 give 125, with the cast truncating toward zero.
        int newHeight = (int) (initialHeight + (this.targetHeight - initialHeight)
                * interpolatedTime);

        int newTopMargin = (int) (initialTopMargin
                + (this.targetTopMargin - initialTopMargin) * interpolatedTime);

        // Writing only on change avoids a requestLayout on frames where the truncated height stays
        // the same.
        if (this.targetHeight != initialHeight
                && view.getLayoutParams().height != newHeight) {
            shouldReLayout = true;
            view.getLayoutParams().height = newHeight;
        }

        if (targetTopMargin != initialTopMargin) {

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Only RelativeLayout and FrameLayout params carry a top margin here; any other params
            // type leaves the margin untouched.
            if (params instanceof RelativeLayout.LayoutParams) {
                if (((RelativeLayout.LayoutParams) params).topMargin != newTopMargin) {
                    shouldReLayout = true;
                    ((RelativeLayout.LayoutParams) params).topMargin = newTopMargin;
                }
            } else if (params instanceof FrameLayout.LayoutParams) {
                if (((FrameLayout.LayoutParams) params).topMargin != newTopMargin) {
                    shouldReLayout = true;
                    ((FrameLayout.LayoutParams) params).topMargin = newTopMargin;
                }
            }
        }

        if (shouldReLayout) {
            view.requestLayout();
            // newHeight is reported even when only the margin moved.
            if (_pullListView != null)
                _pullListView.notifyOnPull(newHeight);
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework that this animation alters the view's bounds.
        return true;
    }

    public void setPullListView(PullListView pullListView) {
        this._pullListView = pullListView;
    }

}
