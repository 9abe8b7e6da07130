/*
 * Draws a horizontal progress bar in three pieces along one centre line: the reached bar, the
 * percentage text and the unreached bar. Sizes and colours come from attributes, with defaults in
 * dp and sp, and the text colour defaults to the reached colour. onMeasure makes the view as tall
 * as the tallest of the text and the two bars, plus padding. onDraw places the pieces from left to
 * right and pulls the reached end back so the text always fits before the right padding.
 */
package com.norromex.reader.libview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norromex.reader.R;

/**
 * A thin horizontal bar with the percentage drawn where the reached part ends.
 */
public class NumberProgressBar extends View {
	/**
	 * Read from the max attribute, default 100; setProgress keeps mProgress within 0..mMax.
	 */
	private int mMax;
	private int mProgress;
	private int mReachedColor;
	private int mUnreachedColor;
	private float mReachedBarHeight;
	private float mUnreachedBarHeight;
	private float mTextOffset;
	private boolean mTextVisible;
	private Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberProgressBar);
		mMax = a.getInt(R.styleable.NumberProgressBar_max, 100);
		mProgress = a.getInt(R.styleable.NumberProgressBar_progress, 0);
		mReachedColor = a.getColor(R.styleable.NumberProgressBar_progress_reached_color, Color.rgb(66, 145, 241));
		mUnreachedColor = a.getColor(R.styleable.NumberProgressBar_progress_unreached_color, Color.rgb(204, 204, 204));
		mReachedBarHeight = a.getDimension(R.styleable.NumberProgressBar_progress_reached_bar_height, dp(1.5f));
		mUnreachedBarHeight = a.getDimension(R.styleable.NumberProgressBar_progress_unreached_bar_height, dp(1f));
		mTextPaint.setColor(a.getColor(R.styleable.NumberProgressBar_progress_text_color, mReachedColor));
		mTextPaint.setTextSize(a.getDimension(R.styleable.NumberProgressBar_progress_text_size,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics())));
		mTextOffset = a.getDimension(R.styleable.NumberProgressBar_progress_text_offset, dp(3f));
		// enum: 0 visible, 1 invisible
		mTextVisible = a.getInt(R.styleable.NumberProgressBar_progress_text_visibility, 0) == 0;
		a.recycle();
		mReachedPaint.setColor(mReachedColor);
		mUnreachedPaint.setColor(mUnreachedColor);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Values out of range are ignored rather than clamped, so the old progress stays on screen.
	 */
	public void setProgress(int progress) {
		if (progress >= 0 && progress <= mMax) {
			mProgress = progress;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// descent minus ascent is the font's full line height, since ascent is negative.
		float textHeight = mTextVisible ? mTextPaint.descent() - mTextPaint.ascent() : 0;
		int height = (int) Math.ceil(Math.max(textHeight, Math.max(mReachedBarHeight, mUnreachedBarHeight)))
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;
		// Example: with left 0, right 200 and progress 50 of 100, reachedEnd is 100.
		float reachedEnd = left + (right - left) * mProgress / mMax;

		String text = mProgress + "%";
		float textWidth = mTextVisible ? mTextPaint.measureText(text) : 0;
		float gap = mTextVisible ? mTextOffset : 0;
		// the text keeps its room at the right end
		if (reachedEnd + textWidth + gap > right) {
			reachedEnd = right - textWidth - gap;
		}

		if (mProgress > 0 && reachedEnd > left) {
			canvas.drawRect(left, centerY - mReachedBarHeight / 2, reachedEnd, centerY + mReachedBarHeight / 2, mReachedPaint);
		}
		// At 0% no reached bar is drawn and the text starts at the left edge without the gap.
		float textStart = reachedEnd + (mProgress > 0 ? gap : 0);
		if (mTextVisible) {
			// Subtracting half of descent plus ascent puts the middle of the text on centerY.
			canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
		}
		// When the text is hidden, textWidth and gap are 0, so the unreached bar begins right at
		// reachedEnd.
		float unreachedStart = textStart + textWidth + gap;
		if (unreachedStart < right) {
			canvas.drawRect(unreachedStart, centerY - mUnreachedBarHeight / 2, right, centerY + mUnreachedBarHeight / 2, mUnreachedPaint);
		}
	}
}
