/*
 * Receives a DragTracker's reports: the drag's start, each move's distance, and how the drag
 * ended.
 */
package com.appyet.view.observablescrollview;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
