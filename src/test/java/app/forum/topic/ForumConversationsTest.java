/*
 * Tests ForumConversationActivity under Robolectric against a forum server that is started before
 * and stopped after each test. open loads the module and optionally signs in through the forum
 * service before building the activity, so the list loads for that state when the activity is
 * created. The list pages in groups of twenty, and scrollToEnd scrolls until the last position is
 * visible to bring in the next page. The helpers read titles from adapter items and row texts by
 * building views at adapter positions shifted by one for the header. Message screens are built
 * directly from the intents the list starts.
 */
package app.forum.topic;

import static com.appyet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.TestSupport;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.stub.ForumServer;
import com.psc.memory.codes.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.data.forum.ForumConversation;

/**
 * ForumConversationActivity's list and the screens it starts, against the stand-in forum server.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumConversationsTest {
    /**
     * Module id passed as ARG_MODULE_ID to every screen built here.
     */
    private static final long MODULE_ID = 5;
    private ForumServer server;
    private ApplicationContext appContext;
    private ForumConversationActivity activity;

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = TestSupport.startForumServer(appContext);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signedInListsTheConversationsWithAuthorNameDateAndTitle() {
        open(true);
        // The first page holds twenty conversations.
        waitUntil(() -> titles().size() == 20);
        assertEquals(Arrays.asList("bob", "Jun 5, 2024", "Lunch on Friday"), row(0));
        assertEquals(Arrays.asList("alice", "Jun 3, 2024", "Moderator rota for June"), row(2));
        // Conversations between other users must not appear in this user's list.
        assertFalse("another pair's conversation", titles().contains("Stickers for the meetup"));

        // With the server stopped, loading the next page fails: an error toast shows, and the list
        // stays visible with its twenty rows.
        server.stop();
        scrollToEnd();
        waitUntil(() -> activity.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("a later page that fails leaves the loaded ones shown", View.VISIBLE, list().getVisibility());
        assertEquals(20, titles().size());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndRefreshStartsAgainAtPageZeroAndPagesAgain() {
        open(true);
        waitUntil(() -> titles().size() == 20);
        // The last list position is the loading footer, which the adapter reports as disabled.
        assertFalse("a tap on the loading footer is no row's", list().getAdapter().isEnabled(list().getCount() - 1));
        scrollToEnd();
        // The second page adds four more, twenty-four in all, and with nothing left the footer is
        // removed.
        waitUntil(() -> titles().size() == 24);
        assertEquals("Quick question", titles().get(23));
        assertEquals(0, list().getFooterViewsCount());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh reloads from page zero, so the list goes back to twenty rows newest first and
        // the footer returns, letting paging run again.
        waitUntil(() -> titles().size() == 20 && titles().get(0).equals("Lunch on Friday"));
        assertEquals(1, list().getFooterViewsCount());
        scrollToEnd();
        waitUntil(() -> titles().size() == 24);
    }

    @Test
    public void signedOutTheListShowsTheServersMessageAndNewConversationOpensSignIn() {
        open(false);
        // Signed out, the server's message is toasted and the empty view replaces the list.
        waitUntil(() -> "Please sign in to see your conversations and messages.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, list().getVisibility());

        // While signed out, the new-conversation item starts sign-in for the same module instead
        // of the compose screen.
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(MODULE_ID, signIn.getLongExtra("ARG_MODULE_ID", 0));
    }

    @Test
    public void newConversationRefusesEmptyRecipientsThenSendsAndTheListReloadsShowingIt() {
        open(true);
        waitUntil(() -> titles().size() == 20);
        // A second page is loaded first, so the reload after sending can be seen to start over at
        // twenty.
        scrollToEnd();
        waitUntil(() -> titles().size() == 24);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewConversationActivity newConversation = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        TestSupport.fill(newConversation, R.id.title, "Picnic on Sunday");
        newConversation.findViewById(R.id.send).performClick();
        // Checked with no wait, so the refusal happens synchronously on the click, before any
        // request.
        assertEquals("Please name at least one recipient.", ShadowToast.getTextOfLatestToast());
        assertFalse(newConversation.isFinishing());

        TestSupport.fill(newConversation, R.id.recipients, "bob, carol");
        TestSupport.fill(newConversation, R.id.message, "Who brings the blanket?");
        newConversation.findViewById(R.id.send).performClick();
        waitUntil(newConversation::isFinishing);
        // The compose screen finishes with result code 1, and handing that same code back makes
        // the list reload.
        assertEquals(1, shadowOf(newConversation).getResultCode());

        shadowOf(activity).receiveResult(started.intent, 1, null);
        waitUntil(() -> titles().size() == 20 && titles().get(0).equals("Picnic on Sunday"));
        // The new conversation comes first, by the signed-in user, with a relative time instead of
        // a date.
        assertEquals(Arrays.asList("alice", "0 minutes ago", "Picnic on Sunday"), row(0));
        assertEquals("Lunch on Friday", titles().get(1));
        scrollToEnd();
        // Paging now reaches twenty-five, one more than before sending.
        waitUntil(() -> titles().size() == 25);
    }

    @Test
    public void tappingAConversationShowsItsMessagesAndWithoutOneTheInboxShows() {
        open(true);
        waitUntil(() -> titles().size() == 20);
        list().performItemClick(null, 1 + titles().indexOf("Moderator rota for June"), 0); // 1: the header
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tapped conversation's id goes in the intent, and the conversation itself is placed
        // in shared forum state for the message screen.
        assertEquals("3", intent.getStringExtra("ARG_CONVERSATION_ID"));
        assertEquals("Moderator rota for June", appContext.forumState.conversation.title);
        assertEquals(Arrays.asList(Arrays.asList("alice", "Jun 3, 2024 10:30 AM", "Can you take the first two weeks?"),
                Arrays.asList("bob", "Jun 3, 2024 12:30 PM", "Sure, I will take them.")), messages(intent));

        // Without a conversation id, the message screen shows the inbox instead.
        Intent inbox = new Intent(appContext, ForumMessageActivity.class).putExtra("ARG_MODULE_ID", MODULE_ID);
        assertEquals(Arrays.asList(Arrays.asList("bob", "Jun 3, 2024 9:15 AM", "The meetup room is booked for Saturday."),
                Arrays.asList("carol", "May 30, 2024 5:40 PM", "Could you look at my bug report?")), messages(inbox));
    }

    /** Starts the list signed in as alice, as the Account screen that opens it leaves it, or as a guest. */
    private void open(boolean signedIn) {
        // The result is discarded; the call is made so the module is set up before signing in or
        // building the activity.
        appContext.forumService.getForumModule(MODULE_ID);
        if (signedIn)
            appContext.forumService.signIn("alice", "alice-pass");
        Intent intent = new Intent(appContext, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", MODULE_ID);
        activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
    }

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Loops over every list position, header and footer included; those give null items and
        // are skipped, so a title's index plus one is its list position.
        for (int i = 0; list().getAdapter() != null && i < list().getCount(); i++) {
            if (list().getItemAtPosition(i) != null)
                titles.add(((ForumConversation) list().getItemAtPosition(i)).title);
        }
        return titles;
    }

    /** The author, time and title the row of the index-th conversation shows. */
    private List<String> row(int index) {
        // Position index + 1 skips the header; the row view is built fresh from the adapter, so it
        // needn't be on screen.
        View row = list().getAdapter().getView(index + 1, null, list());
        return texts(row, R.id.conversationauthor, R.id.conversationtime, R.id.conversationtitle);
    }

    /**
     * Throws if a view with one of the ids is missing or isn't a TextView.
     */
    private static List<String> texts(View view, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids)
            texts.add(((TextView) view.findViewById(id)).getText().toString());
        return texts;
    }

    /** The author, date and text of each message the message screen started with intent shows. */
    private static List<List<String>> messages(Intent intent) {
        // Builds a new message activity on each call and waits for its adapter; positions are read
        // from zero, with no header offset.
        ListView list = Robolectric.buildActivity(ForumMessageActivity.class, intent).setup().get().findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        List<List<String>> messages = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            messages.add(texts(list.getAdapter().getView(i, null, list), R.id.message_author, R.id.message_date, R.id.message_text));
        return messages;
    }

    private void scrollToEnd() {
        ListView list = list();
        // Scrolls one list height at a time until the last position, the loading footer while more
        // pages remain, is visible.
        while (list.getLastVisiblePosition() < list.getCount() - 1)
            list.scrollListBy(list.getHeight());
    }
}
