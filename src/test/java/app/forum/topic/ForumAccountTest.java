/*
 * Drives MainActivity's Account tab under Robolectric against a forum server that is started
 * before each test and stopped after it. Each test opens the tab through openTab, which builds
 * MainActivity once and reuses it. The test then polls the card views with waitUntil, because
 * loads finish asynchronously. Sign-in is mostly faked by writing credentials straight into
 * preferences, so the card only reflects it after a reload, a refresh or a delivered result.
 * Helpers walk the view tree to read row labels and tap rows by label, and they check each started
 * intent before building the screen it targets by hand.
 */
package app.forum.topic;

import static com.appyet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.stub.ForumServer;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.psc.memory.codes.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.core.data.forum.ForumListItem;
import app.data.model.ForumModule;
import app.forum.data.StatisticRow;

/**
 * The forum's Account tab in MainActivity and the screens its cards start, against the
 * stand-in forum server.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {
    /**
     * Id of the forum module the tests read through the service and expect as ARG_MODULE_ID in
     * every screen the cards start.
     */
    private static final long MODULE_ID = 5;
    /**
     * Row labels of the account card with no credentials stored, in display order; compared with
     * equals, so an extra or reordered row fails.
     */
    private static final List<String> SIGNED_OUT = Arrays.asList("Sign in", "Sign up");
    private ForumServer server;
    private ApplicationContext appContext;
    /**
     * Built lazily by openTab and left null in tests that never open a tab, such as the one
     * hosting AccountFragment in another activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        // A new server per test, so a test that stops it or registers a user leaves nothing for
        // the next one.
        server = TestSupport.startForumServer(appContext);
    }

    @After
    public void tearDown() {
        // Stops whatever server the field holds at the end, including one the restart test started
        // mid-test.
        server.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signedOutTheCardOffersSignInAndSignUpAndSigningInShowsTheUsersItemsAndAvatarThatBackLeaves() {
        openTab("Account");
        TestSupport.showWindow(activity);
        waitUntil(() -> rows(activity, R.id.card_account).equals(SIGNED_OUT));
        assertEquals("Account", header());
        // The sign-in screen is started for a result; the request is kept so its result can be
        // handed back to MainActivity, since Robolectric does not pass results between activities
        // built separately.
        IntentForResult request = tapForResult("Sign in", 3);
        ActivityController<ForumSignInActivity> signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup();
        TestSupport.fill(signIn.get(), R.id.user_name, "alice");
        TestSupport.fill(signIn.get(), R.id.password, "alice-pass");
        signIn.get().findViewById(R.id.sign_in).performClick();
        waitUntil(() -> signIn.get().isFinishing());

        // The test expects the signed-in card, with the user name as header and four rows, only
        // after this result is delivered.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitUntil(() -> "alice".equals(header())
                && rows(activity, R.id.card_account).equals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out")));
        SimpleDraweeView avatar = activity.findViewById(R.id.card_header_ico);
        waitUntil(() -> avatar.getHierarchy().hasImage());

        // Back leaves the Account tab, so the card disappears and the content frame is left with a
        // single child.
        activity.onBackPressed();
        waitUntil(() -> activity.findViewById(R.id.card_account) == null);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.main_content_frame)).getChildCount());
    }

    @Test
    public void messagesOpenTheInboxAndConversationsTheConversationsScreen() {
        signIn("alice", "alice-pass");
        openTab("Account");
        waitUntil(() -> rows(activity, R.id.card_account).contains("Messages"));
        // Each pass taps one row and takes exactly one started intent, so the order of taps and
        // checks must stay paired; the ternary maps each screen class to its row label.
        for (Class<?> screen : Arrays.asList(ForumMessageActivity.class, ForumConversationActivity.class)) {
            tap(activity, R.id.card_account, screen == ForumMessageActivity.class ? "Messages" : "Conversations");
            Intent intent = started(screen);
            // The extras must hold the module id and nothing else.
            assertEquals(Collections.singleton("ARG_MODULE_ID"), intent.getExtras().keySet());
            assertEquals(MODULE_ID, intent.getLongExtra("ARG_MODULE_ID", 0));
        }
    }

    @Test
    public void profileShowsTheTopicsTheUserStartedAndRepliedTo() {
        signIn("alice", "alice-pass");
        openTab("Account");
        waitUntil(() -> rows(activity, R.id.card_account).contains("Profile"));
        tap(activity, R.id.card_account, "Profile");
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, started(ForumProfileActivity.class)).setup().get();
        // The first tab settles at nine topics including both titles; titles reads nothing while
        // the list is hidden, so the count only matches once loading has shown the list.
        waitUntil(() -> titles(profile).size() == 9 && titles(profile).containsAll(Arrays.asList("Version 2.0 released", "Read this before posting")));
        ((TabLayout) profile.findViewById(R.id.forum_profile_tabs)).getTabAt(1).select();
        // Selecting the second tab shows the replied-to topics; compared as sets because their
        // order isn't asserted.
        waitUntil(() -> new HashSet<>(titles(profile)).equals(new HashSet<>(Arrays.asList("Favourite keyboard shortcuts", "Crash when opening settings"))));
    }

    @Test
    public void signOutAsksThenShowsTheSignedOutCardAndClearsTheStoredCredentials() {
        signIn("alice", "alice-pass");
        openTab("Account");
        waitUntil(() -> "alice".equals(header()));
        tap(activity, R.id.card_account, "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Until the positive button is pressed the stored user name is unchanged.
        assertEquals("alice", appContext.preferences.getUserName(module()));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the card falls back to the signed-out rows and default header, and
        // both stored credentials are cleared.
        waitUntil(() -> rows(activity, R.id.card_account).equals(SIGNED_OUT) && "Account".equals(header()));
        assertNull(appContext.preferences.getUserName(module()));
        assertNull(appContext.preferences.getPassword(module()));
    }

    @Test
    public void signOutUnderAnotherHostActivitySignsOut() {
        signIn("alice", "alice-pass");
        Intent intent = new Intent(appContext, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", MODULE_ID);
        ForumConversationActivity host = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        // Hosts AccountFragment in the conversation screen's frame instead of MainActivity; the
        // fragment gets the same module-id arguments as the host.
        AccountFragment account = new AccountFragment();
        account.setArguments(intent.getExtras());
        host.getSupportFragmentManager().beginTransaction().replace(R.id.forum_conversation_frame, account).commitNow();
        waitUntil(() -> rows(host, R.id.card_account).contains("Sign out"));
        tap(host, R.id.card_account, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the module's own signed-in state, since no MainActivity card exists in this
        // test to observe.
        waitUntil(() -> !module().isSignedIn());
        assertNull(appContext.preferences.getUserName(module()));
    }

    @Test
    public void signOutWithTheServerStoppedStillSignsOutAndSigningInWorksOnceItIsBack() throws Exception {
        signIn("alice", "alice-pass");
        openTab("Account");
        waitUntil(() -> "alice".equals(header()));
        // The port is kept so the restarted server listens at the same URL the app already uses.
        int port = new URL(server.getUrl()).getPort();
        server.stop();
        tap(activity, R.id.card_account, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the forum's settings can't be read without the server, so it offers no sign-up then
        waitUntil(() -> rows(activity, R.id.card_account).equals(Collections.singletonList("Sign in")) && !module().isSignedIn());

        // Replacing the field lets tearDown stop the new server rather than the stopped one.
        server = ForumServer.start(port);
        signIn("alice", "alice-pass");
        // Stored credentials alone don't update the card; the refresh menu item makes it load
        // again and pick them up.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> "alice".equals(header()));
    }

    @Test
    public void signUpRefusesEmptyFieldsAndATakenNameThenRegistersAndSignsIn() {
        openTab("Account");
        waitUntil(() -> rows(activity, R.id.card_account).equals(SIGNED_OUT));
        // Sign up is also started for a result, with its own expected request code.
        IntentForResult request = tapForResult("Sign up", 7);
        ActivityController<ForumSignUpActivity> signUp = Robolectric.buildActivity(ForumSignUpActivity.class, request.intent).setup();
        // Pressed with every field empty: a toast refuses it and the screen stays open.
        signUp.get().findViewById(R.id.sign_up).performClick();
        waitUntil(() -> "Please enter a user name and a password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signUp.get().isFinishing());
        TestSupport.fill(signUp.get(), R.id.user_name, "alice");
        TestSupport.fill(signUp.get(), R.id.email, "dave@example.org");
        TestSupport.fill(signUp.get(), R.id.password, "dave-pass");
        signUp.get().findViewById(R.id.sign_up).performClick();
        // A user name the server already has is refused with a toast that names it, and the screen
        // stays open.
        waitUntil(() -> "The user name alice is taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signUp.get().isFinishing());

        TestSupport.fill(signUp.get(), R.id.user_name, "dave");
        signUp.get().findViewById(R.id.sign_up).performClick();
        waitUntil(() -> signUp.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signUp.get()).getResultCode());
        // Registering stores the new password as well, which is why delivering the result below
        // shows the new user in the header.
        assertEquals("dave-pass", appContext.preferences.getPassword(module()));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitUntil(() -> "dave".equals(header()));
    }

    @Test
    public void forumCardListsThePeopleOnlineAndTheStatisticsInTheirOrderCutAndWhole() {
        signIn("alice", "alice-pass");
        openTab("Account");
        waitUntil(() -> "alice".equals(header()));
        // Once signed in, the forum card has exactly these two rows in this order.
        assertEquals(Arrays.asList("People online", "Statistics"), rows(activity, R.id.card_forum));
        tap(activity, R.id.card_forum, "People online");
        ForumPeopleActivity people = Robolectric.buildActivity(ForumPeopleActivity.class, started(ForumPeopleActivity.class)).setup().get();
        ListView peopleList = people.findViewById(R.id.list);
        // Only one person is online, the signed-in user, once the adapter is set.
        waitUntil(() -> peopleList.getAdapter() != null && peopleList.getCount() == 1 && peopleList.getItemAtPosition(0).equals("alice"));

        tap(activity, R.id.card_forum, "Statistics");
        ForumStatisticsActivity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, started(ForumStatisticsActivity.class)).setup().get();
        // Labels and values are read as separate lists in the same row order, so index i of one
        // pairs with index i of the other.
        waitUntil(() -> rows(statistics, R.id.card_statistics_stats).equals(Arrays.asList("Topics", "Posts", "Members", "Active members", "Members online")));
        assertEquals(Arrays.asList("35", "120", "3", "3", "1"), texts(statistics.findViewById(R.id.card_statistics_stats), R.id.row_value));

        StatisticsFragment fragment = (StatisticsFragment) statistics.getSupportFragmentManager().findFragmentById(R.id.forum_frame);
        // A value longer than the row shows, used to check that the card cuts it and a tap reveals
        // it whole.
        StatisticRow row = new StatisticRow();
        row.label = "Posts";
        row.value = "1,234,567,890,123,456,789";
        // StatisticsListCard is an inner class, so it is created through the fragment instance.
        StatisticsFragment.StatisticsListCard card = fragment.new StatisticsListCard(appContext);
        card.setItems(Collections.singletonList(row));
        fragment.statisticsCard.replaceCard(card);
        // The shown value keeps the first 19 characters of the row value followed by three dots.
        assertEquals(Collections.singletonList("1,234,567,890,123,4..."), texts(fragment.statisticsCard, R.id.row_value));
        tap(statistics, R.id.card_statistics_stats, "Posts");
        // Tapping the cut row toasts the full value.
        assertEquals(row.value, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFromTheMenuOpensTheSearchScreenWhenGuestsMaySearch() {
        // The Timeline tab is opened first only so the module config gets loaded before the
        // Account tab builds its menu.
        openTab("Timeline");
        waitUntil(() -> module().config != null);
        openTab("Account");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // On this tab the new-thread item must be absent while the search item is present and
        // visible.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.menu_new_thread) == null
                && toolbar.getMenu().findItem(R.id.menu_search) != null && toolbar.getMenu().findItem(R.id.menu_search).isVisible());
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("backup", true);
        // Submitting the query starts the search screen carrying the query and module id, and
        // collapses the search view.
        Intent intent = started(ForumSearchActivity.class);
        assertEquals("backup", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(MODULE_ID, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertFalse(search.isActionViewExpanded());
    }

    @Test
    public void refreshLoadsAgainAndShowsASignInStoredMeanwhile() {
        // The card is shown signed out first, so only the refresh below can make it show
        // credentials stored afterwards.
        openTab("Account");
        waitUntil(() -> rows(activity, R.id.card_account).equals(SIGNED_OUT));
        signIn("alice", "alice-pass");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> "alice".equals(header()));
    }

    /**
     * Builds MainActivity on first use and reuses it for any later tab in the same test.
     */
    private void openTab(String label) {
        if (activity == null)
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.selectTab(activity, label);
    }

    private ForumModule module() {
        // Looked up on each call, so assertions always read the service's current module state.
        return appContext.forumService.getForumModule(MODULE_ID);
    }

    /** Stores the credentials, as a sign-in from another screen does. */
    private void signIn(String userName, String password) {
        // Writes preferences only and contacts no server, so screens already shown keep their old
        // state until they reload.
        appContext.preferences.setUserName(module(), userName);
        appContext.preferences.setPassword(module(), password);
    }

    private String header() {
        // Header title of the account card, or null while the card isn't in the view tree.
        List<String> titles = texts(activity.findViewById(R.id.card_account), R.id.card_header_title);
        return titles.isEmpty() ? null : titles.get(0);
    }

    /** The labels of the rows of the card in the view with this id. */
    private static List<String> rows(Activity activity, int cardId) {
        // Returns an empty list when the activity has no view with cardId.
        return texts(activity.findViewById(cardId), R.id.row_label);
    }

    /**
     * Clicks the parent view of every row label that matches exactly; no match clicks nothing, and
     * several matches are each clicked.
     */
    private static void tap(Activity activity, int cardId, String label) {
        for (TextView view : views(activity.findViewById(cardId), R.id.row_label)) {
            if (view.getText().toString().equals(label))
                ((View) view.getParent()).performClick();
        }
    }

    private IntentForResult tapForResult(String label, int requestCode) {
        tap(activity, R.id.card_account, label);
        // Takes the next for-result request from the activity and fails if its request code
        // differs from the one expected.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    private static Intent started(Class<?> screen) {
        // Pops the next started intent from the application's queue and checks its target class;
        // each call consumes one intent, so calls must follow taps in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> texts(View root, int id) {
        // Text of every view with this id under root, in depth-first child order; empty when root
        // is null.
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, id))
            texts.add(view.getText().toString());
        return texts;
    }

    /**
     * Depth-first search that includes the root itself; a view with the id that isn't a TextView
     * throws ClassCastException.
     */
    private static List<TextView> views(View view, int id) {
        List<TextView> views = new ArrayList<>();
        if (view == null)
            return views;
        if (view.getId() == id)
            views.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views.addAll(views(((ViewGroup) view).getChildAt(i), id));
        }
        return views;
    }

    /** The titles of the topic list shown. */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        ListView list = activity.findViewById(R.id.list);
        // Stops at once when the list is absent or not shown, so a list on a hidden tab reads as
        // empty.
        for (int i = 0; list != null && list.isShown() && i < list.getCount(); i++) {
            // Entries that aren't ForumListItem, such as header or footer positions, are skipped.
            if (list.getItemAtPosition(i) instanceof ForumListItem)
                titles.add(((ForumListItem) list.getItemAtPosition(i)).title);
        }
        return titles;
    }
}
