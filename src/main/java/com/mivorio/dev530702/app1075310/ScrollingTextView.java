/*
 * A TextView that always reports itself focused, so focus-dependent behaviour such as marquee
 * scrolling runs without the view being selected or touched.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * needed for scrolling
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * needed for scrolling
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gaining focus is forwarded, so losing view or window focus never tells the
        // superclass to stop.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * This won't require clicking on the view
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) super.onWindowFocusChanged(focused);
    }
}
