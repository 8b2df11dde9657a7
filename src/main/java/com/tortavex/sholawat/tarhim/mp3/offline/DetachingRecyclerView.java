/*
 * A RecyclerView that empties itself when it leaves its window: the adapter is swapped for null,
 * so the adapter stops holding this view's item views after detachment, and reattaching shows
 * nothing until a new adapter is set.
 */
package com.tortavex.sholawat.tarhim.mp3.offline;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true); // detach and scrap attached views
    }
}
