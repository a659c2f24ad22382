/*
 * Scroll listener for a grid that calls onLoadMore with 1, 2, 3 and so on as the user nears the
 * end. loading stays true from a request until getItemCount rises above the count seen before it,
 * so a page that adds nothing blocks further requests until resetState.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled within a few rows of its end. A new request
 * waits until the list has grown since the last one; resetState starts over, as for a fresh
 * list.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so no request is made until the first items arrive.
     */
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // A shrinking list is taken as a new one: the page count restarts, and when the list is
        // empty it waits for items before requesting.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // The threshold is in rows, scaled by span count: with 2 spans and 40 items, a last
        // visible position of 30 or more triggers the next page.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD * layoutManager.getSpanCount() >= totalItemCount) {
            currentPage++;
            onLoadMore(currentPage);
            loading = true;
        }
    }

    public void resetState() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page);
}
