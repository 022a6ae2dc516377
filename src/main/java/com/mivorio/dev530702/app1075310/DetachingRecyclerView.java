/*
 * A RecyclerView that lets go of its adapter once it leaves its window; the constructors pass
 * their arguments straight to RecyclerView.
 */
package com.mivorio.dev530702.app1075310;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach; setting a null adapter with true also removes and
        // recycles the current child views.
        swapAdapter(null, true);
    }
}
