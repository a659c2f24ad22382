/*
 * A BottomSheetDialog with no behavior of its own; the constructor passes context and theme
 * straight to the superclass.
 */
package app.feed.view;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet that holds an item's menu, in the theme's bottom sheet style.
 */
public class MenuBottomSheetDialog extends BottomSheetDialog {
    public MenuBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
