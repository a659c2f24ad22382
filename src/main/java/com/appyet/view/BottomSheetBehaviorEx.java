/*
 * Adds only the constructor that takes a context and XML attributes, which a CoordinatorLayout
 * uses to create a behaviour named in a layout.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of MainActivity's bottom sheet frame (the panel), declared in its layout.
 */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
