/*
 * Shows a tweet timeline for one configured module in a scroll-aware list. onCreate caches the
 * activity, the application context and a callback that switches between the list and the empty
 * view. onViewCreated loads the module from the "ModuleId" argument, colours the action bar title,
 * wires the views and starts TimelineLoadTask. That task sets up the Twitter SDK from the module's
 * metadata in the background, builds one of four timeline kinds, and attaches the adapter on the
 * UI thread. The refresh menu item and the pull-to-refresh gesture both call adapter.refresh, and
 * scrolling up or down hides or shows the toolbar together with the mini player.
 */
package app.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.ListFragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.psc.memory.codes.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.core.text.ModuleNameFormatter;
import app.feed.list.ForumParentFragment;
import app.core.util.ColorUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

/**
 * Scroll events arrive here because onViewCreated registers this fragment with the
 * ObservableListView; only the up/cancel event changes anything.
 */
public class TwitterFragment extends ListFragment implements ObservableScrollViewCallbacks {
    public long moduleId;
    public Module module;
    public MainActivity mainActivity;
    public ApplicationContext appContext;
    public MetadataModuleTwitter twitterMetadata;
    public ObservableListView listView;
    /**
     * Stays null until TimelineLoadTask finishes. It also stays null when the timeline type is
     * unrecognised or the build throws, so every refresh path checks it first.
     */
    public TweetTimelineListAdapter adapter;
    public ProgressBar progressBar;
    public TextView emptyView;
    /**
     * All four adapter builds share this object as their action callback: success shows the list,
     * failure shows the empty view.
     */
    public Callback<Tweet> tweetCallback;

    /**
     * Resolves the theme's actionBarSize attribute to whole pixels through the activity's styled
     * attributes, returning -1 when the theme does not define it.
     */
    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrActionBarSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        // The TypedArray goes back to the shared pool here, so the size must be read before this
        // call.
        a.recycle();
        return actionBarSize;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tab strip and footer of the host activity are hidden for as long as this screen is
        // set up.
        mainActivity.setTabStripVisibility(View.GONE);
        mainActivity.setFooterVisibility(View.GONE);

        // The toolbar is reset only when this fragment is not nested inside a ForumParentFragment.
        if (!(getParentFragment() instanceof ForumParentFragment)) {
            mainActivity.resetToolbar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity; any other activity throws ClassCastException here,
        // before anything else is set up.
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        // listView and emptyView are assigned only in onViewCreated, so this callback relies on
        // being invoked after the views exist.
        tweetCallback = new Callback<Tweet>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<Tweet> result) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void failure(TwitterException exception) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        };

        // Without this flag onCreateOptionsMenu is never called and the refresh item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.twitter_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.twitter, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Before the adapter exists the tap does nothing here and simply passes to the superclass.
        if (item.getItemId() == R.id.menu_refresh && adapter != null) {

            adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                @Override
                public void success(com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> result) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                @Override
                public void failure(TwitterException exception) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP hides the toolbar and mini player only while the toolbar is showing, and DOWN shows
        // both only while it is hidden, so repeated events in the same direction make no further
        // calls; any other state is ignored.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.playbackManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.playbackManager.showMiniPlayer();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The argument key here is "ModuleId", and it reads as 0 when missing; a module that
            // cannot be found makes module.getName throw, which the catch below logs.
            moduleId = getArguments().getLong("ModuleId");
            module = appContext.database.getModule(moduleId);

            //set actionbar title
            ActionBar actionBar = mainActivity.getSupportActionBar();
            CharSequence title = ModuleNameFormatter.format(appContext, module.getName());
            Spannable text = new SpannableString(title);
            // The title colour is the contrast colour of the theme's action bar background,
            // spanned over the whole title; a malformed colour string makes parseColor throw, and
            // the catch below handles it.
            text.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeSettings.getTheme().ActionBarBgColor))), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);

            twitterMetadata = appContext.metadata.getTwitterMetadata(module.getGuid());
            MultiSwipeRefreshLayout swipeRefresh = (MultiSwipeRefreshLayout) getView().findViewById(R.id.swipe_container);

            progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            emptyView = (TextView) getView().findViewById(R.id.empty);
            listView = (ObservableListView) getView().findViewById(android.R.id.list);
            listView.setScrollViewCallbacks(this);
            listView.setVerticalFadingEdgeEnabled(false);

            // onPostExecute runs on this same UI thread only after onViewCreated returns, so the
            // spacer header below is always added before setAdapter is called.
            new TimelineLoadTask().execute();

            // Spacer header so the first row starts below the action bar
            View placeholder = new View(getActivity());
            // The height is the action bar size plus 2 dp. For example, a 168 px bar on a
            // density-3 screen gives 168 + 6 = 174 px, while the minimum height stays at the bar
            // size alone.
            placeholder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarSize() + DensityUtils.dpToPx(appContext, 2.0F)));
            placeholder.setMinimumHeight(getActionBarSize());
            placeholder.setClickable(true);
            listView.addHeaderView(placeholder);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Every row shows the same toast, and the spacer header counts as position 0
                    // in the positions passed here.
                    Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
                }
            });

            // Setup refresh listener which triggers new data loading
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // No adapter yet (still loading, or an unknown timeline type): nothing to refresh.
                    if (adapter == null) {
                        swipeRefresh.setRefreshing(false);
                        return;
                    }
                    // The spinner is switched on here and switched off in both outcomes below, so
                    // a failed refresh cannot leave it spinning.
                    swipeRefresh.setRefreshing(true);

                    adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                        @Override
                        public void success(com.twitter.sdk.android.core.Result<TimelineResult<Tweet>> result) {
                            swipeRefresh.setRefreshing(false);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            swipeRefresh.setRefreshing(false);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

            // Configure the refreshing colors
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);

            // Both ends of the spinner's travel are pushed down by the action bar size, so it
            // appears below the bar. For example, a 168 px bar with a 16 px start margin starts
            // the spinner at 184 px.
            final int swipeStartOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            final int swipeEndOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            final int actionBarSize = getActionBarSize();

            swipeRefresh.setProgressViewOffset(false, actionBarSize + swipeStartOffset, actionBarSize + swipeEndOffset);
            swipeRefresh.setSwipeableChildren(android.R.id.list, R.id.empty);
        } catch (Exception ex) {
            // Any failure during setup, such as a missing module or a bad colour, is only logged,
            // and the views wired so far remain as they are.
            ErrorLogger.log(ex);
        }
    }

    /**
     * Down events and raw scroll offsets are not used; only onUpOrCancelMotionEvent reacts to
     * scrolling.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * onPreExecute shows the progress bar on the UI thread, doInBackground builds the adapter off
     * it, and onPostExecute attaches the adapter or shows an error on the UI thread again.
     */
    public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The SDK is initialised on every load with the module's key pair, an error-level
                // logger and debug output off.
                TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterMetadata.ConsumerKey, twitterMetadata.ConsumerSecret);
                Twitter.initialize(new TwitterConfig.Builder(appContext)
                        .logger(new DefaultLogger(Log.ERROR))
                        .twitterAuthConfig(authConfig)
                        .debug(false)
                        .build());

                // The timeline type is matched case-sensitively against four names. Any other
                // value leaves the adapter unassigned, and a null type throws and is logged.
                if (twitterMetadata.TimelineType.equals("User")) {
                    // A user timeline uses TimelineTypeValue1 as the screen name and asks for up
                    // to 200 tweets per request.
                    UserTimeline userTimeline = new UserTimeline.Builder()
                            .screenName(twitterMetadata.TimelineTypeValue1)
                            .maxItemsPerRequest(200)
                            .build();
                    // In every branch only the tweet style differs between the dark and light
                    // theme; the timeline and callback are the same.
                    if (appContext.themeSettings.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(userTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(userTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    }
                } else if (twitterMetadata.TimelineType.equals("Search")) {
                    // A search timeline uses TimelineTypeValue1 as the query text.
                    SearchTimeline searchTimeline = new SearchTimeline.Builder()
                            .query(twitterMetadata.TimelineTypeValue1)
                            .build();
                    if (appContext.themeSettings.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(searchTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(searchTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    }
                } else if (twitterMetadata.TimelineType.equals("Collection")) {
                    // A collection id must be numeric; otherwise parseLong throws, the adapter is
                    // not assigned, and the error is logged.
                    CollectionTimeline collectionTimeline = new CollectionTimeline.Builder()
                            .id(Long.parseLong(twitterMetadata.TimelineTypeValue1))
                            .build();
                    if (appContext.themeSettings.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(collectionTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(collectionTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    }
                } else if (twitterMetadata.TimelineType.equals("List")) {
                    // For a list, TimelineTypeValue2 is the slug and TimelineTypeValue1 the
                    // owner's screen name.
                    TwitterListTimeline twitterListTimeline = new TwitterListTimeline.Builder()
                            .slugWithOwnerScreenName(twitterMetadata.TimelineTypeValue2, twitterMetadata.TimelineTypeValue1)
                            .build();
                    if (appContext.themeSettings.isDarkTheme()) {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(twitterListTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    } else {
                        adapter = new TweetTimelineListAdapter.Builder(getActivity())
                                .setTimeline(twitterListTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // The fragment may have been detached while loading; in that case neither the list
                // nor the progress bar is touched.
                if (!isAdded()) {
                    return;
                }

                // When no adapter was built, a generic error toast is shown instead, and in both
                // cases the progress bar is hidden afterwards.
                if (adapter != null) {
                    listView.setAdapter(adapter);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
}
