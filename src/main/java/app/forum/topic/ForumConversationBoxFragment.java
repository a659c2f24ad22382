/*
 * Shows a paged, scrollable list of forum conversations for one module. A ConversationLoadTask
 * fetches page pageIndex + 1 of pageSize items. On success it advances pageIndex, creates or
 * extends the ConversationAdapter, and removes the loading footer once a short page arrives. The
 * scroll listener starts the next task when the last row is visible and the previous task has
 * finished. The refresh item and a result from the new-conversation screen reset paging to -1 and
 * reload from page 0. Tapping a row stores the conversation in the shared forumState and passes
 * its id to the host activity.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.psc.memory.codes.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.data.model.ForumModule;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.service.ForumService.ApiResult;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DensityUtils;
import app.core.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment {
    private ApplicationContext appContext;
    private ConversationAdapter adapter;
    private ConversationLoadTask loadTask;
    private TextView emptyView;
    private ForumModule module;
    private OnConversationSelectedListener listener;
    private ListView listView;
    private long moduleId;
    private View footerView;
    /**
     * Index of the last page loaded successfully. -1 means none yet, so the next request asks for
     * page 0.
     */
    private int pageIndex = -1;
    /**
     * Number of conversations requested per page. A response with fewer than this marks the end of
     * the data.
     */
    private int pageSize = 20;
    /**
     * Set false once a short page arrives. After that the scroll listener starts no further loads
     * and the footer spinner is removed.
     */
    private boolean hasMore = true;
    /**
     * Checked by the scroll listener before it starts a load, and cleared after each successful
     * page.
     */
    private boolean loading = false;

    /**
     * Resolves the theme's actionBarSize attribute to pixels, returning -1 if it is not defined.
     * The result sizes the blank list header in onActivityCreated.
     */
    public int getActionBarHeight() {
        TypedValue actionBarSizeTypedValue = new TypedValue(); // Get the ActionBar size
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(actionBarSizeTypedValue.data, actionBarSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray must be recycled once its value has been read.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Sets the progress bar to GONE only when the fade-out ends, so the bar stays drawn while it
     * fades and then stops taking layout space.
     */
    private class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Does nothing once the fragment's view is gone. Any failure is logged rather than thrown.
     */
    private void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new ProgressHideListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The position includes the header view added in onActivityCreated, so the adapter index is
     * position - 1. For example, tapping the first conversation gives position 1 and adapter item
     * 0. The conversation is stored in forumState before the listener receives its id.
     */
    private void openConversation(int position) {
        ForumConversation conversation = adapter.getItem(position - 1);
        appContext.forumState.conversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    private void showProgressBar() {
        try {
            // There is no null check on getView here; if the view is gone, the resulting exception
            // is caught and logged.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        try {
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            // The module is looked up once here. It is read later by the new-conversation menu
            // item to check sign-in.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            module = appContext.forumService.getForumModule(moduleId);
            // The empty view stays hidden until a finished load leaves the adapter with no rows.
            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeSettings.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) view.findViewById(R.id.list);
            // The list stays hidden until a page arrives, and the progress bar shows meanwhile.
            listView.setVisibility(View.GONE);

            // A blank, clickable header whose height is the action bar height plus 2 dp in pixels.
            // Because it counts as a list position, item positions are offset by one.
            View headerView = new View(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + DensityUtils.dpToPx(appContext, 2.0f));
            headerView.setLayoutParams(params);
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Not used
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is reached
                    if (!hasMore || visibleItemCount <= 0 || totalItemCount <= 0) return;

                    // The counts include the header and footer. For example, with 1 header, 20
                    // rows and 1 footer, totalItemCount is 22; first visible 15 plus 7 visible
                    // equals 22, so the end is reached. isFinished requires an earlier task that
                    // has completed, which keeps two loads from overlapping.
                    boolean
                            isReachEnd = firstVisibleItem + visibleItemCount == totalItemCount,
                            isFinished = loadTask != null
                                    && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED;

                    if (isReachEnd && !loading && isFinished) {
                        loadTask = new ConversationLoadTask();
                        loadTask.execute();
                    }
                }
            });

            // The footer is added only while more pages may exist. Passing false for isSelectable
            // keeps it from being clicked.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When loadTask already exists, the fields have outlived an earlier view. A finished
            // task's adapter is reattached to the new list and the list or empty view is shown to
            // match. A task still running fills in the list from its onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
            } else {
                // No task yet, so this is the first load, which requests page 0.
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 is the one used when opening ForumNewConversationActivity.
        // RESULT_FIRST_USER triggers a reload from the first page.
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Resets paging so the next task asks for page 0. The footer is re-added if a short
            // page had removed it.
            pageIndex = -1;
            hasMore = true;
            if (listView.getFooterViewsCount() == 0)
                listView.addFooterView(footerView, null, false);
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnConversationSelectedListener. Otherwise attaching
            // fails with a ClassCastException naming the activity.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the refresh and new-conversation items
        // appear.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshItem = menu
                    .findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu
                .findItem(R.id.menu_new_conversation);
            // Icon tint follows the contrast colour of the action bar background: white icons when
            // that contrast colour is white, grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeSettings.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newConversationItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the XML root are not applied.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh is ignored while a load is still running. Otherwise it clears the rows,
                // resets paging to -1 and reloads page 0, the same steps as in onActivityResult.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;
            case R.id.menu_new_conversation:
                // Without sign-in, the sign-in screen is started from the application context and
                // no result is awaited. With sign-in, the new-conversation screen starts with
                // request code 8, so a RESULT_FIRST_USER reply reloads the list in
                // onActivityResult.
                if (!module.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivityForResult(intent, 8);
                }
                break;
        }

        // The superclass's return value is passed back even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh always stays enabled; whether a load is running is checked only when the item is
        // selected.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Loads one page per instance, so each load creates a new task.
     */
    private class ConversationLoadTask extends BackgroundTask<Void, Void, ApiResult<ConversationPage>> {
        public ConversationLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            // Before the request starts, hides the empty view and shows the progress bar.
            emptyView.setVisibility(View.GONE);
            showProgressBar();
        }

        @Override
        protected ApiResult<ConversationPage> doInBackground(Void... params) {
            try {
                // Asks for pageIndex + 1, but pageIndex itself advances only on success in
                // onPostExecute, so a failed page is requested again with the same index. An
                // exception becomes a null result, which onPostExecute treats as a failure.
                return appContext.forumService.getConversationPage(moduleId, pageIndex + 1, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(ApiResult<ConversationPage> result) {
            // Skips all view updates once the fragment is no longer attached.
            if (!isAdded())
                return;

            if (result != null && result.success
                    && result.data != null
                    && result.data.conversations != null
                    && result.data.conversations.size() >= 0) {
                // The first successful page creates the adapter around the returned list, choosing
                // the card layout by theme. Later pages are appended through addAll, and the
                // adapter is reattached if the list has none.
                pageIndex++;
                if (adapter == null) {
                    if (appContext.themeSettings.isDarkTheme())
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    else
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);

                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // A short page ends paging. For example, with pageSize 20 and 7 conversations
                // returned, hasMore becomes false and the footer is removed. A final page of
                // exactly 20 leaves hasMore true; the next page then returns fewer and stops
                // paging.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // The empty view is shown only when no conversation has been loaded at all.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page, the selection moves to the first row below the header.
                if (pageIndex == 0)
                    listView.setSelectionAfterHeaderView();
                loading = false;
                fadeOutProgressBar();
            } else {
                // Conversations already loaded stay shown after a later page fails.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // A non-empty message from the service replaces the standard error text.
                String message = getString(R.string.standard_error_message);
                if (result != null && result.message != null && result.message.length() > 0)
                    message = result.message;

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            fadeOutProgressBar();
        }
    }

    /**
     * Row view references are cached in the row's tag, so the findViewById lookups run only when a
     * row is first inflated.
     */
    private class ConversationViewHolder {
        TextView authorView;
        SimpleDraweeView avatarView;
        TextView timeView;
        TextView titleView;
        TextView contentView;
    }

    /**
     * ArrayAdapter keeps the list it is given, so the conversations field is the same list that
     * addAll extends. Rows are inflated from the card layout passed as cardLayoutResId, not from
     * the resource given to super.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        List<ForumConversation> conversations;
        LayoutInflater inflater;
        private ApplicationContext appContext;
        private int layoutResId;

        public ConversationAdapter(Context context, int resource, List<ForumConversation> conversations, int cardLayoutResId) {
            super(context, resource, conversations);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutResId = cardLayoutResId;
            this.inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder holder;
                // A new row and holder are made only when there is no recycled view. A recycled
                // view brings its holder back through the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ConversationViewHolder();
                    holder.authorView = (TextView) convertView
                            .findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) convertView
                            .findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) convertView
                            .findViewById(R.id.conversationtitle);
                    holder.contentView = (TextView) convertView
                            .findViewById(R.id.shortcontent);
                    holder.avatarView = convertView
                            .findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                ForumConversation conversation = conversations.get(position);

                String url = null;
                String author = null;
                // extras maps the author name to a map that may hold "icon_url" as a String and
                // "username" as bytes. The bytes are decoded with the platform default charset.
                if (conversation.extras != null) {
                    // Per-author details: avatar URL and display name
                    if (conversation.extras.containsKey(conversation.author)) {
                        HashMap<String, Object> extras = (HashMap<String, Object>) conversation.extras.get(conversation.author);
                        if (extras.containsKey("icon_url")) {
                            url = (String) extras.get("icon_url");
                        }

                        if (extras.containsKey("username")) {
                            author = new String((byte[]) extras.get("username"));
                        }
                    }
                }

                // Passing the old controller lets Fresco reuse the recycled row's controller.
                // Without an icon URL, the themed default avatar is shown.
                if (url != null && url.length() > 0) {
                    Uri uri = Uri.parse(url);
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .setOldController(holder.avatarView.getController())
                            .build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.themeSettings.isDarkTheme())
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    else
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                }

                // Falls back to the raw author field when extras gave no username.
                if (author == null)
                    author = conversation.author;

                holder.authorView.setText(author);

                // Dates from today show relative time, and older ones a formatted date, both in
                // the device time zone. A null date leaves the time view visible but blank.
                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    if (DateUtils.isSameDay(conversation.date, new Date()))
                        holder.timeView.setText(DateUtils.getRelativeTime(appContext, conversation.date, TimeZone.getDefault()));
                    else
                        holder.timeView.setText(DateUtils.formatDate(appContext, conversation.date, TimeZone.getDefault()));
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Colours are set on every bind because recycled rows may have been styled before.
                if (appContext.themeSettings.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // An empty or null title hides the title view rather than leaving a blank line.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // A failure while binding is logged, and the row is returned as far as it was
                // filled.
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }

    /**
     * Implemented by the host activity, which receives the module id and the id of the tapped
     * conversation.
     */
    public interface OnConversationSelectedListener {
        void onConversationSelected(Long moduleId, String conversationId);
    }
}
