package com.syvilio.zeroone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Extend RecyclerView to automatically drop the view holder references, using RecyclerView.swapAdapter(_, true)
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // detach the view holders when detached from the window...
    @Override
    public void onDetachedFromWindow() {
        // The super call runs first so RecyclerView finishes its own detach before the adapter is
        // cleared; passing true also removes and recycles the views it held, so they are not kept
        // past detach.
        super.onDetachedFromWindow();
        // This should remove all view holders...
        swapAdapter(null, true);
    }
}
