/*
 * A ListView that hands each touch event to a DragTracker before its own handling, so the
 * callbacks hear of drags whatever the list then does with them.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ObservableListView extends ListView {
    private final DragTracker dragTracker = new DragTracker(this);

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null stops all reports.
     */
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        dragTracker.setCallbacks(callbacks);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Fed in dispatchTouchEvent rather than onTouchEvent, so the tracker also sees events that
        // a child or interception would consume.
        dragTracker.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
