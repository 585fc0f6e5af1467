/*
 * Robolectric tests of the forum screens, each opened from MainActivity against the forum server
 * on localhost:18080. They cover browsing the forum tree with its back stack and links, refreshing
 * the locally kept list, search, paged topic lists, the topic list modes, posting topics and
 * conversations behind sign-in, subscribing, sharing and the conversation inbox. The app, the
 * activity, the module id and the navigation and waiting helpers come from ForumTestBase. Tests
 * that need an account call signIn() first, while the posting tests start signed out to check the
 * sign-in prompt. The server keeps posts and subscriptions, so those tests use unique subjects or
 * check the server's own lists.
 */
package com.sport.sport24.forum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.sport.sport24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import app.core.data.forum.ForumData;
import app.core.data.forum.Topic;
import app.core.model.forum.DisplayMode;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

/** What the forum offers, each from MainActivity on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest extends ForumTestBase {

    @Test
    public void browseTreeLevelsBackAndLinks() {
        select("Forum");
        ForumBrowseFragment root = browse(null);
        // The root lists two sections. Football lists its two leagues, and Premier League lists a
        // forum of the same name plus Transfers.
        assertEquals(asList("Football", "Other Sports"), names(root));
        click(root, "Football");
        ForumBrowseFragment football = browse(root);
        assertEquals(asList("Premier League", "Champions League"), names(football));
        click(football, "Premier League");
        ForumBrowseFragment premier = browse(football);
        assertEquals(asList("Premier League", "Transfers"), names(premier));
        click(premier, "Premier League");
        // Clicking a forum, as opposed to a section, opens its topic list in the browse frame.
        assertEquals("10", shown(R.id.forum_browse_root_frame, ForumTopicFragment.class, null).forumId);

        FragmentManager levels = content().getChildFragmentManager();
        // The child back stack holds the Football level, the Premier League level and the topic
        // list.
        assertEquals(3, levels.getBackStackEntryCount());
        activity.onBackPressed();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Two back presses pop the topic list and the Premier League level. The same Football
        // fragment instance must be shown again, not a new one.
        assertSame(football, browse(root));
        click(football, "Champions League");
        assertEquals("11", shown(R.id.forum_browse_root_frame, ForumTopicFragment.class, null).forumId);
        activity.onBackPressed();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(root, browse(null));
        click(root, "Other Sports");
        ForumBrowseFragment other = browse(root);
        // An entry that is a link opens its address in a browser.
        click(other, "Official Website");
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:18080/site", link.getDataString());
    }

    @Test
    public void refreshClearsTheKeptListAndRefetches() throws Exception {
        // The list is kept per module in files/forum/<moduleId>.json. The stale copy's "forums"
        // value is itself a JSON string holding one forum.
        File kept = new File(app.getFilesDir(), "forum/" + moduleId + ".json");
        kept.getParentFile().mkdirs();
        String stale = "{\"forums\":\"[{\\\"id\\\":\\\"9\\\",\\\"name\\\":\\\"Kept forum\\\"}]\",\"bits\":\"100\"}";
        Files.write(kept.toPath(), stale.getBytes());
        ForumData memory = app.forumManager.getForumData(moduleId);
        // Clearing the in-memory data leaves the file as the only source, which the root list must
        // show.
        memory.items = null; // as after a restart: only the kept file is left
        memory.config = null;
        select("Forum");
        ForumBrowseFragment root = browse(null);
        assertEquals(asList("Kept forum"), names(root));

        // The refresh menu item must ignore the kept file, show the server's sections and rewrite
        // the file with them.
        root.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        await(() -> loaded(root));
        assertEquals(asList("Football", "Other Sports"), names(root));
        assertTrue(new String(Files.readAllBytes(kept.toPath())).contains("Premier League"));

        // The stale file is written again so that the swipe path (onRefresh) is checked the same
        // way.
        Files.write(kept.toPath(), stale.getBytes());
        root.onRefresh();
        await(() -> loaded(root));
        assertEquals(asList("Football", "Other Sports"), names(root));
        assertTrue(new String(Files.readAllBytes(kept.toPath())).contains("Premier League"));
    }

    @Test
    public void searchOpensTheResultsScreen() {
        select("Forum");
        browse(null).onQueryTextSubmit("chelsea");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The search screen is built from the exact intent that was started, so the query travels
        // in its extras.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        await(() -> loaded(results));
        assertEquals(DisplayMode.Search, results.displayMode);
        assertEquals(asList("Matchday talk: Chelsea"), titles(results));
        // Position 1 is the first result. In the opened URL the title is percent-encoded, with a
        // space as %20 and the colon as %3A.
        results.listView.performItemClick(null, 1, 0);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("/forum/10/topic/1002?title=Matchday%20talk%3A%20Chelsea"));
    }

    @Test
    public void topicsComeInPagesWithStickiesAndAnnouncementsFirst() {
        ForumTopicFragment topics = openTopics("10");
        List<String> first = titles(topics);
        // The first page holds 24 topics, with the announcements and stickies before the normal
        // topics.
        assertEquals(24, first.size());
        assertEquals(asList("Welcome to the new forum", "Server maintenance on Sunday", "Forum rules: read first",
                "Season fixtures list", "Matchday talk: Norwich"), first.subList(0, 5));

        scrollToEnd(topics.listView);
        await(() -> loaded(topics));
        // Scrolling to the end loads the last page: 29 rows in all. After that no more is loaded
        // and the loading footer is removed.
        assertEquals(29, topics.adapter.getCount());
        assertFalse(topics.canLoadMore);
        assertEquals(0, topics.listView.getFooterViewsCount());

        topics.onRefresh();
        await(() -> loaded(topics));
        // A refresh goes back to the first page alone.
        assertEquals(first, titles(topics));
        // headerCount shifts the list position onto the third topic. The click stores the topic in
        // forumState before opening its address.
        topics.listView.performItemClick(null, 2 + topics.headerCount, 0);
        assertEquals("Forum rules: read first", app.forumState.selectedItem.title);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("/forum/10/topic/1026"));
    }

    @Test
    public void topicListsByMode() throws Exception {
        signIn();
        ForumTopicFragment subscribed = openMode("Subscribed", null);
        List<String> rows = titles(subscribed);
        // Subscribed forums come first, then the subscribed topics.
        assertEquals(asList("Champions League", "Tennis"), rows.subList(0, 2));
        assertTrue(rows.containsAll(asList("Matchday talk: Arsenal", "Season fixtures list")));
        // The first row is a forum, so it opens that forum's topic list in browse mode instead of
        // a topic.
        subscribed.listView.performItemClick(null, subscribed.headerCount, 0);
        ForumTopicFragment forum = shown(R.id.forum_topic_root_frame, ForumTopicFragment.class, subscribed);
        assertEquals("11", forum.forumId);
        assertEquals(DisplayMode.Browse, forum.displayMode);

        ForumTopicFragment participated = openMode("Participated", forum);
        assertEquals("alice", participated.userName);
        assertTrue(titles(participated).containsAll(asList("Moderator rota", "Keeper loan talks")));
        ForumTopicFragment unread = openMode("Unread", participated);
        // Compared as sets because the order of unread topics is not checked.
        assertEquals(new HashSet<>(asList("Matchday talk: Arsenal", "Matchday talk: Chelsea", "Matchday talk: Fulham",
                "Striker signs long deal", "Group stage draw")), new HashSet<>(titles(unread)));
        ForumTopicFragment timeline = openMode("Timeline", unread);
        assertEquals(20, titles(timeline).size());
        ForumTopicFragment started = openMode("StartedBy", timeline);
        // StartedBy and RepliedBy filter by user id; the started and replied lists are checked
        // against each other to show that they differ.
        assertEquals("1", started.userId);
        assertTrue(titles(started).contains("Forum rules: read first"));
        assertFalse(titles(started).contains("Matchday talk: Chelsea"));
        ForumTopicFragment replied = openMode("RepliedBy", started);
        assertTrue(titles(replied).containsAll(asList("Season fixtures list", "Keeper loan talks")));
        assertFalse(titles(replied).contains("Forum rules: read first"));
    }

    @Test
    public void newTopicAsksForSignInThenPostsAndReloads() {
        ForumTopicFragment topics = openTopics("11");
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        ForumSignInActivity signInScreen = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        fill(signInScreen, R.id.forum_user, "alice");
        fill(signInScreen, R.id.forum_password, "alice123");
        signInScreen.findViewById(R.id.forum_submit).performClick();
        // The sign-in screen finishes itself once the server accepts the account.
        await(signInScreen::isFinishing);

        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        // Once signed in, the same menu item starts the new-topic screen for a result, passing
        // along the forum id.
        Intent post = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumNewTopicActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("11", post.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity screen = Robolectric.buildActivity(ForumNewTopicActivity.class, post).setup().get();
        // nanoTime makes the subject unique, so a topic left on the server by an earlier run
        // cannot satisfy the wait.
        String subject = "Derby day " + System.nanoTime();
        fill(screen, R.id.forum_subject, subject);
        fill(screen, R.id.forum_body, "Who wins?");
        screen.findViewById(R.id.forum_submit).performClick();
        await(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());

        // Passing result code 1 back to the activity is what makes the list reload.
        shadowOf(activity).receiveResult(post, 1, null);
        await(() -> loaded(topics) && titles(topics).contains(subject));
        // The new topic appears right after the first topic.
        assertEquals(asList("Server maintenance on Sunday", subject), titles(topics).subList(0, 2));
    }

    @Test
    public void subscribeAndUnsubscribeKeptByTheServer() throws Exception {
        signIn();
        ForumTopicFragment topics = openTopics("10");
        String title = "Server maintenance on Sunday";
        assertEquals(title, titles(topics).get(1));
        // Row 1 is "Server maintenance on Sunday"; a second toggle on the same row unsubscribes.
        contextItem(topics, R.id.menu_toggle_subscribe, 1);
        // The subscription is confirmed through the server's list, not only through the adapter's
        // flag.
        await(() -> subscribedTitles().contains(title));
        assertTrue(topics.adapter.getItem(1).isSubscribed);
        assertFalse(subscribedTitles().contains("Forum rules: read first"));
        contextItem(topics, R.id.menu_toggle_subscribe, 1);
        await(() -> !subscribedTitles().contains(title));
        assertFalse(topics.adapter.getItem(1).isSubscribed);
    }

    /**
     * Fetches up to 50 subscribed topics from the server on every call. Checked exceptions are
     * wrapped in AssertionError so the method can be used inside await lambdas.
     */
    private List<String> subscribedTitles() {
        List<String> titles = new ArrayList<>();
        try {
            for (Topic topic : app.forumManager.getSubscribedTopics(moduleId, 0, 50)) titles.add(topic.title);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return titles;
    }

    @Test
    public void shareSendsTitleAndTopicAddress() throws Exception {
        ForumTopicFragment topics = openTopics("10");
        // a long press on a row heads its menu with that row's title
        topics.listView.showContextMenuForChild(topics.listView.getChildAt(1 + topics.headerCount - topics.listView.getFirstVisiblePosition()));
        assertEquals("Server maintenance on Sunday", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Shares row 2, "Forum rules: read first", from the context menu.
        contextItem(topics, R.id.menu_share, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Forum rules: read first", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String url = "http://localhost:18080/forum/10/topic/1026?title=Forum%20rules%3A%20read%20first";
        // The shared text is the title, a blank line, then the topic address.
        assertEquals("Forum rules: read first\n\n" + url, send.getStringExtra(Intent.EXTRA_TEXT));
        // The \A delimiter reads the whole response as one token. The page fetched from that
        // address must contain the title.
        try (Scanner page = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            assertTrue(page.next().contains("Forum rules: read first"));
        }
    }

    @Test
    public void conversationsPageByPageWithAuthors() throws Exception {
        signIn();
        ConversationBoxFragment box = inbox();
        assertEquals(20, box.adapter.getCount());
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < box.adapter.getCount(); i++)
            authors.add(((TextView) box.adapter.getView(i, null, box.listView).findViewById(R.id.conversationauthor)).getText().toString());
        assertTrue(asList("alice", "bob", "carol", "dave").containsAll(authors));
        assertTrue(authors.contains("bob") && authors.contains("alice"));

        scrollToEnd(box.listView);
        await(() -> loaded(box));
        // Scrolling to the end loads at least one more page, after which paging stops and the
        // footer is removed.
        assertTrue(box.adapter.getCount() >= 23);
        assertFalse(box.hasMore);
        assertEquals(0, box.listView.getFooterViewsCount());

        String id = box.adapter.getItem(1).id;
        // With the list header taking position 0, position 2 is adapter item 1. The click stores
        // that exact object in forumState and opens its conversation address.
        box.listView.performItemClick(null, 2, 0);
        assertSame(box.adapter.getItem(1), app.forumState.selectedConversation);
        assertEquals("http://localhost:18080/conversation/" + id, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void newConversationAsksForSignInThenSendsAndReloads() throws Exception {
        ConversationBoxFragment box = inbox();
        // While signed out, the menu item starts the sign-in screen instead of the compose screen.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn();
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        Intent post = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ForumNewConversationActivity.class.getName(), post.getComponent().getClassName());
        ForumNewConversationActivity screen = Robolectric.buildActivity(ForumNewConversationActivity.class, post).setup().get();
        // nanoTime keeps the subject unique across runs against the same server.
        String subject = "Tickets " + System.nanoTime();
        fill(screen, R.id.forum_recipients, "bob, carol");
        fill(screen, R.id.forum_subject, subject);
        fill(screen, R.id.forum_body, "Two spare seats");
        screen.findViewById(R.id.forum_submit).performClick();
        await(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());

        // Result code 1 makes the inbox reload.
        shadowOf(activity).receiveResult(post, 1, null);
        await(() -> loaded(box) && box.adapter != null && box.adapter.getCount() > 0);
        // The newest conversation is listed first, and its participants include an entry under key
        // "3".
        assertEquals(subject, box.adapter.getItem(0).title);
        assertNotNull(box.adapter.getItem(0).participants.get("3"));
    }
}
