/*
 * Adapter for a feed list. It holds a list of FeedItems in which null entries are non-item rows,
 * and it picks a view type per position from that. It builds blank FrameLayout slots for the nulls
 * and inflated rows for the items. A full bind fills text, date and image; a bind with any payload
 * runs only bindState, so read, star and download state refresh without reloading images.
 * addItems, setItems, removeItem and refreshItem each pair a change with its notify call, while
 * edits made through getItems need their own notify.
 */
package app.feed.list.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.AdConfig;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.psc.memory.codes.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.core.util.DateUtils;
import app.core.util.DensityUtils;

/**
 * The rows of a feed list. Index 0 holds a null shown as a spacer under the app bar (view type
 * 0); the other nulls are ad slots, which stay blank (-1, or -2 for the lower slot of the grid
 * layouts); items take the module layout's row (its layout id as view type). A row shows the
 * title, feed name, date and image, dimmed once read, with a star when starred and, for an
 * enclosure, its download state and percent.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ApplicationContext appContext;
    private List<FeedItem> items;
    /**
     * Feeds by id, used in place of the item's own feed reference for the feed name shown.
     */
    private final Hashtable<Long, Feed> feedsById;
    /**
     * A layout resource id used directly as the view type; resource ids are positive, so it never
     * collides with 0, -1 or -2.
     */
    private final int itemLayout;
    /**
     * Applied to all four sides of every item row, replacing the layout's own padding.
     */
    private final int paddingPx;
    private final boolean grid;
    private final boolean hideEmptyImage;
    private final AdConfig adConfig;
    private boolean active = true;

    /**
     * grid: square images, image space kept, lower ad slots; hideEmptyImage: rows without an
     * image drop the image's space. The module, modules, alternate layout, layout name and span
     * count are not needed by these rows.
     */
    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int itemLayout, int altLayout, int paddingPx, boolean grid,
                           boolean hideEmptyImage, String layoutName, AdConfig adConfig, int spanCount) {
        this.appContext = appContext;
        // A null list becomes one holding only the spacer null, so position 0 always exists.
        this.items = items != null ? items : emptyList();
        this.feedsById = feedsById;
        this.itemLayout = itemLayout;
        this.paddingPx = paddingPx;
        this.grid = grid;
        this.hideEmptyImage = hideEmptyImage;
        this.adConfig = adConfig;
    }

    /** No items (a list that could not be read): only the leading null. */
    private static List<FeedItem> emptyList() {
        List<FeedItem> items = new ArrayList<>();
        items.add(null);
        return items;
    }

    /** The live list: changes made to it show after a notify. */
    public List<FeedItem> getItems() {
        return items;
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions give null, as do the spacer and ad slots.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void addItems(List<FeedItem> newItems) {
        int start = items.size();
        // Appends after everything already present, including trailing slots: with 21 entries and
        // 10 new ones, positions 21 to 30 are announced.
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void setItems(List<FeedItem> newItems) {
        // The list given is kept by reference, not copied, and becomes the live list that getItems
        // returns.
        items = newItems != null ? newItems : emptyList();
        notifyDataSetChanged();
    }

    public void removeItem(FeedItem item) {
        // indexOf uses equals, and only the first match is removed.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Shows the item's state again; null or an item no longer listed is ignored. */
    public void refreshItem(FeedItem item) {
        int position = item == null ? -1 : items.indexOf(item);
        if (position >= 0)
            notifyItemChanged(position);
    }

    /** While inactive (the list paused) rows are bound without loading their images. */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item gets the row layout; null at 0 is the spacer, and other nulls are ad slots
        // whose kind depends on grid.
        if (items.get(position) != null)
            return itemLayout;
        if (position == 0)
            return 0;
        return grid ? -2 : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Covers the spacer (0) and both ad slot kinds; an ad slot of 100 dp full height gives 50
        // dp for the lower grid slot.
        if (viewType <= 0) {
            int height = viewType == 0 ? appContext.getResources().getDimensionPixelSize(R.dimen.feeditem_header_height)
                    : DensityUtils.dpToPx(appContext, viewType == -1 ? adConfig.slotHeightDp : adConfig.slotHeightDp / 2);
            View slot = new FrameLayout(parent.getContext());
            slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(slot) {
            };
        }
        // Inflating with the parent but without attaching gives the row RecyclerView layout params
        // from the layout's own sizes.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // No payload means a full bind; with a payload, item rows redo only their state, and slots
        // are left alone.
        if (payloads.isEmpty())
            onBindViewHolder(holder, position);
        else if (holder instanceof ItemHolder)
            ((ItemHolder) holder).bindState(items.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Spacer and ad slots have nothing to bind.
        if (!(holder instanceof ItemHolder))
            return;
        ItemHolder row = (ItemHolder) holder;
        FeedItem item = items.get(position);
        row.title.setText(item.getTitle());
        // The item's feed is looked up by id in feedsById, falling back to the item's own Feed
        // when the map has no entry.
        Feed feed = item.getFeed() == null ? null : feedsById.get(item.getFeed().getFeedId());
        if (feed == null)
            feed = item.getFeed();
        row.feed.setText(feed == null ? null : feed.getTitle());
        Date date = item.getPubDate();
        // Dates on today's date show relative time and others a formatted date, both in the
        // device's time zone.
        row.date.setText(date == null ? null : DateUtils.isSameDay(date, new Date())
                ? DateUtils.getRelativeTime(appContext, date, TimeZone.getDefault())
                : DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
        if (grid)
            row.image.setAspectRatio(1f);
        boolean noImage = item.getImageLink() == null;
        // A missing image is removed with GONE only when hideEmptyImage is set; otherwise its
        // blank space is kept.
        row.image.setVisibility(noImage && hideEmptyImage ? View.GONE : View.VISIBLE);
        if (active)
            row.image.setImageURI(noImage ? null : Uri.parse(item.getImageLink()));
        row.bindState(item);
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView feed;
        final TextView date;
        final SimpleDraweeView image;
        final View star;
        final TextView download;

        ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feed = view.findViewById(R.id.feeditem_feed);
            date = view.findViewById(R.id.feeditem_date);
            image = view.findViewById(R.id.feeditem_image);
            star = view.findViewById(R.id.feeditem_star);
            download = view.findViewById(R.id.feeditem_download);
        }

        /** Read, star, play and download state: what a partial rebind updates. */
        void bindState(FeedItem item) {
            // Writes the player's current item and state onto the item itself, so every bind
            // refreshes isPlaying and playState from appContext.
            item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingItemId);
            item.playState = appContext.playingState;
            title.setAlpha(item.getIsRead() ? 0.5f : 1f);
            star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);
            // A negative DownloadState, or no enclosure, hides the download label.
            if (item.getEnclosureLink() == null || item.DownloadState < 0) {
                download.setVisibility(View.GONE);
                return;
            }
            // DownloadState indexes R.array.download_states, so the array's order must follow the
            // Download state values and cover them all.
            String text = appContext.getResources().getStringArray(R.array.download_states)[item.DownloadState];
            // The percent is truncated: 42.7 shows as " 42%" after the state text.
            if (item.DownloadState == Download.STATE_DOWNLOADING && item.PercentDownloaded >= 0)
                text += " " + (int) item.PercentDownloaded + "%";
            download.setText(text);
            download.setVisibility(View.VISIBLE);
        }
    }
}
