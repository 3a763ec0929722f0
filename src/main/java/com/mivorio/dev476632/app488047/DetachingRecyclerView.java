/*
 * A RecyclerView that, each time it leaves the window, swaps its adapter for null and removes and
 * recycles the views it holds, releasing the adapter on every detach.
 */
package com.mivorio.dev476632.app488047;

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

        swapAdapter(null, true);
    }
}
