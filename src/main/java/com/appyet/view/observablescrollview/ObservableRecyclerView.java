/*
 * Gives RecyclerView the same drag reporting as ObservableListView: every touch event that reaches
 * this view goes first to its DragTracker and then to the normal dispatch, whose result is
 * returned unchanged.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {
    /**
     * The field initializer runs after the RecyclerView constructor, so the tracker can read the
     * touch slop through this view's context.
     */
    private final DragTracker dragTracker = new DragTracker(this);

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        dragTracker.setCallbacks(callbacks);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        dragTracker.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
