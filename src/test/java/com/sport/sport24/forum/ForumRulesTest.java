/*
 * Checks the forum rules through the running app: how topic lists and conversation boxes page,
 * reload and retry, which screen a forum opens, how sign-in keeps credentials, and how server
 * failures show. Each test starts from the app launched in ForumTestBase.startApp and drives it
 * the way a user would, by picking navigation entries, faking scrolls and clicking. Before it
 * asserts, it waits with await until the screen's load task reports FINISHED.
 */
package com.sport.sport24.forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.forum.ForumSignInActivity;
import com.sport.sport24.R;
import com.sport.sport24.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

import app.core.data.forum.Conversation;
import app.core.data.forum.ForumData;
import app.core.data.forum.Topic;
import app.core.data.forum.TopicListItem;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

/** The rules the forum jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest extends ForumTestBase {

    @Test
    public void pagesAreConsecutiveSlicesAndAShortPageEndsPaging() throws Exception {
        // A page is asked for by index and size, so page p of size n starts at item p*n: item 20
        // of a 30-item first page must be the first item of page 1 of size 20, and item 29 the
        // last item of page 2 of size 10.
        List<Topic> both = app.forumManager.getLatestTopics(moduleId, 0, 30);
        assertEquals(both.get(20).topicId, app.forumManager.getLatestTopics(moduleId, 1, 20).get(0).topicId);
        assertEquals(both.get(29).topicId, app.forumManager.getLatestTopics(moduleId, 2, 10).get(9).topicId);

        // The timeline pages by 20, so it passes only while the server has more than 20 and fewer
        // than 40 latest topics. Then the single scroll fetches a short page 1, which ends paging.
        ForumTopicFragment timeline = openMode("Timeline", null);
        assertEquals(20, timeline.adapter.getCount());
        assertTrue(timeline.canLoadMore);
        scrollToEnd(timeline.listView);
        await(() -> loaded(timeline));
        // A page of 100 fetches every latest topic in one call, as long as there are fewer than
        // 100.
        int total = app.forumManager.getLatestTopics(moduleId, 0, 100).size();
        assertEquals(total, timeline.adapter.getCount());
        assertFalse(timeline.canLoadMore);
        assertEquals(1, timeline.page);
    }

    @Test
    public void stickiesAndAnnouncementsComeOnlyWithTheFirstPage() {
        // Forum 10 is opened and page 1 is loaded too, so the loop also proves that the second
        // page adds no sticky or announcement rows.
        ForumTopicFragment topics = openTopics("10");
        scrollToEnd(topics.listView);
        await(() -> loaded(topics) && topics.page == 1);
        int sticky = 0, announcement = 0;
        for (int i = 0; i < topics.adapter.getCount(); i++) {
            TopicListItem item = topics.adapter.getItem(i);
            if (item.isSticky) sticky++;
            if (item.isAnnouncement) announcement++;
            // Exactly the first four rows, and no later row, are sticky or announcement, so these
            // come only at the head of page 0.
            assertEquals(i < 4, item.isSticky || item.isAnnouncement);
        }
        assertEquals(2, sticky);
        assertEquals(2, announcement);
    }

    @Test
    public void openForumOrTopicsPicksALevelForCategoriesAndSubForumsElseTopics() {
        select("Forum");
        ForumBrowseFragment root = browse(null);
        FragmentManager levels = content().getChildFragmentManager();
        // Each case is a forum id, the id passed as the second argument, and the screen expected.
        // Opening 10 from the root shows a new level, but opening it with its own id shows its
        // topics, as a tap on the level's own forum does.
        String[][] cases = {{"1", "-1", "level"}, {"10", "-1", "level"}, {"11", "-1", "topics"}, {"10", "10", "topics"}};
        for (String[] c : cases) {
            root.openForumOrTopics(moduleId, c[0], c[1]);
            ShadowLooper.idleMainLooper();
            Fragment top = levels.findFragmentById(R.id.forum_browse_root_frame);
            assertEquals(c[0] + " from " + c[1], c[2].equals("level") ? ForumBrowseFragment.class : ForumTopicFragment.class, top.getClass());
            // Pops back to the root level, so each case opens from the same place.
            levels.popBackStackImmediate();
        }
    }

    @Test
    public void aTopicListOpenedFirstLeavesTheForumTreeWhole() {
        // Loading the timeline first must not leave a partial forum tree behind, so the root level
        // still lists Football.
        openMode("Timeline", null);
        select("Forum");
        assertTrue(names(browse(null)).contains("Football"));
    }

    @Test
    public void aReloadPagesAgainFromTheFirstPage() throws Exception {
        ForumTopicFragment timeline = openMode("Timeline", null);
        int total = app.forumManager.getLatestTopics(moduleId, 0, 100).size();
        scrollToEnd(timeline.listView);
        await(() -> loaded(timeline) && !timeline.canLoadMore);
        // Refresh must reset the page counter. If it did not, the next scroll would ask for a page
        // past the end, and the count could never get back to total.
        timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        await(() -> loaded(timeline));
        scrollToEnd(timeline.listView);
        await(() -> loaded(timeline) && timeline.adapter.getCount() == total);

        signIn();
        // The same reset is checked for the inbox, which pages only when signed in.
        ConversationBoxFragment box = inbox();
        scrollToEnd(box.listView);
        await(() -> loaded(box) && !box.hasMore);
        int all = box.adapter.getCount();
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        await(() -> loaded(box));
        scrollToEnd(box.listView);
        await(() -> loaded(box) && box.adapter.getCount() == all);
    }

    @Test
    public void aPageThatFailedIsAskedForAgainOnTheNextScroll() {
        ForumTopicFragment timeline = openMode("Timeline", null);
        ForumData data = app.forumManager.getForumData(moduleId);
        String url = data.url;
        // Points the module at a local port that is expected to refuse connections, so the page-1
        // request fails.
        data.url = "http://localhost:1/";
        scrollToEnd(timeline.listView);
        await(() -> loaded(timeline));
        // The failed page adds no rows and must leave the page counter and canLoadMore as they
        // were, so that restoring the url and scrolling again fetches page 1.
        assertEquals(20, timeline.adapter.getCount());
        data.url = url;
        scrollToEnd(timeline.listView);
        await(() -> loaded(timeline) && timeline.adapter.getCount() > 20);
    }

    @Test
    public void aForumLevelLeftBeforeItsLoadFailsDropsTheResult() throws Exception {
        // ServerSocket(0) binds a free port but never accepts, so the level's load hangs until the
        // socket is closed.
        try (ServerSocket silent = new ServerSocket(0)) {
            app.forumManager.getForumData(moduleId).url = "http://localhost:" + silent.getLocalPort() + "/";
            select("Forum");
            ForumBrowseFragment level = (ForumBrowseFragment) content().getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
            TestSupport.selectNavigation(activity, "News");
            activity.getSupportFragmentManager().executePendingTransactions();
            // The level is detached before its load fails; the test passes only if the late
            // failure finishes the task without touching the gone fragment.
            assertFalse(level.isAdded());
            silent.close();
            await(() -> loaded(level));
        }
    }

    @Test
    public void signInKeepsOnlyAcceptedCredentials() {
        android.content.Intent intent = new android.content.Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", moduleId);
        ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        fill(screen, R.id.forum_user, "alice");
        fill(screen, R.id.forum_password, "wrong");
        screen.findViewById(R.id.forum_submit).performClick();
        TextView message = screen.findViewById(R.id.forum_message);
        await(() -> message.getText().length() > 0);
        // A rejected password shows the server's message and stores neither the user nor a
        // session.
        assertEquals("Wrong user name or password", message.getText().toString());
        SharedPreferences prefs = app.getSharedPreferences(ForumSignInActivity.PREFS, 0);
        assertNull(prefs.getString(ForumSignInActivity.KEY_USER + moduleId, null));
        assertFalse(app.forumManager.getForumData(moduleId).isSignedIn());

        fill(screen, R.id.forum_password, "alice123");
        screen.findViewById(R.id.forum_submit).performClick();
        // An accepted password finishes the screen, saves the user name under KEY_USER plus the
        // module id, and sets the session user id to 1.
        await(screen::isFinishing);
        assertEquals("alice", prefs.getString(ForumSignInActivity.KEY_USER + moduleId, null));
        assertEquals("1", app.forumManager.getForumData(moduleId).session.userId);
    }

    @Test
    public void serviceFailuresShowTheServersMessageAndTheEmptyView() {
        // StartedBy is opened without a user, so the server refuses it. Its message is shown as a
        // toast, and the list falls back to its empty view.
        ForumTopicFragment started = openMode("StartedBy", null);
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, started.emptyView.getVisibility());

        ConversationBoxFragment box = inbox();
        // The inbox is opened before signIn, so it gets the server's sign-in message.
        assertEquals("Please sign in to see your conversations", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
    }

    @Test
    public void tappingTheLoadingFooterDoesNothing() throws Exception {
        ForumTopicFragment topics = openTopics("10");
        // While more pages remain, the last list position is the loading footer, and a click on it
        // must start no activity.
        topics.listView.performItemClick(null, topics.listView.getCount() - 1, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        signIn();
        ConversationBoxFragment box = inbox();
        box.listView.performItemClick(null, box.listView.getCount() - 1, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void participantUserNamesArriveAsBytes() throws Exception {
        signIn();
        Conversation first = app.forumManager.getConversations(moduleId, 0, 20).data.conversations.get(0);
        HashMap<?, ?> alice = (HashMap<?, ?>) first.participants.get("1");
        // Participant user names come back as UTF-8 byte arrays rather than Strings, so code that
        // shows them has to decode them.
        assertArrayEquals("alice".getBytes("UTF-8"), (byte[]) alice.get("username"));
    }
}
