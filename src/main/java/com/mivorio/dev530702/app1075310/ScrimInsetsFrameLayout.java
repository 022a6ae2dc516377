/*
 * A FrameLayout that paints a scrim drawable over the four system-window inset bands, on top of
 * its children. fitSystemWindows stores the insets and turns drawing on when a drawable exists;
 * draw then lays the drawable over the top, bottom, left and right bands each frame.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Custom FrameLayout that draws an overlay in the insets areas.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	
	public interface OnInsetsCallback {
	}
	
	private Drawable scrimDrawable;
	private Rect insetsRect;
	private Rect tempRect = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Index 0 of the styleable is the scrim drawable; the TypedArray is recycled right after
		// it is read.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (typedArray == null) return;
		
		scrimDrawable = typedArray.getDrawable(0);
		
		typedArray.recycle();		
		setWillNotDraw(true);
    }

	@Override
	public void draw(Canvas canvas) {
		// The children draw first, so the scrim lands over them.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		// For a 1080x1920 view with insets top 72 and bottom 144, the bands are (0,0,1080,72) and
		// (0,1776,1080,1920), and side bands span only 72 to 1776 so corners are not painted
		// twice.
		if (insetsRect != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Offsetting by the scroll position keeps the bands fixed on screen while the content
			// scrolls.
			canvas.translate(getScrollX(), getScrollY());
			// Retrieve the top and draw it there.
			tempRect.set(0, 0, width, insetsRect.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Retrieve the bottom and draw it there.
			tempRect.set(0, height - insetsRect.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Retrieve the left and draw it there.
			tempRect.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Retrieve the right and draw it there.
			tempRect.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy, so later changes to the passed Rect don't move the bands.
		insetsRect = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so children don't apply them as padding.
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering as callback lets the drawable's invalidations redraw this view; it is
		// cleared on detach.
		if (scrimDrawable != null) scrimDrawable.setCallback(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) scrimDrawable.setCallback(null);
	}
	
	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

}
