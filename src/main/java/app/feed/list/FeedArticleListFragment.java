/*
 * Shows a paged list of feed items for one display mode (all items, a module, a search, a feed
 * group, a query, downloads, media or a parsed preview link) in a RecyclerView. The grid spans are
 * rebuilt from the module's layout name and the screen width. RefreshTask reloads modules, feeds
 * and the first page on a background task and hands the list to the adapter. LoadMoreTask appends
 * pages of up to 50 rows when the scroll listener asks, and the toggle and delete tasks change
 * single items and then rebind their rows. Unless the app is premium, addPlaceholders inserts null
 * entries at intervals, and lists built by RefreshTask start with a null, so an item count of 1
 * means empty. onActivityCreated wires the views and starts the first load; onResume starts the
 * download receiver, bottom-sheet callback and one-second polling, and onPause removes them.
 */
package app.feed.list;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.psc.memory.codes.R;

import app.core.common.AppTypes.AnalyticsScreen;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.text.ModuleNameFormatter;
import app.feed.core.AppConstants.DisplayType;
import app.feed.data.ConfigurationHelper;
import app.feed.io.parser.AtomParser;
import app.feed.io.parser.ParseResult;
import app.feed.io.parser.RdfParser;
import app.feed.io.parser.RssParser;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroup;
import app.feed.receiver.ForumTopicListFragment;
import app.feed.receiver.ListInteractionListener;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.feed.view.HostCallbacks;
import app.feed.view.MenuBottomSheetDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment registers itself as the listener for its SearchView, swipe refresh, observable
 * scroll view and layout dialog. Those callbacks therefore run on the main thread against the
 * shared public fields below, as do the onPreExecute and onPostExecute halves of the inner tasks.
 */
public class FeedArticleListFragment extends Fragment implements ListInteractionListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, HostCallbacks, LayoutDialogFragment.SpeedListener {

    public MainActivity mainActivity;
    public ApplicationContext appContext;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public AppBarLayout appBarLayout;
    public TextView appBarSearchView;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * A new receiver is made on every onResume and unregistered in onPause, so each register call
     * is matched by one unregister.
     */
    public ForumTopicListFragment downloadReceiver;
    /**
     * Each of these three references gates its own task. A new load-more run starts only when the
     * field is null, pending or finished. reloadModules and refreshItems start a new run only when
     * theirs is null or finished, and each refresh task sets its field back to null when it ends.
     */
    public LoadMoreTask loadMoreTask = null;
    public RefreshTask loadTask;
    public RefreshItemsTask refreshItemsTask;
    /**
     * Filled by RefreshTask with every stored feed and also published as
     * appContext.feedCache.feeds. The same map is handed to each new adapter, and GotoChannelTask
     * looks feeds up in it by id.
     */
    public Hashtable<Long, Feed> feedsById;
    public int pageCount = 0;
    /**
     * Number of load-more pages since the last RefreshTask. RefreshTask resets it to 0, and
     * LoadMoreTask increments it before it computes its offset.
     */
    public int pageIndex = 0;
    /**
     * Set when a load-more page comes back empty or with fewer than 50 rows. LoadMoreTask then
     * skips its query until RefreshTask clears the flag.
     */
    public boolean endReached = true;
    public String searchTerm;
    /**
     * Row limit of the first query. It is 50, or the adapter's current count when that is above
     * 50, so a refresh keeps rows already scrolled in. The count includes the null placeholders
     * and the leading null.
     */
    public long pageSize;
    public boolean hideTabStrip = true;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * -1 until onActivityCreated reads the real orientation. onConfigurationChanged and onResume
     * compare against it to decide whether the grid must be rebuilt.
     */
    public int orientation = -1;
    /**
     * Used only by onRefresh to force the swipe spinner off one second after a pull.
     */
    public final Handler refreshHandler = new Handler();
    /**
     * Carries the first polling round posted by onResume. onPause removes everything queued on it.
     */
    public Handler delayHandler = new Handler();
    /**
     * One polling round. updateDownloadStates reposts this same runnable on the view, so a single
     * instance keeps the loop going, and removing it stops the loop.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateDownloadStates();
        }
    };

    /**
     * Set in onAttach from the host activity. openItem hands it the whole adapter list and the
     * paging state.
     */
    public ItemListener listener;
    public SearchView searchView;
    /**
     * Set in onCreate to 0 dp in pixels. It enters the width thresholds for one or two columns.
     */
    public int sidePadding;
    /**
     * Width in pixels of one grid item, from 130dp on phones or 150dp on tablets.
     */
    public int itemWidth;
    public int spacing;
    /**
     * Looked up by RefreshTask from moduleId, or built fresh for a preview. It is null in All
     * mode, when the id is missing from the table, and before the first load. setupLayout then
     * falls back to the CLASSIC_NICE branch.
     */
    public Module module;
    public DisplayType displayType;
    /**
     * Rebuilt by setupScrollListener for each new layout manager. RefreshTask calls resetState on
     * it before reloading the first page.
     */
    public EndlessScrollListener scrollListener;
    public FeedItemAdapter adapter;

    /**
     * RefreshTask adds or overwrites entries on every run. The map is cleared only when the
     * modules query returns null.
     */
    public Hashtable<Long, Module> modulesById;
    public static final Uri PIXEL_URI;

    static {
        PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    }

    /**
     * Reloads the list each time the shared bottom sheet settles hidden or collapsed. onResume
     * adds this callback and onPause removes it, so it fires only while the fragment is resumed.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadModules();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadModules();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };
    /**
     * True from onPause until the next onResume, which then calls refreshItems to pick up read,
     * star and play changes made elsewhere. A fresh load in onActivityCreated clears it.
     */
    public boolean paused = false;

    public FeedArticleListFragment() {
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Ending a gesture in the UP state hides the bottom bar and mini player, and DOWN shows
        // them again. The visibility checks keep repeated gestures from calling hide or show
        // twice.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.playbackManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.playbackManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Needs searchView, which onCreateOptionsMenu sets just before calling this. The searchable
     * info comes from the host activity's component, so suggestions follow that activity's search
     * configuration.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);//for RTL
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);//for RTL
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Number of started operations that want the swipe spinner. Only showRefreshDelayed raises it
     * and only resetAndRefresh clears it.
     */
    public int pendingRefreshCount = 0;

    /**
     * Counts one more pending operation. The spinner appears only if the count is still above zero
     * 500 ms later, so an operation that finishes sooner never flashes it.
     */
    public final void showRefreshDelayed(){
        pendingRefreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500 );
    }

    /**
     * Zeroes the count for every pending operation, not just the caller's, then hides the spinner
     * 500 ms later. Example: a show posted at 0 ms and a reset at 200 ms mean the show check at
     * 500 ms finds 0 and does nothing.
     */
    public final void resetAndRefresh() {
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(this::hideRefreshing, 500 );
    }

    private void hideRefreshing() {
        if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Saves the query as a recent suggestion and opens a new instance in Search mode in the main
     * content frame. moduleId is carried over when set. The transaction goes on the back stack so
     * Back returns here, and returning true tells the SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The mode must match the suggestion provider registered under this authority.
        SearchRecentSuggestions searchRecentSuggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        searchRecentSuggestions.saveRecentQuery(query, null);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        if (moduleId != null) args.putLong("ModuleId", moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commit();

        // Collapses the search action view so it is not left open over the new results.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onHostAction() {
        mainActivity.performHostAction();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Reads the first text column of the suggestion row at position from the SearchView's cursor
     * adapter.
     */
    public final String getQueryText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // Setting the query with submit true routes it through onQueryTextSubmit, so a picked
        // suggestion opens results just like a typed one.
        String query = getQueryText(position);
        searchView.setQuery(query, true);
        return true;
    }

    /**
     * The dialog preselects the stored sort index. Choosing a row stores it, drops the adapter and
     * detaches it from the RecyclerView. RefreshTask then finds no adapter and goes through
     * setupLayout with reset true, which builds a new adapter for the re-sorted list.
     */
    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.settings.getSortArticleBy(), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            appContext.settings.setSortArticleBy(which);
                            adapter = null;
                            recyclerView.setAdapter(null);
                            reloadModules();
                            dialog.dismiss();
                        }
                    }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns the pixel height above the list. It is 56dp in portrait and 48dp in landscape, or
     * 102dp and 94dp when the fragment is nested in a parent fragment. onResume adds it to the
     * swipe-refresh offsets.
     */
    public int getHeaderOffset() {
        int headerOffset = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                headerOffset = DensityUtils.dpToPx(appContext, 94);
            } else
                headerOffset = DensityUtils.dpToPx(appContext, 48);

        } else {
            if (getParentFragment() != null) {
                headerOffset = DensityUtils.dpToPx(appContext, 102);
            } else
                headerOffset = DensityUtils.dpToPx(appContext, 56);
        }
        return headerOffset;
    }

    public final void refreshModule() {
        // Syncs only the current module. onRefresh uses this for modules of type Feed.
        appContext.syncManager.syncModule(moduleId, true);
    }

    public MenuItem searchMenuItem = null;

    /**
     * Each toggle reads its item at position in the task's onPreExecute on the main thread, then
     * writes the change off it.
     */
    public final void togglePlayed(int position) {
        try {
            new PlayedToggleTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ReadToggleTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void toggleStar(int position) {
        try {
            new StarToggleTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Adapter positions and list positions are the same, so this returns its argument unchanged.
     */
    public final int toPosition(int adapterPos) {
        return adapterPos;
    }

    private void onItemClick(RecyclerView view, int adapterPos, View clickedView) {
        openItem(adapterPos);
    }

    private boolean onItemLongClick(RecyclerView view, int adapterPos, View clickedView) {
        showItemMenu(adapterPos);

        return true;
    }

    public final void openItem(int position) {
        // Passes the adapter's whole list with its nulls, plus the paging state, so the receiver
        // can locate the item and continue loading where this list stopped.
        listener.onItemSelected(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Both flags are kept across recreation through onSaveInstanceState and onActivityCreated.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;

    public final void registerDownloadReceiver() {
        downloadReceiver = new ForumTopicListFragment(this);
        // Only broadcasts whose action is appContext.downloadAction reach the receiver.
        IntentFilter filter = new IntentFilter(appContext.downloadAction);
        getActivity().registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // ConfigurationHelper is applied before any layout work, so the rebuilt views use the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        try{
            ConfigurationHelper.apply(getActivity());

            // Records the id of the first fully visible item in lastFeedItemId while the old
            // layout manager still exists.
            int firstVisible = 0;
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                firstVisible = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem feedItem = adapter.getItem(firstVisible);
                if (feedItem != null) lastFeedItemId = feedItem.getFeedItemId();
            }

            int orientation = newConfig.orientation;
            // Only a real orientation change rebuilds. listState is saved, and the layout manager
            // is removed so setupLayout has to create one for the new column count.
            if (orientation != this.orientation) {
                this.orientation = orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);

                // With deviceChange true, addPlaceholders drops every null, the leading one too,
                // and reinserts them at the spacing for the new width. The leading null is then
                // put back at index 0.
                if (adapter != null && adapter.getItems() != null && !appContext.isPremium) {
                    addPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }

            }

            // With reset false the adapter is kept. A new layout manager is built only if the one
            // above was removed.
            setupLayout(false, null, false, false);
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    /**
     * Picks the item layouts and GridLayoutManager spans from the module's layout name and the
     * screen width. reset true builds a new adapter over items. refreshing true, or a missing
     * layout manager, builds a new manager, restores listState once, reinstalls scroll and click
     * listeners and clears decorations; otherwise only the background is set. Each named layout
     * branch returns, and anything unmatched, including a null module, ends in the CLASSIC_NICE
     * block.
     */
    public final void setupLayout(boolean reset, List<FeedItem> items, boolean scrollToLast, boolean refreshing){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        // Screen width in dp. For example, 1080 px at density 2.625 is about 411dp, which gives
        // one column.
        float dpWidth  = outMetrics.widthPixels / density;

        int columns;

        Activity ctx = getActivity();
        if (ctx != null) {
            // With sidePadding 0 the two-column threshold is 660dp. The 960dp test assigns the
            // same value, so every width from 660dp up gets two columns and anything narrower gets
            // one.
            if (dpWidth >= (640 + (sidePadding * 2)  + 20)) {
                columns = 2;
            } else {
                columns = 1;
            }
            if (dpWidth >= (960 + (sidePadding * 2)  + 20)) {
                columns = 2;
            }
        } else {
            columns = 1;
        }

        if (module != null) {

            // Handle invalid layout
            if (TextUtils.isEmpty(module.getLayout())) {
                // An empty layout name is replaced by the default and stored on the module, so
                // later calls and addPlaceholders see the same value.
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {

                // Set Background
                if (appContext.themeSettings.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Adapter
                int columnSize = columns * 3;
                // The adapter receives one more than the span count, for example 3 + 1 = 4 for a
                // one-column GRID.
                int spanSize = columnSize + 1;
                int layoutItem = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutItem = R.layout.feeditem_grid_item_classic_simple_compact;
                }
                if (module.getLayout().equals("TILE")) {
                    layoutItem = R.layout.feeditem_tile_item_classic_simple;
                    columnSize = columns * 2;
                    spanSize = columnSize + 1;
                }
                if (reset)
                {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutItem, -1, DensityUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdConfig(), spanSize);
                    // setHasStableIds must be called before the adapter is attached, since
                    // RecyclerView rejects a change once observers are registered.
                    adapter.setHasStableIds(false);
                }


                // Layout Manager
                if (recyclerView.getLayoutManager() == null || refreshing) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columnSize);
                    int span = columnSize / columns;
                    // columnSize is reassigned in the TILE branch, so it cannot be captured by the
                    // anonymous lookup; adSpan is an effectively final copy.
                    int adSpan = columnSize;
                    // view types -2, -1 and 0 take a full row
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int adapterPosition) {
                            // The adapter can be nulled by showSortDialog while the manager is
                            // still attached. Returning 1 keeps the lookup from touching a null
                            // adapter.
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(adapterPosition)) {
                                case -2:
                                case -1:
                                case 0:
                                    return adSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // listState is applied once and then cleared, so a later rebuild does not jump
                    // back to an old position.
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    // Called after setLayoutManager because the new scroll listener is built
                    // around the current manager.
                    setupScrollListener();

                    // Remove all item decorations
                    clearItemDecorations();

                    getHeaderOffset();

                    setupItemClickListeners();

                    // The value passed to scrollToLastItem is subtracted from the found index.
                    // For grids it is one row, so the reopened item sits one row below the top.
                    if (scrollToLast)
                    {
                        scrollToLastItem(columnSize);
                    }
                }
                return;
            }
            if (module.getLayout().equals("LIST")  || module.getLayout().equals("LIST_RICH")) {

                if (appContext.themeSettings.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (reset)
                {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DensityUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdConfig(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                // Layout Manager
                if (recyclerView.getLayoutManager() == null || refreshing) {
                    // The list grid has one span per column, so two columns show two rows side by
                    // side and full-width types cover both.
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    int span = columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int adapterPosition) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(adapterPosition)) {
                                case -2:
                                case -1:
                                case 0:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    // Remove all item decorations
                    clearItemDecorations();

                    getHeaderOffset();

                    setupItemClickListeners();

                    if (scrollToLast)
                    {
                        // Offset 0 puts the reopened item itself at the top of the list.
                        scrollToLastItem(0);
                    }
                }
                return;
            }
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")
            ) {

                // Set Background
                if (appContext.themeSettings.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Adapter
                int columnSize;
                int itemLayout;
                int altLayout;

                // FLAT names pick the flat card layouts. X2 doubles and X3 triples the spans, so
                // with two columns an X3 layout has 6 spans and six cards per row; the main and
                // alternate layouts are the same resource here.
                if (module.getLayout().contains("FLAT")) {
                    columnSize = columns;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    altLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columnSize = columns * 2;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columnSize = columns * 3;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    columnSize = columns;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    altLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columnSize = columns * 2;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                    if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columnSize = columns * 3;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }
                // Full-width types take every span, and the adapter again receives the span count
                // plus one.
                int adSpan = columnSize;
                int spanSize = adSpan + 1;
                if (reset)
                {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayout, altLayout , DensityUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdConfig(), spanSize);
                    adapter.setHasStableIds(false);
                }

                // Layout Manager
                if (recyclerView.getLayoutManager() == null || refreshing) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columnSize);
                    int span = columnSize / columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int adapterPosition) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(adapterPosition)) {
                                case -2:
                                case -1:
                                case 0:
                                    return adSpan;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    // Remove all item decorations
                    clearItemDecorations();

                    getHeaderOffset();

                    setupItemClickListeners();

                    if (scrollToLast)
                    {
                        // Offset 1 leaves one entry above the reopened item.
                        scrollToLastItem(1);
                    }
                }
                return;
            }
            // CARD_FLAT uses one span per column like the list layouts, with its own card and
            // three-thumbnail layouts.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeSettings.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (reset)
                {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DensityUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdConfig(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                // Layout Manager
                if (recyclerView.getLayoutManager() == null || refreshing) {
                    GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    int span = columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int adapterPosition) {
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(adapterPosition)) {
                                case -2:
                                case -1:
                                case 0:
                                    return span;
                                default:
                                    return 1;
                            }
                        }
                    });
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    // Remove all item decorations
                    clearItemDecorations();

                    getHeaderOffset();

                    setupItemClickListeners();

                    if (scrollToLast)
                    {
                        scrollToLastItem(1);
                    }
                }
                return;
            }
        }

        // CLASSIC_NICE

        if (appContext.themeSettings.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        if (reset)
        {
            // The third resource is the alternate three-thumbnail row, used alongside the regular
            // one.
            adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DensityUtils.dpToPx(appContext, 4), false, true, module == null ? "LIST" : module.getLayout(), mainActivity.getAdConfig(), columns + 1);
            adapter.setHasStableIds(false);
        }

        // Layout Manager
        if (recyclerView.getLayoutManager() == null || refreshing) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
            int span = columns;
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int adapterPosition) {
                    if (adapter == null) return 1;
                    switch (adapter.getItemViewType(adapterPosition)) {
                        case -2:
                        case -1:
                        case 0:
                            return span;
                        default:
                            return 1;
                    }
                }
            });
            if (listState != null) {
                mLayoutManager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(mLayoutManager);
            setupScrollListener();

            // Remove all item decorations
            clearItemDecorations();

            getHeaderOffset();

            setupItemClickListeners();

            if (scrollToLast)
            {
                scrollToLastItem(1);
            }
        }

    }

    /**
     * Re-reads the count after each removal at index 0 until none are left, so no stale
     * decorations add to the insets of a new layout.
     */
    public final void clearItemDecorations() {
        int itemDecorationCount= recyclerView.getItemDecorationCount();
        while(itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0);
            itemDecorationCount= recyclerView.getItemDecorationCount();
        }
    }


    /**
     * Called each second while resumed. Only the visible range is walked, and a row is rebound
     * only when something differs, so a steady list causes no rebinds.
     */
    public final void updateDownloadStates(){
        try {
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager mLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Returning here also skips the repost at the end, so polling stops until the next
            // onResume.
            if (mLayoutManager == null) return;
            int first = mLayoutManager.findFirstVisibleItemPosition();
            int last = mLayoutManager.findLastVisibleItemPosition();
            for (int i = first; i <= last; i++) {
                FeedItem feedItem = adapter.getItem(i);

                // Skips null placeholders and the negative ids of preview items.
                if (feedItem!= null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0 ){

                    if (feedItem.getEnclosureLink() != null) {
                        if (exoDownloadTracker != null) {
                            // The download tracker is keyed by media URL.
                            Download download = exoDownloadTracker.getDownload(feedItem.getMediaUrl());

                            if (download != null) {
                                // State and percentage are copied onto the item before the rebind,
                                // so the next round finds them equal and does not rebind again.
                                if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                                    feedItem.DownloadState = download.state;
                                    feedItem.PercentDownloaded = download.getPercentDownloaded();
                                    adapter.notifyItemChanged(i, feedItem);
                                    ErrorLogger.debug("mAdapter: " + i);
                                }
                            } else {
                                // With no download for the URL, any state other than -2 or -1
                                // becomes -1 and the row is rebound. -2 and -1 are left as they
                                // are.
                                if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                                    feedItem.DownloadState = -1;
                                    adapter.notifyItemChanged(i, feedItem);
                                    ErrorLogger.debug("mAdapter: " + i);
                                }
                            }
                        }
                    }


                    // Rebinds when the row's isPlaying flag disagrees with
                    // appContext.playingItemId, in either direction. The flags are not changed
                    // here; only a rebind is requested.
                    if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingItemId)) || (feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingItemId))) {
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.debug("mAdapter: " + i);
                    }

                    // For the row that is playing, rebinds when its stored play state differs from
                    // appContext.playingState.
                    if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingItemId) && feedItem.playState != appContext.playingState) {
                        adapter.notifyItemChanged(i, feedItem);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Later rounds are posted on the view, not on delayHandler. Polling stops once getView()
        // is null. onPause clears both.
        if (getView() != null) getView().postDelayed(updateRunnable, 1000);
    }

    /**
     * Builds a new EndlessScrollListener around the current GridLayoutManager, so a rebuilt
     * manager is not paired with a listener for the old one.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // A listener that replaces another leaves pageSize and pageIndex as they are, so the
            // next page starts after the rows shown.
            scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                @Override
                public void onLoadMore(int page) {
                    // triggered only when new data needs to be appended to the list
                    if (loadMoreTask == null
                            || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING
                            || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
                    {
                        loadMoreTask = new LoadMoreTask();
                        loadMoreTask.execute();
                    }
                }
            };
        }
        // Removes every scroll listener on the view before adding the new one, so rebuilding the
        // layout never stacks listeners.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }



    public final FeedItem getItemAt(int position) {
        // Returns whatever the adapter holds at position, which is null for placeholders and for
        // the leading entry.
        return adapter.getItem(position);
    }


    /**
     * On confirm, DeleteFeedsTask unsubscribes moduleId and pops this screen off the back stack.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(sweetAlertDialog -> {
                new DeleteFeedsTask().execute();
                sweetAlertDialog.dismiss();
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), sweetAlertDialog -> {
                sweetAlertDialog.dismiss();
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * readOnly true restricts the bulk delete to read items. Both variants show an undo snackbar,
     * because DeleteAllTask is created with showUndo true.
     */
    public void confirmDeleteAll(boolean readOnly) {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(sweetAlertDialog -> {
                new DeleteAllTask(null, true, readOnly).execute();
                sweetAlertDialog.dismiss();
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), sweetAlertDialog -> {
                sweetAlertDialog.dismiss();
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void setupItemClickListeners() {
        // A tap opens the item through the listener, and a long press shows the bottom-sheet item
        // menu.
        ItemClickHelper.addTo(recyclerView).setOnItemClickListener((view, position, v) -> FeedArticleListFragment.this.onItemClick(view, position, v));
        ItemClickHelper.addTo(recyclerView).setOnItemLongClickListener((view, position, v) -> FeedArticleListFragment.this.onItemLongClick(view, position, v));
    }

    @Override
    public boolean isHostHandled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both casts assume the host activity is a MainActivity whose application context is an
        // ApplicationContext.
        appContext = (ApplicationContext)getActivity().getApplicationContext();
        mainActivity = (MainActivity)getActivity();

        // Paging starts fresh with endReached false. With setRetainInstance, onCreate is skipped
        // on recreation and these values survive.
        pageIndex = 0;
        endReached = false;
        lastFeedItemId = null;

        setHasOptionsMenu(true);

        appContext.settings.load();

        // Calculate grid sizes: fixed item size of 130dp on phones and 150dp on tablets
        float itemSizeDp = (appContext.getResources().getBoolean(R.bool.is_tablet)) ? 150 : 130;
        // Converts the item size to pixels; for example, 130dp at density 3 is 390 px.
        itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemSizeDp, appContext.getResources().getDisplayMetrics());

        sidePadding = DensityUtils.dpToPx(appContext, 0);
        spacing = DensityUtils.dpToPx(appContext, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent ignores the root's layout parameters; the fragment manager
        // adds the view to its container itself.
        View view = inflater.inflate(R.layout.feeditem, null);
        return view;
    }

    /**
     * Wires the views from the fragment's layout and the activity's shared bars, reads the
     * arguments into displayType, moduleId and the search or preview fields, and then either
     * starts the first load or rebinds a retained adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View view = getView();

            // These bars belong to the activity and are shared with other fragments, so they are
            // looked up from it rather than from this fragment's view.
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);

            emptyView = (TextView) view.findViewById(R.id.empty);
            if (appContext.themeSettings.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = (ObservableRecyclerView) view.findViewById(R.id.feeditem_recycler);
            // All lists draw from appContext's shared view pool, so rows scrolled out in one list
            // can be reused by another.
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Only these child views can start a pull to refresh.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle args = getArguments();
            // With no DisplayType argument the fragment shows all items. "Feed" shares Module mode
            // with "Module", and only Search and Preview read extra arguments.
            if (args != null && args.containsKey("DisplayType")) {
                String dType = args.getString("DisplayType");
                if (args.containsKey("ModuleId")) moduleId = args.getLong("ModuleId");
                if (dType.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (dType.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (dType.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (dType.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (dType.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (dType.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (dType.equals("Download")) {
                    displayType = DisplayType.Download;
                }else if (dType.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                displayType = DisplayType.All;
            }


            // The tab strip is hidden unless the arguments explicitly pass HideTabStrip false.
            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // A fragment nested in FeedHostFragment leaves the toolbar to its parent.
            if (!(getParentFragment() instanceof FeedHostFragment))
                mainActivity.resetToolbar();

            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }


            // app analytics
            appContext.analytics.trackScreen("FeedArticleList");

            // setup layout
            orientation = getActivity().getResources().getConfiguration().orientation;

            // With setRetainInstance the adapter can survive a recreation. It is then rebound
            // instead of loaded again, and paused stays set, so onResume refreshes its items' state.
            if (adapter == null) {
                // A first creation has no adapter, so the full load runs.
                reloadModules();
                paused = false;
            } else {
                // A retained adapter is rebound to the new view. A count of 1 means only the
                // leading null is present, so the empty view is shown instead of the list.
                setupLayout(false, null, false, false);

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    /**
     * Bundle key for the layout manager state. onViewStateRestored reads it back into listState.
     */
    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";
    public Parcelable listState;
    /**
     * Null means no module. Module, Media and FeedGroup loads and mark-all-read need a value here.
     */
    public Long moduleId = null;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Saved on the field as well as in the bundle, so a retained instance can restore the
            // scroll position without the bundle.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, listState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // setupLayout consumes this the next time it builds a layout manager.
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                // Detaching unregisters the RecyclerView from the adapter, which the retained
                // fragment keeps alive.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onLowMemory() {
        // Clears appContext's cache before passing the signal on.
        appContext.clearCache();
        super.onLowMemory();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Any host that does not implement ItemListener fails here at attach time with a clear
            // message, instead of later in openItem.
            listener = (ItemListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ItemListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tells the adapter the list is inactive until onResume sets it active again.
        if (adapter != null) adapter.setActive(false);

        // Must stay paired with registerDownloadReceiver in onResume.
        unregisterDownloadReceiver();
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }

        // Captures the scroll position so a later rebuild in onResume can restore it.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
        paused = true;

        // Both removals are needed: the first poll runs on delayHandler and later ones on the
        // view.
        delayHandler.removeCallbacksAndMessages(null);
        if (getView() != null) getView().removeCallbacks(updateRunnable);

        // The cast expects the activity's bottom sheet to use BottomSheetBehaviorEx.
        BottomSheetBehaviorEx sheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        sheetBehavior.removeBottomSheetCallback(bottomSheetCallback);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Announces this fragment to the activity each time it becomes current.
        mainActivity.setCurrentFragment(this);

        if (adapter != null) adapter.setActive(true);

        if (appContext.settings.isHideRead()) {
            // A long toast reminds the user each time the list resumes while read items are
            // hidden.
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.isPanelOpen()) {
            mainActivity.setPanel(null, false);
        }

        appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);

        // The search text in the app bar is hidden under ModuleHostFragment and for previews.
        // Otherwise it opens the search action view and is shown only in search mode 2; mode 1
        // uses the menu icon instead.
        if (getParentFragment() instanceof ModuleHostFragment || displayType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else if (appBarSearchView != null) {
            appBarSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.searchSettings.getSearchMode() == 2) {
                appBarSearchView.setVisibility(View.VISIBLE);
            } else {
                appBarSearchView.setVisibility(View.GONE);
            }
        }

        registerDownloadReceiver();

        // Analytics
        appContext.analytics.trackScreen(AnalyticsScreen.FeedArticleView);

        // setup layout
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Returning from a pause re-reads the shown items so changes made elsewhere appear in
        // place.
        if (paused) {
            refreshItems();
            paused = false;
        }

        BottomSheetBehaviorEx sheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        sheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the one-second polling loop; later rounds repost themselves on the view.
        delayHandler.postDelayed(updateRunnable, 1000);

        int swipeRefreshProgressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshProgressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int headerOffset = getHeaderOffset();
        // Pushes the spinner below the header. For example, a top-level portrait list adds 56dp to
        // both the start and end margins.
        swipeRefresh.setProgressViewOffset(false, swipeRefreshProgressBarStartMargin + headerOffset, headerOffset + swipeRefreshProgressBarEndMargin);


        if (!appContext.isPremium)
            mainActivity.updateAds();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem mShowRead = menu.findItem(R.id.menu_show_read);
        MenuItem mHideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem mUnsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem mSearch = menu.findItem(R.id.menu_search);
        MenuItem mMarkAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem mDeleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem mDeleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem mSortby = menu.findItem(R.id.menu_sortby);
        MenuItem mLayout = menu.findItem(R.id.menu_layout);
        // A preview only shows fetched items, so all read, delete, sort, search and unsubscribe
        // entries are hidden.
        if (displayType == DisplayType.Preview) {
            mShowRead.setVisible(false);
            mHideRead.setVisible(false);
            mSearch.setVisible(false);
            mMarkAllRead.setVisible(false);
            mDeleteAll.setVisible(false);
            mDeleteAllRead.setVisible(false);
            mSortby.setVisible(false);
            mUnsubscribe.setVisible(false);
        } else {
            mShowRead.setEnabled(true);
            mHideRead.setEnabled(true);

            // Exactly one of show read and hide read is visible, matching the current setting,
            // unless the metadata disallows hiding read items.
            if (appContext.settings.isHideRead()) {
                mShowRead.setVisible(true);
                mHideRead.setVisible(false);
            } else {
                mShowRead.setVisible(false);
                mHideRead.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                mShowRead.setVisible(false);
                mHideRead.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                mDeleteAll.setVisible(false);
                mDeleteAllRead.setVisible(false);
            }
            // Unsubscribe is always hidden in the non-preview branch.
            mUnsubscribe.setVisible(false);
            // The layout switcher needs a module id and the metadata permission.
            mLayout.setVisible(moduleId == null ? false : true);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) mLayout.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    public void updateTitle(){
        try {
            // Runs only after onResume has looked up the app bar search view. The title comes from
            // the search term first, then the preview title, then the formatted module name.
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String moduleName = ModuleNameFormatter.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(moduleName);
                }
            }
        }catch (Exception ex){
            // Exceptions without a message are dropped silently.
            if (ex.getMessage()!=null)
            ErrorLogger.log(ex);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search mode 1 puts the search icon in the menu; mode 2 uses the app bar text from
            // onResume.
            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // The icon is tinted white when white is the contrasting color on the action bar
            // background, and grey otherwise.
            if (ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext,searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext,searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the super call, so the method returns the default result
        // after acting.
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadModules();
                break;
            case R.id.menu_show_read:
                appContext.settings.setHideRead(false);
                reloadModules();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            default:break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = toPosition(info.position);
            FeedItem feedItem = getItemAt(position);
            if (feedItem == null) {
                return;
            }

            // The item title, when present, becomes the menu header.
            if (feedItem.getTitle() != null)
                menu.setHeaderTitle(feedItem.getTitle());

            MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            // Delete stays visible for feeds without metadata; otherwise the feed's IsAllowDelete
            // decides.
            if (metadataModuleFeed != null)
                deleteItem.setVisible(metadataModuleFeed.IsAllowDelete);
            else
                deleteItem.setVisible(true);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            int position = toPosition(info.position);
        // Each toggle starts its own task for the item at position. Other ids go to the default
        // handling.
        if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
            toggleStar(position);
            return true;
        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
            toggleRead(position);
            return true;
        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
            togglePlayed(position);
            return true;
        } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
            deleteItem(position);
            return true;
        }
        return super.onContextItemSelected(item);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(item);
        }
    }

    public void deleteItem(int position) {
        final FeedItem feedItem = getItemAt(position);
        if (feedItem == null) {
            return;
        }
        // The flag is set in memory before the task starts, so a second delete of the same item
        // does nothing.
        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteTask(feedItem, true).execute();
        }
    }

    public void downloadItem(int position) {
        final FeedItem feedItem = getItemAt(position);
        if (feedItem == null) return;

        if (ExoDownLoadManger.getSingle()==null) return;
        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // A download is started only when the tracker has none for the URL. Its request id is the
        // item id, and the snackbar stays for 6 seconds.
        if (exoDownloadTracker.getDownload(feedItem.getMediaUrl()) == null) {
            // The request id is the feed item id as text. getDownloadItemIds parses it back with
            // Long.valueOf, so every request id in the tracker must be numeric.
            exoDownloadTracker.download(getFragmentManager(),feedItem.getFeedItemId().toString(),
                    feedItem.getTitle(),
                    feedItem.getMediaUrl(),
                    "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeSettings.applyTo(snackbar);
            snackbar.show();
            mainActivity.updateAds();
        }
    }

    @Override
    public void onRefresh() {

        // The spinner is forced off one second after a pull, whether or not the reload has
        // finished.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);

            }
        }, 1000);

        // RELOAD MODULES
        reloadModules();

        // REFRESH ENGINE
        if (displayType != DisplayType.Preview) {
            // A Feed module syncs only itself. Any other view starts a full sync only when
            // getPlayState() is 0; otherwise only the toast is shown.
            if (module != null && module.getType().equals("Feed")) {
                refreshModule();
            } else {
                if (appContext.getPlayState() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Loads the next page of up to 50 rows in the background for the current displayType and
     * appends it to the adapter.
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The offset is pageSize plus 50 for each earlier load-more. With pageSize 50 the
                // first three calls read from rows 50, 100 and 150; after a refresh that kept 120
                // entries they read from 120, 170 and 220.
                pageIndex++;
                if (adapter != null && !endReached) {
                    switch (displayType)
                    {
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.getFeedItems(module, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Module:
                            items = appContext.database.getFeedItemsByModule(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Media:
                            items = appContext.database.getFeedItemsByModule(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case FeedGroup:
                            // The group's feed ids are parsed from the module's JSON on every
                            // load. An empty or missing list leaves items null, which ends the
                            // paging.
                            FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0)
                                items = appContext.database.getFeedItemsByGroup(feedGroup, 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case All:
                            items = appContext.database.getFeedItems(50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsByQuery("EnclosureLink is not null AND IsDeleted = 0", getDownloadItemIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                            break;
                        default:
                            break;
                    }
                }

                // Append mode continues the placeholder spacing from the rows already in the
                // adapter.
                if (!appContext.isPremium)
                    addPlaceholders(items, false, true);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The task can finish after the fragment is detached; nothing is touched then.
                if (!isAdded()) return;
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    pageCount = adapter.getItemCount();
                    // A short page means the source is exhausted, so no further load-more queries
                    // run.
                    if (items.size() < 50L) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }
    }

    public Long lastFeedItemId;

    public void reloadModules() {
        try {
            // Calls made while a RefreshTask is running are dropped, not queued. onPostExecute
            // sets loadTask back to null.
            if (loadTask == null
                    || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
            {
                loadTask = new RefreshTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void refreshItems() {
        try {
            // Calls made while a RefreshItemsTask is running are dropped, not queued.
            if (refreshItemsTask == null
                    || refreshItemsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
            {
                refreshItemsTask = new RefreshItemsTask();
                refreshItemsTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Re-reads the items already shown and updates changed ones in place, so read, star and play
     * changes appear without reloading or reordering the list.
     */
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                    items = appContext.database.reloadFeedItems(adapter.getItems());
                    itemsById = new Hashtable<Long, FeedItem>();
                    for (FeedItem item : items) {
                        itemsById.put(item.getFeedItemId(), item);
                    }

                    // Matches rows to fresh copies by id. applyChange copies the new values into
                    // the existing object so positions stay the same, and any difference sets
                    // changed for one notifyDataSetChanged.
                    for (int i=0; i < adapter.getItemCount(); i++){
                        FeedItem feedItem = adapter.getItem(i);
                        if (feedItem != null && feedItem.getFeedItemId() != null && feedItem.getFeedItemId() >= 0){
                            FeedItem feedItemNew = itemsById.get(feedItem.getFeedItemId());
                            if (feedItemNew != null) {
                                if (!feedItemNew.compare(feedItem, appContext)) {
                                    feedItem.applyChange(feedItemNew);
                                    changed = true;
                                }
                            }
                        }
                    }


            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

                try {
                    if (!isAdded()) return;

                    resetAndRefresh();

                    if (!(getParentFragment() instanceof FeedHostFragment)) {
                        updateTitle();
                    }

                    if (adapter != null && recyclerView.getAdapter() != null && changed) {
                            adapter.notifyDataSetChanged();
                    }

                    if (adapter.getItemCount() == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        if (recyclerView.getAdapter()==null)
                            recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    // With reset false this only builds a layout manager if none is attached.
                    setupLayout(false, null, false, false);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

            refreshItemsTask = null;
        }
    }
    /**
     * Reloads modules, feeds and the first page of items, then either hands the list to the
     * attached adapter or builds a new adapter.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);

            showRefreshDelayed();
            // Paging restarts from the top, and the scroll listener's counters are reset before
            // the new first page arrives.
            pageIndex = 0;
            endReached = false;

            if (scrollListener != null) {
                scrollListener.resetState();
            }

            // Keeps at least as many rows as are shown. For example, an adapter of 130 entries
            // reloads 130 rows; anything up to 50 reloads 50.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            }else{
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                List<Module> modules = appContext.database.getModules();

                if (modulesById == null) modulesById = new Hashtable<>();
                if (modules!=null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                }else{
                    modulesById.clear();
                }
                if (moduleId != null){
                    // module stays null when the id is missing from the table.
                    module = modulesById.get(moduleId);
                }else{
                    module = null;
                }


                List<Feed> feeds = appContext.database.getFeeds();
                appContext.feedCache.feedList = feeds;
                if (feedsById == null) feedsById = new Hashtable<Long, Feed>();
                // The feed metadata map is rebuilt on each run. A feed gets the first metadata
                // entry with the same Guid, or none.
                if (appContext.feedCache.metadataFeeds == null) appContext.feedCache.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
                else
                    appContext.feedCache.metadataFeeds.clear();
                if (feeds!=null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeeds.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                }else{
                    feedsById.clear();
                }
                // Publishes the feed map to the shared cache used by the adapter and the delete
                // checks.
                appContext.feedCache.feeds = feedsById;
                // Counter used only to number preview items.
                long key = 0;
                switch (displayType)
                {
                    case Search:
                        // pageIndex was reset to 0 in onPreExecute, so the limit is pageSize rows
                        // from offset 0.
                        items = appContext.database.searchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.getFeedItems(module, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Module:
                        items = appContext.database.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Media:
                        items = appContext.database.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case FeedGroup:
                        FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                        if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0)
                            items = appContext.database.getFeedItemsByGroup(feedGroup, (pageIndex + 1) * pageSize, 0L);
                        break;
                    case All:
                        items = appContext.database.getFeedItems(pageSize * (pageIndex + 1), 0L);
                        break;
                    case Download:
                        items = appContext.database.getFeedItemsByQuery("EnclosureLink is not null AND IsDeleted = 0", getDownloadItemIds(), (pageIndex + 1) * pageSize, 0L);
                        break;
                    case Preview:
                        Feed previewFeed = new Feed();
                        previewFeed.setLink(previewLink);
                        try {

                        // Tries RSS first, then Atom, then RDF. Each later parser runs only if the
                        // previous result is null or Failed, and a success tags the feed with its
                        // type.
                        RssParser rssParser = new RssParser(appContext);
                        ParseResult parseResult = rssParser.parse(previewFeed);
                        if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                            parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                        }
                        if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                            AtomParser atomParser = new AtomParser(appContext);
                            parseResult = atomParser.parse(previewFeed);
                            if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }
                        }
                        if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                            RdfParser rdfParser = new RdfParser(appContext);
                            parseResult = rdfParser.parse(previewFeed);
                            if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }
                        }

                        // A failed or empty parse returns before the empty-list and placeholder
                        // steps below.
                        if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed || parseResult.getFeed() == null || parseResult.getFeed().getFeedItems() == null) {
                            return null;
                        }

                        if (parseResult.getStatus() == ParseResult.Status.NoChange) {
                            return null;
                        }

                            items = parseResult.getFeed().getFeedItems();
                            module = new Module();
                            Feed feed = new Feed();
                            // The preview feed uses id -1 in the shared feed table. Its items get
                            // ids -1, -2, -3 and so on from key, so they never match a stored item;
                            // code that skips negative ids leaves them alone.
                            feed.setFeedId(-1L);
                            feed.setLink(previewLink);
                            feed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0)
                                feed.setImageLink(previewImages.get(0));
                            appContext.feedCache.feeds.put(feed.getFeedId(), feed);
                            for (FeedItem feedItem : items) {
                                feedItem.setFeed(feed);
                                // Items are numbered -1, -2, -3 and so on as key counts up from 0.
                                feedItem.setFeedItemId(-1 - key);
                                appContext.syncManager.prepareFeedItem(feed, feedItem);
                                key++;
                            }
                            // The parsed items go through the sync manager's processing without
                            // being saved as a stored feed.
                            appContext.syncManager.processFeedItems(items, false);
                        }catch (Exception ex){
                            ErrorLogger.log(ex);
                        }
                        break;
                    default:
                        break;
                }

                // A mode that found nothing still yields a list, so the adapter gets an empty list
                // plus its leading null.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                pageCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Clears each item's flag, so flags from an earlier load do not carry
                        // over.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.isPremium)
                    addPlaceholders(items, false, false);

                // leading placeholder at the top of the list
                items.add(0, null);


            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                resetAndRefresh();

                if (!(getParentFragment() instanceof FeedHostFragment)) {
                    updateTitle();
                }

                // An attached adapter just takes the new list; otherwise setupLayout with reset
                // true creates and configures one.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);

                } else {
                    setupLayout(true, items, false, false);
                }

                // A count of 1 means only the leading null is left, so the empty view is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // Clearing the field lets the next reloadModules start at once.
            loadTask = null;
        }
    }

    public void markAllRead() {
        try {
            // Only the positive button starts the task; the negative button uses the same listener
            // and does nothing.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };
            // The confirmation dialog is shown only when the setting asks for it.
            if (appContext.settings.isConfirmMarkAllRead()) {

                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules mark the whole module read by id. A FeedQuery
                // module marks the results of its stored query, and anything else is handled in
                // the else branch below.
                if (module == null || !module.getType().equals("Feed") && !module.getType().equals("Media") && !module.getType().equals("FeedGroup")) {
                    if (module != null && module.getType().equals("FeedQuery")) {
                        for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                                // Finds the stored SQL whose ModuleId matches the metadata module
                                // with this module's Guid, runs it once and stops at the first
                                // match.
                                if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                    appContext.database.markQueryRead(metadataModuleFeedSql.Query);
                                    return null;
                                }
                            }
                        }
                    } else {
                        // For other module types, and with no module, only the items paged into
                        // the adapter are marked, placeholders included.
                        List<FeedItem> feedItems = adapter.getItems();
                        appContext.database.markFeedItemsRead(feedItems);
                    }
                } else {
                    appContext.database.markModuleRead(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

                if (!isAdded()) return;

                // Reloads so hidden or restyled read items update, then clears the spinner and
                // refreshes the activity's counters.
                reloadModules();

                resetAndRefresh();
                mainActivity.updateCounters();
        }
    }

    /**
     * Hands the dialog this fragment as its listener, so a chosen layout comes back through
     * onLayoutSelected.
     */
    public final void showLayoutDialog() {
        LayoutDialogFragment dialogFragment = LayoutDialogFragment.newInstance();
        dialogFragment.moduleId = moduleId;
        dialogFragment.module = module;
        dialogFragment.listener = this;
        dialogFragment.show(getActivity().getSupportFragmentManager(), "LayoutDialogFragment");
        dialogFragment.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    @Override
    public void onLayoutSelected(String layout) {
        // Sets the new layout on the module in memory. Placeholders are redone for it because each
        // layout spaces them differently.
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        if (!appContext.isPremium) {
            addPlaceholders(items, true, false);
            items.add(0, null);
        }
        // Removing both adapter and manager forces setupLayout to build them again, with reset and
        // refreshing set to true.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true,items,false,true);

        // As in the reload tasks, a count of 1 means only the leading null is left.
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    // Inserts null placeholder entries into the list at regular intervals
    public final void addPlaceholders(List<FeedItem> feedItems, boolean deviceChange, boolean appendMode) {
        // Mutates feedItems in place. deviceChange first removes every null, so the list can be
        // spaced again for a new layout; callers then put back the leading null.
        if (deviceChange) {
            Iterator<FeedItem> iter = feedItems.iterator();
            while (iter.hasNext()) {
                FeedItem feedItem = iter.next();
                if (feedItem == null) {
                    iter.remove();
                }
            }
        }
        // Default spacing of 10 real items between placeholders, used by the list and card
        // layouts.
        int interval = 10;

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;

        int columns = 1;
        int firstIndex;

        Activity ctx = getActivity();
        if (ctx != null) {
            // The first placeholder goes after the first row: index 1 in one column, 2 in two
            // columns. The width thresholds match setupLayout.
            if (dpWidth >= (640 + (sidePadding * 2)  + 20)) {
                columns = 2;
                firstIndex = 2;
            } else {
                firstIndex = 1;
            }
            if (dpWidth >= (960 + (sidePadding * 2)  + 20)) {
                columns = 2;
                firstIndex = 2;
            }
        } else {
            firstIndex = 1;
        }

        if (module != null) {

            // Handle invalid layout
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.settings.getDefaultLayout());
            }

            if (!module.getLayout().equals("GRID") && !module.getLayout().equals("GRID_COMPACT") && !module.getLayout().equals("TILE")) {
                // Magazine X2 and X3 multiply the columns, space placeholders five rows apart and
                // put the first one after the first row. For example, X3 on one column gives
                // columns 3, interval 15 and first index 3. Plain and FLAT magazine keep interval
                // 10.
                if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                        || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")
                ) {
                    if (module.getLayout().contains("FLAT")) {
                        if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                            columns *= 2;
                            interval = columns * 5;
                        } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                            columns *= 3;
                            interval = columns * 5;
                        }
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        columns *= 2;
                        interval = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        columns *= 3;
                        interval = columns * 5;
                    }
                    firstIndex = columns;
                }
            } else {
                // Grids have three items per column per row. For example, one column gives first
                // index 3 and interval 15; TILE on one column gives 2 and 10.
                firstIndex = columns * 3;
                interval = firstIndex * 5;
                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    interval = columns * 5;
                    firstIndex = columns;
                }
            }
        }
        if (appendMode && !deviceChange) {
            // Continues the spacing across pages. Example with first index 1 and interval 10: an
            // adapter of 56 entries gives (56 - 1 - 2) % 11 = 9, so the first null goes at index 1
            // of the new page, ten real rows after the last placeholder.
            int offset = (adapter.getItems().size() - firstIndex - 2) % (interval + 1);
            if (feedItems != null) {
                for (int i = interval - offset; i <= feedItems.size(); i++, i += interval) {
                    feedItems.add(i, null);
                }
            }
        } else if (feedItems != null) {
            // The step is interval + 1 because each insert shifts the rest. Example with first
            // index 1 and interval 10 on 25 items: nulls go to 1, 12 and 23. Since the bound is
            // inclusive, a list whose size reaches an insert index ends with a placeholder.
            for (int i = firstIndex; i <= feedItems.size(); i++, i += interval) {
                feedItems.add(i, null);
            }
        }
    }

    /**
     * Deletes one item. With showUndo true it removes the row at once and offers undo; the undo
     * path re-runs this task with showUndo false.
     */
    public class DeleteTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public final boolean showUndo;

        public DeleteTask(FeedItem feedItem, boolean showUndo) {
            this.feedItem = feedItem;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
                // A feed without metadata allows deletion; otherwise its IsAllowDelete flag
                // decides.
                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete)
                    appContext.database.setFeedItemDeleted(feedItem, showUndo);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
                if (!isAdded()) return;
                // The row is removed from the adapter and from its list, so the item disappears
                // without a reload.
                if (showUndo) {
                    adapter.removeItem(feedItem);
                    List<FeedItem> items = adapter.getItems();
                    if(appContext.feedCache != null) {
                        if (items != null) {
                            items.remove(feedItem);
                        }
                    }

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeSettings.applyTo(snackbar);
                    // Undo runs a new DeleteTask with showUndo false, which writes that flag to
                    // the database and reloads the list after 500 ms.
                    snackbar.setAction(R.string.undo, undoDelete);
                    snackbar.show();
                    mainActivity.updateAds();

                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // do refresh
                            reloadModules();
                        }
                    }, 500);
                }

                resetAndRefresh();

                mainActivity.updateCounters();
        }

        private View.OnClickListener undoDelete = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DeleteTask(feedItem, false).execute();
            }
        };
    }

    /**
     * Scrolls so the item with lastFeedItemId sits offset positions below the top. The id is
     * cleared in finally, so it applies at most once, even on failure.
     */
    public final void scrollToLastItem(final int offset) {
        try {
            if (lastFeedItemId == null || adapter == null) return;
            // The search goes through every entry; null rows are skipped, and each match scrolls.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                FeedItem feedItem = adapter.getItem(i);
                if (feedItem != null && feedItem.getFeedItemId().equals(lastFeedItemId)) {
                    recyclerView.getLayoutManager().scrollToPosition(i - offset);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } finally {
            // reset after scroll
            lastFeedItemId = null;
        }
    }


    @Override
    public void onBroadcast(Intent intent) {
        try {
            // Broadcasts that arrive while the fragment is not visible are ignored.
            if (isVisible()) {
                reloadModules();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Deletes many items and reports how many. With no list given it gathers the current view's
     * items itself; the undo path passes the same list back with showUndo false.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        public int count = 0;
        public final boolean showUndo;
        public List<FeedItem> items;
        public List<FeedItem> deleteItems;
        public boolean onlyRead;
        public boolean hasItems;

        public DeleteAllTask(List<FeedItem> deleteItems, boolean showUndo, boolean onlyRead) {
            this.showUndo = showUndo;
            // hasItems records whether the caller supplied the list, so doInBackground knows
            // whether to query.
            if (deleteItems == null) {
                this.deleteItems = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                hasItems = false;
            } else {
                this.deleteItems = deleteItems;
                this.onlyRead = onlyRead;
                hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Collect the items to delete when none were given
                if (!hasItems) {
                    // The 50000 limit reads in one query what the current view can show, ignoring
                    // paging.
                    switch (displayType) {
                        case Search:
                            items = appContext.database.searchFeedItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            items = appContext.feedCache.getFeedItems(module, 50000L, 0L);
                            break;
                        case All:
                            items = appContext.database.getFeedItems(50000L, 0L);
                            break;
                        case Module:
                            items = appContext.database.getFeedItemsByModule(moduleId, 50000L, 0L);
                            break;
                        case Media:
                            items = appContext.database.getFeedItemsByModule(moduleId, 50000L, 0L);
                            break;
                        case Download:
                            items = appContext.database.getFeedItemsByQuery("EnclosureLink is not null AND IsDeleted = 0", getDownloadItemIds(), 50000L, 0L);
                            break;
                        case FeedGroup:
                            FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (feedGroup != null && feedGroup.feedIds != null && feedGroup.feedIds.size() > 0)
                                items = appContext.database.getFeedItemsByGroup(feedGroup, 50000L, 0L);
                            break;
                        default:
                            break;
                    }
                    // Starred items are never collected. With onlyRead only read items qualify,
                    // and the feed's metadata must allow deletion.
                    for (FeedItem item : items) {
                        if (!onlyRead || item.getIsRead()) {
                            if (!item.getIsStar()) {
                                MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(item.getFeed().getFeedId());
                                if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete)
                                    deleteItems.add(item);
                            }
                        }
                    }
                }
                if (deleteItems != null) {
                    // count is what the database reports as changed, and it feeds the snackbar
                    // text.
                    count = appContext.database.setFeedItemsDeleted(deleteItems, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                // Both paths reload. Only the first run with showUndo shows the count and an undo
                // action.
                if (showUndo) {
                    reloadModules();

                    resetAndRefresh();
                    mainActivity.updateCounters();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), count + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeSettings.applyTo(snackbar);
                    snackbar.setAction(R.string.undo, undoDelete);
                    snackbar.show();
                    mainActivity.updateAds();

                } else {
                    reloadModules();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        private View.OnClickListener undoDelete = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo reuses the collected list, so exactly the deleted items are handled again.
                new DeleteAllTask(deleteItems, false, onlyRead).execute();
            }
        };
    }

    /**
     * Unsubscribes moduleId, lets the database clean up, then pops this screen off the back stack.
     */
    public class DeleteFeedsTask extends BackgroundTask<Void, Void, Void> {

        public DeleteFeedsTask() {
        }

        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
                if (!isAdded()) return;
                getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Builds a bottom-sheet menu for the item at position. Entries are hidden by permissions,
     * module type and the item's download state. The menu is not shown for modules that are null,
     * for previews or for placeholder rows.
     */
    public final void showItemMenu(int position) {
        if (module == null) {
            return;
        }
        if (displayType == DisplayType.Preview) {
            return;
        }
        FeedItem feedItem = getItemAt(toPosition(position));
        if (feedItem == null) {
            return;
        }
        MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed().getFeedId());
        int style = appContext.themeSettings.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        MenuBottomSheetDialog dialog = new MenuBottomSheetDialog(getActivity(), style);
        MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet is dismissed before the action, so no action runs with the menu still
                // open.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                }
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                }
                if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannel(position);
                    return true;
                }
                // Toggle played reaches the final return true without its own return.
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else {
                    if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                        deleteItem(position);
                        return true;
                    }
                    if (item.getItemId() == R.id.menu_media_download) {
                        downloadItem(position);
                        return true;
                    }
                    if (item.getItemId() == R.id.menu_delete) {
                        appContext.playbackManager.removeDownload(feedItem);
                        adapter.refreshItem(feedItem);
                        return true;
                    }
                    if (item.getItemId() == R.id.menu_resume) {
                        appContext.playbackManager.resumeDownload(feedItem);
                        adapter.refreshItem(feedItem);
                        return true;
                    }
                    if (item.getItemId() == R.id.menu_pause) {
                        appContext.playbackManager.pauseDownload(feedItem);
                        adapter.refreshItem(feedItem);
                    }
                }
                return true;
            }
        }, appContext.themeSettings.isDarkTheme());

        // menu entries to hide
        List<Integer> hiddenItems = new ArrayList<>();
        // Delete is hidden when the feed's metadata forbids it, or when the app disallows deletion
        // for a feed that has metadata.
        if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            hiddenItems.add(R.id.feeditem_context_menu_delete);
        }
        // Going to the channel only makes sense for mixed lists from FeedQuery or FeedGroup
        // modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            hiddenItems.add(R.id.feeditem_context_menu_goto_channel);
        }
        if (feedItem.getEnclosureLink() != null) {
            // An item with an enclosure needs the download manager; without it no menu is shown.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            // With no download only Download stays. Downloading hides Resume; failed, stopped or
            // queued hide Pause; completed hides both.
            if (download == null) {
                hiddenItems.add(R.id.menu_resume);
                hiddenItems.add(R.id.menu_pause);
                hiddenItems.add(R.id.menu_delete);
            } else {
                hiddenItems.add(R.id.menu_media_download);
                // downloading
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenItems.add(R.id.menu_resume);
                }
                // failed, stopped or queued
                // States not tested here, such as removing or restarting, leave both pause and
                // resume visible.
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    hiddenItems.add(R.id.menu_pause);
                }
                // completed
                if (download.state == Download.STATE_COMPLETED) {
                    hiddenItems.add(R.id.menu_resume);
                    hiddenItems.add(R.id.menu_pause);
                }
            }
        } else {
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
            hiddenItems.add(R.id.feeditem_context_menu_toggle_played);
        }
        boolean hideDownload;
        // menu_download is hidden when a download already exists or when there is no enclosure.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            hideDownload = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl()) != null;
        } else {
            hideDownload = true;
        }
        if (hideDownload) {
            hiddenItems.add(R.id.menu_download);
        }
        // The app-wide setting removes every podcast download entry, whatever the state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenItems.add(R.id.menu_resume);
            hiddenItems.add(R.id.menu_pause);
            hiddenItems.add(R.id.menu_delete);
            hiddenItems.add(R.id.menu_media_download);
        }
        menuView.inflateMenu(R.menu.feeditem_context_menu, hiddenItems);
        if (appContext.themeSettings.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) dialogInterface)
                        .findViewById(com.google.android.material.R.id.design_bottom_sheet));
                // Opens the sheet fully expanded and skips the collapsed state when it is dragged
                // down.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(menuView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void registerDownloadReceiverUnused() {
    }

    public final void unregisterDownloadReceiver() {
        // Expects registerDownloadReceiver to have run since the last unregister.
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Collects the ids of every tracked download by parsing each request id as a Long. Download
     * mode passes these ids to its query.
     */
    public final List<Long> getDownloadItemIds() {
        List<Long> itemIds = new ArrayList<Long>();
        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        for (Map.Entry<Uri, Download> entry : exoDownloadTracker.getDownloads().entrySet()) {
            Download download = entry.getValue();
            if ( download != null && download.request  != null)
                itemIds.add(Long.valueOf(download.request.id));
        }
        return itemIds;
    }

    /**
     * Toggles an item between played and unplayed using its playback position and read flag.
     */
    public class PlayedToggleTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public PlayedToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A finished item, such as duration 300 at position 300, is reset to 0 and marked
                // unread.
                if (feedItem.getEnclosureCurrentPosition() != null  && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.database.setFeedItemRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosureCurrentPosition(feedItem.getFeedItemId(), 0);
                } else {
                    // Otherwise, with a known duration such as 300 at position 120, the position
                    // jumps to 300 and the item is marked read.
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.database.setFeedItemRead(feedItem, true);
                        }
                    } else if (feedItem.getEnclosureCurrentPosition()!= null && feedItem.getEnclosureCurrentPosition() > 0) {
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            appContext.database.setFeedItemRead(feedItem, false);
                        }
                    } else {
                        feedItem.setEnclosureCurrentPosition(1);
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.database.setFeedItemRead(feedItem, true);
                        }
                    }
                    // One write persists whichever position the branches above chose.
                    appContext.database.setEnclosureCurrentPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
                resetAndRefresh();
                // Rebinds only this item's row with the updated flags, then updates the activity's
                // counters.
                adapter.refreshItem(feedItem);

                mainActivity.updateCounters();


        }
    }

    /**
     * Flips the read flag in memory and in the database, then rebinds the row and updates the
     * counters.
     */
    public class ReadToggleTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public ReadToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.database.setFeedItemRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    appContext.database.setFeedItemRead(feedItem, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
                resetAndRefresh();
                adapter.refreshItem(feedItem);
                mainActivity.updateCounters();
        }
    }

    /**
     * Flips the star flag in memory and in the database. When the setting asks for it, starring
     * also marks the item unread.
     */
    public class StarToggleTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int position;

        public StarToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showRefreshDelayed();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // onPreExecute may have found no item at position; the task then writes nothing.
                if (feedItem == null) return null;
                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.database.setFeedItemStarred(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.database.setFeedItemStarred(feedItem.getFeedItemId(), true);

                    if (appContext.settings.isMarkUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.database.setFeedItemRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
                resetAndRefresh();
                adapter.refreshItem(feedItem);
        }
    }

    public final void gotoChannel(final int position) {
        new GotoChannelTask(position).execute();
    }

    /**
     * Looks up the module that owns the item's feed and opens it through the activity.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        /**
         * This field hides the fragment's own module, so the lookup here never changes the list's
         * module.
         */
        public Module module;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                showRefreshDelayed();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem feedItem = adapter.getItem(position);
                if (feedItem != null && feedItem.getFeed() != null) {
                    // The feed is taken from feedsById by id, and its moduleId picks the module to
                    // load.
                    Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                    if (feed != null) {
                        module = appContext.database.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Implemented by the host activity, as onAttach requires. It receives the full list with its
     * nulls, the display mode and the paging state, so it can show the chosen item and keep paging
     * from where this list stopped.
     */
    public interface ItemListener {
        void onItemSelected(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

}
