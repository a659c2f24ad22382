/*
 * Shows one forum module's topics as a paged list, in a display mode taken from the fragment
 * arguments; in Subscribed mode it also shows subscribed forums. onActivityCreated reads the
 * arguments, builds the list with an optional spacer header and a loading footer, and starts a
 * TopicLoadTask. Each task fetches page pageIndex + 1, and its onPostExecute turns the results
 * into ForumListItem rows, appends them to TopicAdapter, advances pageIndex and removes the footer
 * once a page comes back short. Reaching the end of the list loads the next page. Pull-to-refresh,
 * the refresh menu item and a successful return from the new-topic screen reload from the start,
 * after resetting pageIndex to -1 and hasMore to true. The listeners and the task share the
 * loading, hasMore and pageIndex fields, and headerCount converts list positions into adapter
 * indexes; a tapped topic goes to the host activity's listener, and a tapped forum goes through
 * the parent fragment's child fragment manager.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.psc.memory.codes.R;

import app.core.common.AppTypes.AnalyticsScreen;
import app.core.common.AppTypes.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumListItem;
import app.data.model.ForumModule;
import app.core.data.forum.TopicItem;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumService;
import app.core.helper.BackgroundTask;
import app.core.helper.ColorShades;
import app.core.helper.MenuIconTinter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is its own search-view listener, pull-to-refresh listener and scroll-callback
 * target, so each of these is wired by passing this.
 */
public class ForumTopicFragment extends Fragment implements
        SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks {
    /**
     * Application object, cast in onCreate, through which the database, the forum service, the
     * settings, the analytics and the playback manager are reached.
     */
    private ApplicationContext appContext;
    Module module;
    /**
     * Forum state for moduleId. Its sign-in, guest-search and read-tracking flags drive the menus
     * and row colours. Its config and user fields decide whether the loader loads the config and
     * signs in first.
     */
    ForumModule moduleData;
    /**
     * Read from ARG_MODULE_ID; Bundle.getLong gives 0 when the key is absent. It is passed to
     * every service call and to every activity or fragment this screen starts.
     */
    private long moduleId = 0;
    private ObservableListView listView;
    private TopicAdapter adapter;
    private TopicLoadTask loadTask;
    /**
     * Picks which service call doInBackground makes. If ARG_DISPLAY_MODE is absent it stays null,
     * no branch runs, topics and forums stay null, and onPostExecute shows the empty view.
     */
    private DisplayMode displayMode;
    private TextView emptyView;
    /**
     * userName and userId are read only by the Participated, StartedBy and RepliedBy fetches.
     */
    String userName;
    String userId;
    /**
     * Used by the Browse fetches and sent to the new-topic screen. It stays as it was when the
     * ARG_FORUM_ID key is absent.
     */
    String forumId;
    private MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Created with the fragment and bound to that thread's looper; onRefresh uses it to stop the
     * swipe spinner after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreateOptionsMenu. The app-bar search text set up in onResume expands it, and
     * onQueryTextSubmit collapses it.
     */
    MenuItem searchMenuItem = null;

    private SearchView mSearchView;
    /**
     * Read from ARG_SEARCH_QUERY and used only by the Search fetch.
     */
    String searchQuery;
    private FloatingActionButton newTopicButton;

    /**
     * Number of header views on listView, either 0 or 1. List positions count headers and adapter
     * indexes do not, so handlers subtract it. For example, with the spacer header present, a tap
     * at list position 3 opens adapter item 2.
     */
    int headerCount = 0;

    /**
     * Implemented by the host activity, which receives the module, forum and topic ids of a tapped
     * topic.
     */
    public interface ForumNavigationListener{
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }
    ForumNavigationListener navigationListener = null;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            navigationListener = (ForumNavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ForumNavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Init
            Bundle arguments = getArguments();
            // Each argument is read again every time this runs, so a recreated view picks up the
            // same arguments.
            moduleId = arguments.getLong("ARG_MODULE_ID");
            userName = arguments.getString("ARG_USER_NAME");
            userId = arguments.getString("ARG_USER_ID");
            searchQuery = arguments.getString("ARG_SEARCH_QUERY");
            module = appContext.database.getModule(moduleId);
            moduleData = appContext.forumService.getForumModule(moduleId);

            // The cast fails for a serializable value that is not a DisplayMode, and the catch
            // below then logs it.
            displayMode = (DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE");
            if (arguments.containsKey("ARG_FORUM_ID"))
                forumId = arguments.getString("ARG_FORUM_ID");

            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);

            // Reset before counting because a kept instance can run this again with a new view,
            // and the count must match the new list's headers.
            headerCount = 0;

            // header view
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                // The spacer header is added only under ForumSearchActivity or MainActivity, so
                // that rows start below the toolbar.
                headerCount++;
                int toolbarExtraHeightDp = 0;
                if (getActivity() instanceof  MainActivity) toolbarExtraHeightDp = 50;
                headerView = new View(getActivity());
                // Height is the action bar height plus dpToPx of 54 under MainActivity (4 + 50) or
                // of 4 under ForumSearchActivity.
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, (4 + toolbarExtraHeightDp))));
                // The minimum height is the bare action bar height, without the extra dp.
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Up and down scroll gestures are reported to onUpOrCancelMotionEvent.
            listView.setScrollViewCallbacks(this);

            // Setup new thread button
            newTopicButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            // Both colours come from the theme string; the pressed colour is the normal colour
            // passed through adjustBrightness with 0.2. A string that Color.parseColor rejects is
            // logged, and the button keeps its default colours.
            try {
                newTopicButton.setColorNormal(Color.parseColor(appContext.themeSettings.getTheme().FloatActionButtonBgColor));
                newTopicButton.setColorPressed(ColorShades.adjustBrightness(Color.parseColor(appContext.themeSettings.getTheme().FloatActionButtonBgColor), 0.2d));
            }
            catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // canPostTopic is only set in onCreateOptionsMenu. Until that runs it holds its
            // initial false, which hides the button here.
            if (canPostTopic) {
                newTopicButton.setVisibility(View.VISIBLE);
                newTopicButton.show(false);
            } else {
                newTopicButton.setVisibility(View.GONE);
                newTopicButton.hide(false);
            }

            // Does the same as the new-thread menu item. Without a sign-in it opens the sign-in
            // screen. Otherwise it opens the new-topic screen for a result, so that
            // onActivityResult can reload after a post.
            newTopicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!moduleData.isSignedIn()) {
                        Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                        signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(signInIntent);
                    } else {
                        Intent newThreadIntent = new Intent(appContext, ForumNewTopicActivity.class);
                        newThreadIntent.putExtra("ARG_MODULE_ID", moduleId);
                        newThreadIntent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(newThreadIntent, ACTIVITY_REQUEST_CODE_NEW_TOPIC);
                    }
                }
            });

            // Both views start hidden, and the first load result decides which one is shown.
            // Meanwhile only the progress bar is visible.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // A long press on a row then goes to onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);

            // Set List Color
            if (this.appContext.themeSettings.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Click event for single list row
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // getItemAtPosition counts the header, so it is given the raw list position.
                    // openForum and openTopic index the adapter, so they are given the position
                    // minus headerCount.
                    ForumListItem item = (ForumListItem) parent
                            .getItemAtPosition(position);
                    if (item.type == ForumListItem.ForumListItemType.Forum)
                        openForum(position - headerCount);
                    else
                        openTopic(position - headerCount);
                }
            });

            // Load more when the end of the list is reached
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row, footer included, is on screen. For example, with 1
                    // header, 20 topics and the footer, totalItemCount is 22, and firstVisibleItem
                    // 15 with 7 visible gives 22. The loading flag and the FINISHED check keep two
                    // page loads from overlapping.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadTask = new TopicLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The footer is the loading row under the list. It is not selectable, and
            // onPostExecute removes it once hasMore turns false. The reload paths add it back when
            // the list has no footer.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // The fragment instance, with its adapter and task, can outlive its view. A running
            // task attaches the adapter to the current list view when it finishes. A finished one
            // only needs the kept adapter put on the new list view, without fetching again, and
            // the progress bar, which the layout shows, hidden.
            if (loadTask == null) {
                // First creation: nothing is loaded yet, so page 0 is requested.
                loadTask = new TopicLoadTask();
                loadTask.execute();
            } else {
                // A task that is still running is left alone here; its onPostExecute attaches the
                // adapter.
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    view.findViewById(R.id.progress).setVisibility(View.GONE);
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Spacer view created in onActivityCreated and added as the list header.
     */
    View headerView;
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try
        {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.searchSettings.getSearchMode() == 1)
            {
                searchMenuItem.setVisible(true);
            }

            // Every path of this check sets the search item's visibility. So it ends up visible
            // only when the user is signed in or guest search is enabled, and the host is
            // MainActivity.
            if (moduleData.isSignedIn() || moduleData.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    // The action view of the search item is the SearchView that setupSearchView
                    // configures.
                    mSearchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            // menu_refresh
            final MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            final MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);
            // The new-thread item and the floating button appear only in Browse mode, because only
            // that mode has a forumId to post into.
            menuNewThread.setVisible(displayMode == DisplayMode.Browse);
            canPostTopic = displayMode == DisplayMode.Browse;
            if (canPostTopic) newTopicButton.show(false);
            else newTopicButton.hide(false);

            // A white contrast means the action bar is dark. Icons are tinted white then, grey
            // otherwise.
            int contrastColor = ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor);
            if (contrastColor == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuRefresh, R.color.white);
                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewThread, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);
                menuNewThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, menuNewThread, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // The subscribe toggle is never offered in the options menu; it is offered on a row's
            // long-press menu instead.
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Configures the SearchView with a hint and locale text direction, and with the searchable
     * info of the host activity when the search service is available. This fragment receives the
     * submit and close events.
     */
    private void setupSearchView() {
        try {
            mSearchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            mSearchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            mSearchView.setIconifiedByDefault(true);
            mSearchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                mSearchView.setSearchableInfo(info);
            }

            mSearchView.setOnQueryTextListener(this);
            mSearchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; onViewCreated and onActivityCreated then look up the list,
        // the empty text, the progress bar, the swipe container and the button by id.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // info.position counts the header, so headerCount is subtracted to index the adapter.
            // Forum rows are built without a title, so for them no header title is set.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumListItem item = adapter.getItem(info.position - headerCount);
            String name = item.title;
            if (name != null)
                menu.setHeaderTitle(name);

            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);

            // Disable Toggle Subscribe
            MenuItem menuSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
             // Subscribing needs a signed-in user, so the option is hidden for anyone else.
             if (!moduleData.isSignedIn())
                menuSubscribe.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-item events are offered to each fragment in turn. Only the fragment the user
        // sees handles them, and the others return false so that the event is passed on.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // toggleSubscription is given the raw list position and subtracts headerCount
                    // itself. shareTopic is given the adapter index.
                    toggleSubscription(info.position);
                    return true;
                }
                if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                }
                if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                }
                if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                }
                if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return super.onContextItemSelected(item);
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Enable Refresh
        MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        // Runs each time the menu is about to be shown, so refresh is enabled again every time.
        menuRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        appContext.analytics.trackScreen(AnalyticsScreen.FeedArticleView);

        // The app-bar search text, when the host layout has one, opens the search action view on
        // tap. It is shown only when the search mode is 2.
        final TextView searchTextView = (TextView)getActivity().findViewById(R.id.app_bar_search);
        if (searchTextView != null) {
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.searchSettings.getSearchMode() == 2)
                searchTextView.setVisibility(View.VISIBLE);
            else
                searchTextView.setVisibility(View.GONE);
        }

        // Makes this fragment's option items shown again.
        setMenuVisibility(true);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_FIRST_USER from the new-topic screen reloads the list; any other result code
        // leaves it as it is.
        if (requestCode == ACTIVITY_REQUEST_CODE_NEW_TOPIC) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // Refresh
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // pageIndex -1 makes the next task fetch page 0, which in Browse mode also fetches
                // sticky topics and announcements again.
                pageIndex = -1;
                hasMore = true;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Same flow as the floating button's click handler.
        if (id == R.id.menu_new_thread) {
            if (!moduleData.isSignedIn()) {
                Intent signInIntent = new Intent(appContext, ForumSignInActivity.class);
                signInIntent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(signInIntent);
            } else {
                Intent newThreadIntent = new Intent(appContext, ForumNewTopicActivity.class);
                newThreadIntent.putExtra("ARG_MODULE_ID", moduleId);
                newThreadIntent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(newThreadIntent, ACTIVITY_REQUEST_CODE_NEW_TOPIC);
            }
        }

        if (id == R.id.menu_refresh) {
            // A refresh request while a task is running is ignored, so two tasks never append
            // pages at the same time.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

                if (displayMode == DisplayMode.Subscribed) {
                    // In Subscribed mode, clearSubscriptions is called before the reload starts.
                    appContext.forumService.clearSubscriptions(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                // Reset for a reload from the start. For example, after three loaded pages
                // pageIndex is 2; setting it to -1 makes the new task request page 0.
                pageIndex = -1;
                hasMore = true;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is handed to ForumSearchActivity with this module's id rather than used in
        // this list.
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(searchIntent);

        // The expanded search field is collapsed so that it is closed when the user comes back.
        if((searchMenuItem != null) && (searchMenuItem.isActionViewExpanded()))
            searchMenuItem.collapseActionView();

        // true tells the SearchView the submit was handled, so it does not start its own search
        // intent.
        return true;
    }

    @Override
    public boolean onClose() {
        // false keeps the SearchView's default close behaviour.
        return false;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is stopped after 1000 ms whether or not loading has finished. Because
        // the adapter is cleared below, onPreExecute shows the list's progress bar for the rest of
        // the load.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000L);
        // A swipe while a task is running only shows the spinner for a second and changes nothing
        // else.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumService.clearSubscriptions(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            pageIndex = -1;
            hasMore = true;
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner offset is the action bar height plus 50 dp, and the start and end margins
        // are added to that. This puts the spinner below the toolbar, as the header view does for
        // the rows.
        int actionBarSize = getActionBarHeight() + DensityUtils.dpToPx(getContext(), 50.0f);
        swipeRefresh.setProgressViewOffset(false,
                actionBarSize + progressBarStartMargin,
                actionBarSize + progressBarEndMargin);

        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        // The background matches the light or dark theme so that the empty area around the cards
        // matches the rows.
        if (appContext.themeSettings.isDarkTheme())
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        else
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }

    /**
     * Reads actionBarSize from the activity theme in pixels. If the theme has no value the result
     * is -1, and the header heights built from it become one pixel shorter.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = {R.attr.actionBarSize};
        TypedArray values = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = values.getDimensionPixelSize(0, -1); // -1 is a default value
        // The TypedArray is recycled once the one value is read.
        values.recycle();

        return actionBarHeight;
    }

    /**
     * Inflated in onActivityCreated only while hasMore is true. onPostExecute removes it once
     * there are no more pages, and the reload paths add it back.
     */
    View footerView = null;
    /**
     * Turned false by a short page, and by the StartedBy and RepliedBy modes, which fetch
     * everything in one call. While it is false, onScroll starts no more loads.
     */
    boolean hasMore = true;
    /**
     * True from onPreExecute until onPostExecute finishes a result branch; onScroll does not load
     * while it is set.
     */
    boolean loading = false;
    /**
     * Index of the last page applied to the adapter; -1 means none. Each task requests pageIndex +
     * 1, and only a successful onPostExecute increments it.
     */
    int pageIndex = -1;
    /**
     * A page with fewer than 20 topics ends paging. On page 0 the sticky topics and announcements
     * are added before that check. So 15 normal topics plus 5 stickies count as 20, and paging
     * continues.
     */
    int pageSize = 20;
    int loadOffset = 0;
    MainActivity mainActivity = null;

    /**
     * Request code used when starting the new-topic screen and matched in onActivityResult.
     */
    private final static int ACTIVITY_REQUEST_CODE_NEW_TOPIC = 4;
    /**
     * True only in Browse mode once onCreateOptionsMenu has run. It gates the floating button both
     * at setup and while scrolling.
     */
    private boolean canPostTopic = false;

    /**
     * Loads one page per instance and keeps the fetched lists in its own fields until
     * onPostExecute merges them. A finished task cannot be reused, so each load creates a new one.
     */
    private class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Starts true; only the StartedBy and RepliedBy results can set it and errorMessage.
         */
        boolean success = true;
        String errorMessage;

        private List<TopicItem> topics;
        private List<TopicItem> stickyTopics;
        private List<TopicItem> announcements;
        private List<ForumItem> forums;

        public TopicLoadTask() {
        }

        @Override
        public void onPreExecute() {
            loading = true;

            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... arg0) {
            try {
                // Get page number
                int page = pageIndex + 1;

                // A module without a config loads it first. One without a user signs in with the
                // stored username and password unless the service already has a session. It then
                // loads the user before any topic call.
                if (moduleData.config == null)
                    appContext.forumService.loadConfig(moduleId);

                if (moduleData.user == null) {
                    // Ensure the module has credentials
                    if (!appContext.forumService.hasSession()) {
                        String username = appContext.preferences.getUserName(moduleData);
                        String password = appContext.preferences.getPassword(moduleData);
                        appContext.forumService.signIn(username, password);
                    }
                    appContext.forumService.loadUser(moduleId);
                }

                // Populate the forum or subscribed topics
                if (displayMode == DisplayMode.Browse) {
                    // Sticky topics ("TOP") and announcements ("ANN") are requested only with page
                    // 0 and use the same page size. Later pages fetch only normal topics, which
                    // are requested with an empty type.
                    if (page == 0) {
                        // Sticky
                        stickyTopics = appContext.forumService.getTopics(moduleId, forumId, page, pageSize, "TOP");
                        // Announcement
                        announcements = appContext.forumService.getTopics(moduleId, forumId, page, pageSize, "ANN");
                    }
                    // Normal topics
                    topics = appContext.forumService.getTopics(moduleId, forumId, page, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumService.getSubscribedTopics(moduleId, page, pageSize);
                    // The first Subscribed page calls clearSubscriptions and fetches the
                    // subscribed forums, which onPostExecute puts at the top as forum rows. Later
                    // pages leave forums null.
                    if (page == 0) {
                        appContext.forumService.clearSubscriptions(moduleId);
                        forums = appContext.forumService.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    // Get participated topics of the user
                    topics = appContext.forumService.getParticipatedTopics(moduleId, page, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumService.getUnreadTopics(moduleId, page, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumService.getTimelineTopics(moduleId, page, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // Not paged: one call returns every topic. hasMore is set false, so the footer
                    // is removed and scrolling loads nothing more. A null result leaves topics
                    // null, which shows the empty view.
                    ForumService.ApiResult result = appContext.forumService.getStartedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicItem>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.ApiResult result = appContext.forumService.getRepliedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<TopicItem>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumService.searchTopics(moduleId, page, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // false makes onPostExecute show the standard error toast. pageIndex then stays
                // where it was.
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // A task that outlives the fragment's attachment stops here without touching
                // views.
                if (!isAdded()) {
                    return;
                }

                // Only the StartedBy and RepliedBy branches can reach this path. The server's
                // message is shown when there is one, and rows already loaded stay on screen.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    loading = false;
                    hideProgressBar();
                    return;
                }

                if (result != null && result) {
                    // Check
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        loading = false;
                        hideProgressBar();
                        return;
                    }

                    // Increase page index
                    pageIndex++;

                    // Sticky
                    if (pageIndex == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicItem item : stickyTopics) {
                                if (item.isDeleted)
                                    continue;
                                item.isSticky = true;
                                topics.add(0, item);
                            }
                        }

                        // Announcement
                        if (announcements != null && announcements.size() > 0) {
                            for (TopicItem item : announcements) {
                                if (item.isDeleted)
                                    continue;
                                item.isAnnouncement = true;
                                topics.add(0, item);
                            }
                        }
                    }

                    // Prepare List
                    List<ForumListItem> listItems = new ArrayList<ForumListItem>();
                    if (forums != null && forums.size() > 0) {
                        for (ForumItem item : forums) {
                            ForumListItem listItem = new ForumListItem();
                            listItem.type = ForumListItem.ForumListItemType.Forum;
                            listItem.forumId = item.forumId;
                            listItem.forumName = item.name;
                            listItem.forumDescription = item.description;
                            listItem.isRead = item.isRead;
                            listItem.lastPostTitle = item.lastPostTitle;
                            listItems.add(listItem);
                        }
                    }

                    for (TopicItem item : topics) {
                        ForumListItem listItem = new ForumListItem();
                        listItem.type = ForumListItem.ForumListItemType.Topic;
                        listItem.forumId = item.forumId;
                        listItem.topicId = item.topicId;
                        listItem.title = item.title;
                        listItem.isSticky = item.isSticky;
                        listItem.isAnnouncement = item.isAnnouncement;
                        listItem.isClosed = item.isClosed;
                        listItem.isDeleted = item.isDeleted;
                        listItem.replyCount = item.replyCount;
                        listItem.isRead = item.isRead;
                        listItem.viewCount = item.viewCount;

                        listItem.authorName = item.authorName;
                        listItem.authorDisplayName = item.authorDisplayName;
                        listItem.authorUserName = item.authorUserName;
                        listItem.likeCount = item.likeCount;

                        listItem.date = item.date;
                        listItem.fallbackDate = item.fallbackDate;
                        listItem.shortContent = item.shortContent;
                        listItem.avatarUrl = item.avatarUrl;

                        listItem.isSubscribed = item.isSubscribed;
                        listItem.isHot = item.isHot;

                        listItem.lastPostUserId = item.lastPostUserId;
                        listItem.lastPostTime = item.lastPostTime;

                        listItem.lastPostUserName = item.lastPostUserName;
                        listItem.lastPostSnippet = item.lastPostSnippet;

                        listItem.topicForumName = item.topicForumName;
                        listItem.topicUrl = item.topicUrl;
                        listItem.lastPostId = item.lastPostId;
                        listItems.add(listItem);
                    }

                    // Update Adapter
                    if (adapter == null) {
                        if (appContext.themeSettings.isDarkTheme())
                            adapter = new TopicAdapter(appContext,
                                    R.layout.forum_topic,
                                    listItems, R.layout.forum_topic_item_card_dark);
                        else
                            adapter = new TopicAdapter(appContext,
                                    R.layout.forum_topic,
                                    listItems, R.layout.forum_topic_item_card_light);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(listItems);
                        // A list view created after the adapter, for example after the view was
                        // recreated, has no adapter yet, and it gets the kept one here.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // Check if it still has more data
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }
                    if (!hasMore)
                        listView.removeFooterView(footerView);

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // Only the first page scrolls back to the first row below the header; appended
                    // pages keep the scroll position.
                    if (pageIndex == 0)
                        listView.setSelectionAfterHeaderView();

                    loading = false;
                    hideProgressBar();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Topics already loaded stay shown after a later page fails.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    hideProgressBar();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * position is an adapter index. "-1" is passed as the topic id when opening a forum.
     */
    private void openForum(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            String forumId = item.forumId;
            String topicId = "-1";

            this.navigateToForum(moduleId, forumId, topicId);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only topic rows are opened. The item is stored in forumState before the listener is called,
     * so it is already set when the listener runs.
     */
    private void openTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null)
                return;

            if (item.type != ForumListItem.ForumListItemType.Topic)
                return; // error

            appContext.forumState.selectedItem = item;

            // Return result for fragments
            navigationListener.onForumSelected(moduleId, item.forumId, item.topicId);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Adapter Classes
     **/
    private class TopicAdapter extends ArrayAdapter<ForumListItem> {
        ApplicationContext appContext;
        LayoutInflater inflater;
        private int layoutResId;

        /**
         * layoutResId is the topic card chosen by theme; forum cards are chosen inside getView.
         */
        public TopicAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            appContext = ((ApplicationContext) context.getApplicationContext());
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Must be greater than every ordinal of ForumListItemType, or the ListView rejects the
            // type. Adding a third row type needs this raised.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ForumListItem item = adapter.getItem(position);
            // The row type is the enum ordinal, so the ListView only gives getView recycled rows
            // of the same type.
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row has the same type, so its tag holds a TopicViewHolder with the fields
            // of that branch filled in.
            int type = getItemViewType(position);
            if (type == ForumListItem.ForumListItemType.Forum.ordinal()) {
                try {
                    TopicViewHolder viewHolder = null;
                    if (row == null) {
                        if (appContext.themeSettings.isDarkTheme())
                            row = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        else
                            row = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

                        viewHolder = new TopicViewHolder();

                        viewHolder.forumIconView = (ImageView) row.findViewById(R.id.icon);
                        viewHolder.forumNameView = (TextView) row.findViewById(R.id.title);

                        // Save Tag
                        row.setTag(viewHolder);
                    } else {
                        viewHolder = (TopicViewHolder) row.getTag();
                    }

                    ForumListItem hit = adapter.getItem(position);

                    // Title
                    viewHolder.forumNameView.setText(hit.forumName);

                    // Unread forums are drawn in the footer colour only when read tracking is
                    // enabled and the user is signed in. Otherwise the title colour is used. Name
                    // and icon are tinted alike.
                    if (appContext.themeSettings.isDarkTheme()) {
                        if (moduleData.isReadTrackingEnabled() && moduleData.isSignedIn() && !hit.isRead) {
                            viewHolder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            viewHolder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            viewHolder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            viewHolder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (moduleData.isReadTrackingEnabled() && moduleData.isSignedIn() && !hit.isRead) {
                            viewHolder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            viewHolder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            viewHolder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            viewHolder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    TopicViewHolder viewHolder = null;
                    if (row == null) {
                        row = inflater.inflate(layoutResId, null, false);

                        viewHolder = new TopicViewHolder();

                        viewHolder.titleView = (TextView) row.findViewById(R.id.topictitle);
                        viewHolder.replyNumView = (TextView) row.findViewById(R.id.reply_num);
                        viewHolder.replyIconView = (ImageView) row.findViewById(R.id.reply_icon);
                        viewHolder.breakerView = (ImageView) row.findViewById(R.id.breaker);

                        viewHolder.likeNumView = (TextView) row.findViewById(R.id.like_num);
                        viewHolder.likeIconView = (ImageView) row.findViewById(R.id.like_icon);
                        viewHolder.breakerView3 = (ImageView) row.findViewById(R.id.breaker3);

                        viewHolder.viewNumView = (TextView) row.findViewById(R.id.view_num);
                        viewHolder.viewIconView = (ImageView) row.findViewById(R.id.view_icon);
                        viewHolder.breakerView2 = (ImageView) row.findViewById(R.id.breaker2);
                        viewHolder.subscribeIconView = (ImageView) row.findViewById(R.id.subscribe_icon);

                        viewHolder.authorView = (TextView) row.findViewById(R.id.topicauthor);

                        viewHolder.shortContentView = (TextView) row.findViewById(R.id.shortcontent);

                        viewHolder.timeView = (TextView) row.findViewById(R.id.topictime);

                        viewHolder.avatarView = (SimpleDraweeView) row.findViewById(R.id.usericon);
                        viewHolder.stickyIconView = (ImageView) row.findViewById(R.id.topic_sticky);
                        viewHolder.announcementIconView = (ImageView) row.findViewById(R.id.topic_ann);
                        viewHolder.closeIconView = (ImageView) row.findViewById(R.id.close);

                        viewHolder.forumTitleLayout = (RelativeLayout) row.findViewById(R.id.forumtitle_lay);
                        viewHolder.forumTitleView = (TextView) row.findViewById(R.id.forumtitle);

                        // Save Tag
                        row.setTag(viewHolder);
                    } else {
                        viewHolder = (TopicViewHolder) row.getTag();
                    }

                    ForumListItem hit = adapter.getItem(position);

                    // Title
                    if (appContext.themeSettings.isDarkTheme()) {
                        // Topic titles follow the same unread rule as forum rows.
                        if (moduleData.isReadTrackingEnabled() && moduleData.isSignedIn() && !hit.isRead) {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (moduleData.isReadTrackingEnabled() && moduleData.isSignedIn() && !hit.isRead) {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is set or cleared on every bind. A recycled row
                    // would otherwise keep the line from a deleted topic it showed before.
                    if (hit.isDeleted)
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    else
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    viewHolder.titleView.setText(hit.title);

                    if (appContext.themeSettings.isDarkTheme()) {
                        viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));

                        viewHolder.replyNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.viewNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.likeNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));

                        viewHolder.replyNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.likeNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.viewNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Author name, falling back to display name and user name
                    String authorName = hit.authorName;
                    if (authorName == null)
                        authorName = hit.authorDisplayName;
                    if (authorName == null)
                        authorName = hit.authorUserName;
                    // With no name at all the text is blanked, so a recycled row does not keep the
                    // previous author.
                    if (authorName == null) {
                        viewHolder.authorView.setText("");
                    } else {
                        viewHolder.authorView.setText(authorName);
                    }

                    // View num
                    if (hit.viewCount > 0) {
                        viewHolder.viewNumView.setText(String.valueOf(hit.viewCount));
                        viewHolder.viewNumView.setVisibility(View.VISIBLE);
                        viewHolder.viewIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.viewNumView.setVisibility(View.GONE);
                        viewHolder.viewIconView.setVisibility(View.GONE);
                    }

                    // Reply num
                    if (hit.replyCount > 0) {
                        viewHolder.replyNumView.setText(String.valueOf(hit.replyCount));
                        viewHolder.replyNumView.setVisibility(View.VISIBLE);
                        viewHolder.replyIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.replyNumView.setVisibility(View.GONE);
                        viewHolder.replyIconView.setVisibility(View.GONE);
                    }

                    // Like num
                    if (hit.likeCount > 0) {
                        viewHolder.likeNumView.setText(String.valueOf(hit.likeCount));
                        viewHolder.likeNumView.setVisibility(View.VISIBLE);
                        viewHolder.likeIconView.setVisibility(View.VISIBLE);
                        viewHolder.breakerView3.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.likeNumView.setVisibility(View.GONE);
                        viewHolder.likeIconView.setVisibility(View.GONE);
                        viewHolder.breakerView3.setVisibility(View.GONE);
                    }

                    // Time
                    Date postDate = hit.date;
                    if (postDate == null)
                        postDate = hit.fallbackDate;
                    if (postDate != null) {
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        // A post from today shows only the time, and older posts show the date,
                        // both in the device's time zone. With no date the text is blanked but the
                        // view stays visible.
                        if (DateUtils.isSameDay(postDate, new Date())) {
                            viewHolder.timeView.setText(DateUtils.formatTime(appContext, postDate, TimeZone.getDefault()));
                        } else {
                            viewHolder.timeView.setText(DateUtils.formatDate(appContext, postDate, TimeZone.getDefault()));
                        }
                    } else {
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        viewHolder.timeView.setText("");
                    }

                    // Short content
                    if (hit.shortContent != null && hit.shortContent.length() > 0) {
                        viewHolder.shortContentView.setText(hit.shortContent);
                        viewHolder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.shortContentView.setVisibility(View.GONE);
                    }

                    // Avatar
                    String avatarUrl = hit.avatarUrl;
                    // A non-empty URL loads the avatar from that address. Otherwise the default
                    // avatar for the theme is used.
                    if (avatarUrl != null && avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(hit.avatarUrl);
                        viewHolder.avatarView.setImageURI(uri);
                    } else {
                        if (appContext.themeSettings.isDarkTheme())
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        else
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }

                    // Close
                    if (hit.isClosed)
                        viewHolder.closeIconView.setVisibility(View.VISIBLE);
                    else
                        viewHolder.closeIconView.setVisibility(View.GONE);

                    // Sticky
                    if (hit.isSticky)
                        viewHolder.stickyIconView.setVisibility(View.VISIBLE);
                    else
                        viewHolder.stickyIconView.setVisibility(View.GONE);

                    // Announcement
                    if (hit.isAnnouncement)
                        viewHolder.announcementIconView.setVisibility(View.VISIBLE);
                    else
                        viewHolder.announcementIconView.setVisibility(View.GONE);

                    // breakers
                    viewHolder.breakerView.setVisibility(View.GONE);
                    viewHolder.breakerView2.setVisibility(View.GONE);
                    int visibleBreakers = 0;
                    if (viewHolder.replyNumView.getVisibility() == View.VISIBLE)
                        visibleBreakers++;
                    if (viewHolder.viewNumView.getVisibility() == View.VISIBLE)
                        visibleBreakers++;
                    if (viewHolder.timeView.getVisibility() == View.VISIBLE)
                        visibleBreakers++;
                    if (visibleBreakers == 3) {
                        viewHolder.breakerView.setVisibility(View.VISIBLE);
                        viewHolder.breakerView2.setVisibility(View.VISIBLE);
                    } else if (visibleBreakers == 2) {
                        if (viewHolder.replyNumView.getVisibility() == View.VISIBLE && viewHolder.viewNumView.getVisibility() == View.VISIBLE && viewHolder.timeView.getVisibility() == View.GONE) {
                            viewHolder.breakerView.setVisibility(View.VISIBLE);
                            viewHolder.breakerView2.setVisibility(View.GONE);
                        } else {
                            viewHolder.breakerView.setVisibility(View.GONE);
                            viewHolder.breakerView2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Subscribe
                    if (hit.isSubscribed)
                        viewHolder.subscribeIconView.setVisibility(View.VISIBLE);
                    else
                        viewHolder.subscribeIconView.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }

            return row;
        }
    }

    /**
     * Shared by both row types. Forum rows fill only forumIconView and forumNameView, and topic
     * rows fill the rest.
     */
    private class TopicViewHolder {
        TextView titleView;
        TextView replyNumView;
        TextView likeNumView;
        TextView viewNumView;
        ImageView breakerView;
        ImageView breakerView2;
        ImageView breakerView3;
        ImageView likeIconView;
        ImageView replyIconView;
        ImageView viewIconView;
        ImageView subscribeIconView;
        TextView authorView;
        TextView timeView;
        TextView shortContentView;
        SimpleDraweeView avatarView;
        ImageView stickyIconView;
        ImageView announcementIconView;
        ImageView closeIconView;

        RelativeLayout forumTitleLayout;
        TextView forumTitleView;

        ImageView forumIconView;
        TextView forumNameView;
    }

    /**
     * Toggles one topic's subscription on the server. position is an adapter index, so headers are
     * already excluded.
     */
    private class SubscribeToggleTask extends
            BackgroundTask<Void, Void, ForumService.ApiResult<Void>> {
        private int position;
        private ForumListItem item;

        public SubscribeToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shown before the item check, so a cancelled toggle still shows the bar.
            showProgressBar();

            try {
                item = adapter.getItem(position);
                // Forum rows and missing items cancel the task, so only topics are toggled.
                if (item == null || item.type != ForumListItem.ForumListItemType.Topic) {
                    cancel(false);
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public ForumService.ApiResult<Void> doInBackground(Void... arg0) {
            try {
                // The item's flag is flipped before the request, so a row bound again later shows
                // the new state.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumService.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ApiResult<Void> result) {
            // onPostExecute only hides the bar and reports failure, using the server's message if
            // there is one; it does not change the item or the row.
            hideProgressBar();
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * For example, with the header present, a long press at list position 4 updates the visible
     * child at 4 and toggles adapter item 3.
     */
    private void toggleSubscription(int position) {
        try {
            // The row's icon is switched at once, and the service is updated afterwards in the
            // background. The position is a list position, as getChildViewAt expects; the adapter
            // is indexed without the header rows.
            boolean isSubscribed = adapter.getItem(position - headerCount).isSubscribed;
            if (isSubscribed) {
                // off
                ((ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
            } else {
                // on
                ((ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
            }

            // Update the backend service
            SubscribeToggleTask task = new SubscribeToggleTask(position - headerCount);
            task.execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error er) {
            ErrorLogger.log(er);
        }
    }

    /**
     * position is an adapter index. Non-topic rows are ignored.
     */
    private void shareTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null)
                return;

            if (item.type != ForumListItem.ForumListItemType.Topic)
                return; // error

            String topicUrl = ForumService.buildTopicUrl(moduleData, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // The shared text is the title, a blank line and the topic URL, and the title is also
            // sent as the subject.
            share.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topicUrl);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getString(R.string.share)));

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error er) {
            ErrorLogger.log(er);
        }
    }

    /**
     * Opens a forum either as a list of its subforums or as its topic list. A forum is treated as
     * a parent when its own flag says so or when any forum of the module names it as parent. An
     * unknown forum id does nothing.
     */
    public void navigateToForum(Long moduleId, String forumId, String topicId)
    {
        try
        {
            ForumModule module = appContext.forumService.getForumModule(moduleId);
            ForumItem forum = appContext.forumService.getForum(moduleId, forumId);
            if (forum == null)
                return;

            boolean hasChildren = forum.hasChildren;
            if (hasChildren == false)
            {
                for (ForumItem child : module.forums) {
                    if (child.parentForumId.equals(forumId)) {
                        hasChildren = true;
                        break;
                    }
                }
            }

            // Parent forums open a ForumTopicListFragment in the browse frame, over this list,
            // which is hidden until Back so that it no longer answers the toolbar and the long
            // press. Other forums open a new ForumTopicFragment in Browse mode in the topic frame.
            // Both transactions go to the parent fragment's child manager, so this fragment must
            // be nested. Each target reads its own argument keys.
            if ((hasChildren == true) && (topicId != forumId)) {
                Fragment forumTopicsFragment = new ForumTopicListFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                forumTopicsFragment.setArguments(args);

                FragmentManager childFragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = childFragmentManager.beginTransaction();

                transaction.replace(R.id.forum_browse_root_frame, forumTopicsFragment, "ForumBrowseFragment");
                transaction.hide(this);
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
            else
            {
                    // Start new topic fragment
                    Fragment forumTopicFragment = new ForumTopicFragment();
                    Bundle args = new Bundle();
                    args.putString("ARG_FORUM_ID", forumId);
                    args.putLong("ARG_MODULE_ID", moduleId);
                    args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                    forumTopicFragment.setArguments(args);

                    FragmentManager childFragmentManager = getParentFragment().getChildFragmentManager();
                    FragmentTransaction transaction = childFragmentManager.beginTransaction();

                    transaction.replace(R.id.forum_topic_root_frame, forumTopicFragment, "ForumTopicFragment");
                    transaction.addToBackStack("ForumTopicFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }

    /**
     * index is a list position, headers included. Only on-screen rows exist as children, counted
     * from the first visible one. For example, first visible 10 and index 12 give child 2.
     * Off-screen rows return null.
     */
    public View getChildViewAt(int index) {
        try {
            if (index < listView.getFirstVisiblePosition() || index > listView.getLastVisiblePosition()) {
                return null;
            }
            return listView.getChildAt(index - listView.getFirstVisiblePosition());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return null;
        }
    }

    /**
     * Shows the list's progress bar. With no view, the resulting exception is logged.
     */
    private void showProgressBar() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fades the bar out instead of hiding it at once. ProgressHider makes it GONE when the fade
     * ends. With no view nothing happens.
     */
    private void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressHider(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Only the up and cancel events are used; the scroll offset and the down event are ignored.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * UP hides the floating button, the MainActivity toolbar and the bottom views; DOWN shows
     * them. The button only moves when posting is allowed.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            // The isHidden checks keep a repeated gesture from animating the button again.
            if (canPostTopic && !newTopicButton.isHidden())
                newTopicButton.hide(true);
        } else if (scrollState == ScrollState.DOWN) {
            if (canPostTopic && newTopicButton.isHidden())
                newTopicButton.show(true);
        }

        // The mini player hides and shows together with the toolbar. Under other hosts
        // mainActivity is null, so only the button reacts.
        if (mainActivity != null) {
            if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.playbackManager.showMiniPlayer();
                }
            } else if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.playbackManager.hideMiniPlayer();
                }
            }
        }
    }

    /**
     * A view animation does not change a view's visibility, so the bar is set to GONE when the
     * fade ends. Without this it would come back after the animation.
     */
    private class ProgressHider implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHider(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hide
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
