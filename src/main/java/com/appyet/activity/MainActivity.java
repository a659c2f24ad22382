package com.appyet.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.AdConfig;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.psc.memory.codes.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import app.core.callback.ForumFragmentCallback;
import app.core.common.AppTypes.DisplayMode;
import app.core.helper.BackgroundTask;
import app.core.text.ModuleNameFormatter;
import app.core.util.ColorUtils;
import app.feed.core.AppConstants.DisplayType;
import app.feed.list.FeedArticleListFragment;
import app.feed.model.FeedGroup;
import app.forum.topic.AccountFragment;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTopicFragment;
import app.forum.topic.ForumTopicHostFragment;
import app.twitter.TwitterFragment;

/**
 * The app's start: a toolbar, a tab strip with one tab per module (the header), the module's
 * screen in main_content_frame, a mini player and a bottom bar (the footer), and a bottom sheet
 * panel. Started with a feed link (ACTION_VIEW of an http or https address) it previews that feed.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.ForumNavigationListener,
        FeedArticleListFragment.ItemListener {
    private ApplicationContext appContext;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private View tabFrame;
    private TabLayout tabLayout;
    private View bottomBar;
    private BottomSheetBehavior<View> panel;
    /** Set while a tab is selected by code, so the selection does not open the module again. */
    private boolean selectingTab;
    /** The forum screen shown last, whose own back stack Back pops first. */
    private ForumFragmentCallback forumFragmentCallback;
    private final AdConfig adConfig = new AdConfig();
    /** The screen in front, which the host acts for. */
    private Fragment currentFragment;
    /** The tab of each screen in main_content_frame, so that Back marks the tab of the screen it shows. */
    private final Map<Fragment, TabLayout.Tab> screenTabs = new WeakHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String barColor = appContext.themeSettings.getTheme().ActionBarBgColor;
        toolbar.setBackgroundColor(Color.parseColor(barColor));
        toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
        appBarLayout = findViewById(R.id.appBarLayout);
        tabFrame = findViewById(R.id.home_tab_frame);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        bottomBar = findViewById(R.id.bottom_bar);
        appContext.playbackManager.setMiniPlayer(findViewById(R.id.mini_player));
        panel = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame));
        panel.setState(BottomSheetBehavior.STATE_HIDDEN);

        buildTabs();
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
            TabLayout.Tab tab = screenTabs.get(shown);
            if (tab == null) {
                // A screen that a module opens for itself, such as a search list, is its tab's.
                screenTabs.put(shown, tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
                return;
            }
            markTab(tab);
            setToolbarTitle(((ModuleTab) tab.getTag()).title);
            if (shown instanceof FeedArticleListFragment)
                ((FeedArticleListFragment) shown).updateTitle();
        });
        Uri link = getIntent().getData();
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && link != null) {
            Bundle args = new Bundle();
            args.putString("DisplayType", "Preview");
            args.putString("PreviewLink", link.toString());
            args.putString("PreviewTitle", getIntent().getStringExtra(Intent.EXTRA_TITLE));
            Fragment preview = new FeedArticleListFragment();
            preview.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, preview, "ContentFrameFragment").commit();
        } else if (savedInstanceState == null && tabLayout.getTabCount() > 0) {
            ModuleTab first = (ModuleTab) tabLayout.getTabAt(0).getTag();
            openModule(first.type, first.moduleId, first.guid, false, false);
        }
    }

    private void buildTabs() {
        tabLayout.removeAllTabs();
        for (Module module : appContext.database.getModules()) {
            if (module.getType().equals("Forum")) {
                // A forum module has one tab per way of listing its forums and topics.
                addTab(getString(R.string.forum_browse), "Forum", module);
                addTab(getString(R.string.forum_subscribed), "ForumSubscribed", module);
                addTab(getString(R.string.forum_unread), "ForumUnread", module);
                addTab(getString(R.string.forum_timeline), "ForumTimeline", module);
                addTab(getString(R.string.forum_participated), "ForumParticipated", module);
                addTab(getString(R.string.account), "ForumAccount", module);
            } else {
                addTab(ModuleNameFormatter.format(this, module.getName()), module.getType(), module);
            }
        }
        tabLayout.addTab(tabLayout.newTab().setText(R.string.all).setTag(new ModuleTab("All", null, "All", getString(R.string.all))), false);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.downloads).setTag(new ModuleTab("Download", null, "Download", getString(R.string.downloads))), false);
        if (tabLayout.getTabCount() > 0)
            markTab(tabLayout.getTabAt(0));
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (selectingTab)
                    return;
                ModuleTab moduleTab = (ModuleTab) tab.getTag();
                openModule(moduleTab.type, moduleTab.moduleId, moduleTab.guid, false, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // The screen shown may not be the tab's own (a feed link's preview at start).
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
                if (!selectingTab && screenTabs.get(shown) != tab)
                    onTabSelected(tab);
            }
        });
    }

    private void addTab(String label, String type, Module module) {
        tabLayout.addTab(tabLayout.newTab().setText(label).setTag(new ModuleTab(type, module.getModuleId(), module.getGuid(),
                ModuleNameFormatter.format(this, module.getName()))), false);
    }

    /** Marks the tab without opening its screen again. */
    private void markTab(TabLayout.Tab tab) {
        selectingTab = true;
        tab.select();
        selectingTab = false;
    }

    /**
     * What a tab opens: the screen type and the module it shows, and the toolbar title of that
     * screen (the module's name).
     */
    private static class ModuleTab {
        final String type;
        final Long moduleId;
        final String guid;
        final String title;

        ModuleTab(String type, Long moduleId, String guid, String title) {
            this.type = type;
            this.moduleId = moduleId;
            this.guid = guid;
            this.title = title;
        }
    }

    /**
     * Puts the module's screen in main_content_frame, under the module's name in the toolbar
     * (a screen may set its own title). selectTab also marks that screen's tab; addToBackStack
     * lets Back return to the screen shown before. A type whose screen is not in the app opens
     * nothing.
     */
    public void openModule(String type, Long moduleId, String guid, boolean selectTab, boolean addToBackStack) {
        TabLayout.Tab moduleTab = null;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (((ModuleTab) tab.getTag()).guid.equals(guid) && ((ModuleTab) tab.getTag()).type.equals(type)) {
                moduleTab = tab;
                break;
            }
        }
        if (selectTab && moduleTab != null)
            markTab(moduleTab);
        Fragment fragment = createModuleFragment(type, moduleId);
        if (fragment == null)
            return;
        if (moduleTab != null) {
            screenTabs.put(fragment, moduleTab);
            setToolbarTitle(((ModuleTab) moduleTab.getTag()).title);
        }
        // A screen may have hidden the header or the footer for itself (TwitterFragment hides both).
        setTabStripVisibility(View.VISIBLE);
        setFooterVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    private Fragment createModuleFragment(String type, Long moduleId) {
        Bundle args = new Bundle();
        Fragment fragment;
        switch (type) {
            case "Twitter":
                fragment = new TwitterFragment();
                args.putLong("ModuleId", moduleId);
                break;
            case "Forum":
                fragment = new ForumBrowseFragment();
                args.putLong("ModuleId", moduleId);
                break;
            case "ForumSubscribed":
            case "ForumUnread":
            case "ForumTimeline":
            case "ForumParticipated":
                fragment = new ForumTopicHostFragment();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.valueOf(type.substring("Forum".length())));
                break;
            case "ForumAccount":
                fragment = new AccountFragment();
                args.putLong("ARG_MODULE_ID", moduleId);
                break;
            case "Feed":
            case "FeedQuery":
            case "FeedGroup":
            case "Media":
            case "All":
            case "Download":
                return createFeedList(type, moduleId);
            default:
                return null;
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens module moduleId's screen again, the one its selected tab shows (else its first), so
     * a change of its state, such as a sign-in or a sign-out, shows. selectTab and
     * addToBackStack as in openModule; a screen that Back leaves is replaced by one that Back
     * leaves the same way.
     */
    public void refreshModule(boolean selectTab, boolean addToBackStack, long moduleId) {
        ModuleTab shown = (ModuleTab) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        Module module = appContext.database.getModule(moduleId);
        // The screen shown goes first, as the new one looks up its views in the activity by id.
        boolean backed = getSupportFragmentManager().getBackStackEntryCount() > 0 && getSupportFragmentManager().popBackStackImmediate();
        if (!backed)
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).commitNow();
        openModule(Long.valueOf(moduleId).equals(shown.moduleId) ? shown.type : module.getType(), moduleId, module.getGuid(), selectTab, addToBackStack || backed);
    }

    /**
     * The forum account screen starts sign-in (3) and sign-up (7) through this activity: once
     * done, its module is shown again with the new state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK)
            refreshModule(true, false, ((ModuleTab) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag()).moduleId);
    }

    /**
     * The toolbar's search field, which the feed list's search item opens, is the search UI:
     * no system search dialog is shown over it.
     */
    @Override
    public boolean onSearchRequested() {
        return true;
    }

    public void setForumFragmentCallback(ForumFragmentCallback forumFragmentCallback) {
        this.forumFragmentCallback = forumFragmentCallback;
    }

    @Override
    public void onBackPressed() {
        if (forumFragmentCallback != null && forumFragmentCallback.onBackPressed())
            return;
        // The screen that Back shows hides the header or the footer again if it does so itself.
        setTabStripVisibility(View.VISIBLE);
        setFooterVisibility(View.VISIBLE);
        super.onBackPressed();
    }

    /**
     * A tapped forum topic (forumState.selectedItem) opens its page.
     */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        startActivity(appContext.forumService.buildTopicIntent(moduleId, appContext.forumState.selectedItem));
    }

    /** A feed list of the type (with no type it lists all items), under the tab strip. */
    private Fragment createFeedList(String type, Long moduleId) {
        Bundle args = new Bundle();
        if (!type.equals("All"))
            args.putString("DisplayType", type);
        if (moduleId != null)
            args.putLong("ModuleId", moduleId);
        args.putBoolean("HideTabStrip", false);
        Fragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** A tapped feed item opens its link. */
    @Override
    public void onItemSelected(List<FeedItem> feedItems, Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId) {
        FeedItem item = feedItems.get(position);
        if (item != null && item.getLink() != null)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    /** The host's own action for the screen in front: going back from it. */
    public void performHostAction() {
        if (currentFragment != null)
            getOnBackPressedDispatcher().onBackPressed();
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    /** The ads stand-in shows no ads, so there are none to update. */
    public void updateAds() {
    }

    /**
     * Shows the number of unread items on the tab of each feed module and on All.
     */
    public void updateCounters() {
        new BackgroundTask<Void, Void, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(Void... params) {
                Map<String, String> labels = new HashMap<>();
                labels.put("All", label(getString(R.string.all), appContext.database.getFeedItems(50000L, 0L)));
                for (Module module : appContext.database.getModules()) {
                    List<FeedItem> items = null;
                    if (module.getType().equals("Feed") || module.getType().equals("Media"))
                        items = appContext.database.getFeedItemsByModule(module.getModuleId(), 50000L, 0L);
                    else if (module.getType().equals("FeedGroup"))
                        items = appContext.database.getFeedItemsByGroup(new Gson().fromJson(module.getJsonData(), FeedGroup.class), 50000L, 0L);
                    else if (module.getType().equals("FeedQuery"))
                        items = appContext.feedCache.getFeedItems(module, 50000L, 0L);
                    if (items != null)
                        labels.put(module.getGuid(), label(ModuleNameFormatter.format(MainActivity.this, module.getName()), items));
                }
                return labels;
            }

            @Override
            protected void onPostExecute(Map<String, String> labels) {
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    String label = labels.get(((ModuleTab) tabLayout.getTabAt(i).getTag()).guid);
                    if (label != null)
                        tabLayout.getTabAt(i).setText(label);
                }
            }
        }.execute();
    }

    /** The name, followed by the number of unread items when there are any. */
    private static String label(String name, List<FeedItem> items) {
        int unread = 0;
        for (FeedItem item : items) {
            if (!item.getIsRead())
                unread++;
        }
        return unread == 0 ? name : name + " (" + unread + ")";
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void setFooterVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Shows the toolbar again, expanded, as a screen that owns it starts.
     */
    public void resetToolbar() {
        showToolbar(null);
        appBarLayout.setExpanded(true);
    }

    public boolean isToolbarVisible() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    /** endAction, when given, runs once the toolbar is hidden. */
    public void hideToolbar(Runnable endAction) {
        setVisibility(toolbar, View.GONE, endAction);
    }

    /** endAction, when given, runs once the toolbar is shown. */
    public void showToolbar(Runnable endAction) {
        setVisibility(toolbar, View.VISIBLE, endAction);
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    /** endAction, when given, runs once the bottom bar is hidden. */
    public void hideBottomBar(Runnable endAction) {
        setVisibility(bottomBar, View.GONE, endAction);
    }

    /** endAction, when given, runs once the bottom bar is shown. */
    public void showBottomBar(Runnable endAction) {
        setVisibility(bottomBar, View.VISIBLE, endAction);
    }

    private static void setVisibility(View view, int visibility, Runnable endAction) {
        view.setVisibility(visibility);
        if (endAction != null)
            endAction.run();
    }

    public boolean isPanelOpen() {
        return panel.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * Opens the bottom sheet panel, showing content when given, or closes it.
     */
    public void setPanel(View content, boolean open) {
        if (content != null) {
            android.view.ViewGroup frame = findViewById(R.id.bottom_sheet_frame);
            frame.removeAllViews();
            frame.addView(content);
        }
        panel.setState(open ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_HIDDEN);
    }
}
