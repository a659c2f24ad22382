/*
 * Gives a RecyclerView's rows click and long-click callbacks with the adapter position. It does
 * this by setting listeners on each child view as the view attaches to the window. The helper
 * stores itself in the RecyclerView's tag under R.id.item_click_helper, and addTo reads that tag
 * back, so repeated calls share one helper and one attach listener. The setters return the helper
 * for chaining, and a later listener replaces the earlier one.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.psc.memory.codes.R;

/**
 * Click and long-click listeners for the rows of a RecyclerView, given the row's adapter
 * position. One helper per RecyclerView: addTo returns the one already attached.
 */
public class ItemClickHelper {
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    public interface OnItemLongClickListener {
        /**
         * The return value tells whether the long click was consumed.
         */
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private ItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is set first, so addTo finds this helper on every later call and never stacks a
        // second attach listener.
        recyclerView.setTag(R.id.item_click_helper, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach because recycled rows reattach; this replaces any click
                // listener already on the row's root view.
                view.setOnClickListener(ItemClickHelper.this::onClick);
                view.setOnLongClickListener(ItemClickHelper.this::onLongClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    private void onClick(View view) {
        // NO_POSITION occurs for a row being removed or before the adapter's changes are laid out;
        // such taps are dropped.
        int position = recyclerView.getChildAdapterPosition(view);
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION)
            onItemClickListener.onItemClicked(recyclerView, position, view);
    }

    private boolean onLongClick(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        // Returns false when no listener is set or the position is unknown, so the long click is
        // not consumed.
        return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                && onItemLongClickListener.onItemLongClicked(recyclerView, position, view);
    }

    public static ItemClickHelper addTo(RecyclerView recyclerView) {
        ItemClickHelper helper = (ItemClickHelper) recyclerView.getTag(R.id.item_click_helper);
        return helper != null ? helper : new ItemClickHelper(recyclerView);
    }

    public ItemClickHelper setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickHelper setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
