/*
 * Replaces the layout's single test of whether its content can still scroll up, so a pull can
 * begin over any one of several alternative children.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts a refresh only from the children named by
 * setSwipeableChildren: from one that is shown and already at its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks the ids up once, at call time, among this layout's descendants, so the children must
     * already be inflated; an id that is not found leaves a null slot, which is skipped later.
     */
    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren != null) {
            for (View view : swipeableChildren) {
                // canScrollVertically(-1) returning false means the view is already at its top,
                // and one shown child in that state is enough to let the pull start.
                if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                    return false;
                }
            }
        }
        // With no list set, or no child that qualifies, the content counts as scrollable and a
        // pull never starts a refresh.
        return true;
    }
}
