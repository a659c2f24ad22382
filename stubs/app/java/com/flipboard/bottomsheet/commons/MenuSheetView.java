package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the menu sheet view of Flipboard's bottomsheet-commons (not served), with the
 * members the feed list calls: shows a menu resource's visible items, less the hidden ids, as a
 * list of rows and tells the listener of the item tapped.
 */
public class MenuSheetView extends FrameLayout {
    /** How the items are laid out: in rows. */
    public enum MenuType { LIST }

    /** Told of the item tapped. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final boolean dark;
    private final LinearLayout list;

    /** The title is not shown (the list passes none). */
    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list);
    }

    /** Shows the items of the menu resource, less those whose ids are in hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        list.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible() || hiddenIds.contains(item.getItemId()))
                continue;
            // Each row shows only the item's title; the library's list rows also show the item's
            // icon.
            TextView row = row(item.getTitle());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            list.addView(row);
        }
    }

    private TextView row(CharSequence text) {
        TextView row = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(dark ? Color.WHITE : Color.BLACK);
        row.setText(text);
        return row;
    }
}
