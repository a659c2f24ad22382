/*
 * Turns the raw touch events of one view into the three callbacks. A down records where the drag
 * starts, each move reports the distance from that start, and an up or cancel sorts the whole drag
 * by comparing it with the system touch slop. The owning view must pass every event to
 * onTouchEvent. Until callbacks are set, nothing is recorded, and that includes the start
 * position.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;

/**
 * Follows one drag on a list and tells the callbacks: the finger going up (content toward later
 * rows) ends as UP, going down as DOWN, a move under the touch slop as STOP.
 */
class DragTracker {
    private final int touchSlop;
    private ObservableScrollViewCallbacks callbacks;
    private float downY;
    private boolean firstScroll;

    DragTracker(View view) {
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    void setCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    void onTouchEvent(MotionEvent event) {
        if (callbacks == null)
            return;
        // Positive when the finger has moved up from where it went down: downY 300 and a current y
        // of 100 give 200. It is computed before the switch, so on ACTION_DOWN it uses the
        // previous drag's downY and is not used.
        int distance = Math.round(downY - event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                firstScroll = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                // scrollY here is the distance from the drag's start, not the view's scroll
                // offset, and firstScroll is true only on the first move after a down.
                callbacks.onScrollChanged(distance, firstScroll, true);
                firstScroll = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ScrollState state = ScrollState.STOP;
                // With a slop of 16, a distance of 200 gives UP, -200 gives DOWN and 5 gives STOP.
                if (distance > touchSlop)
                    state = ScrollState.UP;
                else if (distance < -touchSlop)
                    state = ScrollState.DOWN;
                callbacks.onUpOrCancelMotionEvent(state);
                break;
            default:
                break;
        }
    }
}
