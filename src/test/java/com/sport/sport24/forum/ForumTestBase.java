/*
 * Shared setup and helpers for the forum tests. startApp launches MainActivity, keeps its
 * ApplicationContext and records the id of the module whose type is Forum. The helpers pick
 * navigation entries, then poll with await until the wanted fragment is attached and resumed and
 * its load task is FINISHED; loaded reads that task from whichever of the three fragment types it
 * is given. Scrolls and context-menu picks are faked by calling the list's and fragment's
 * listeners directly, without layout or touch.
 */
package com.sport.sport24.forum;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.sport.sport24.R;
import com.sport.sport24.TestSupport;

import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.forum.TopicListItem;
import app.core.helper.AsyncLoadTask;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

/** Starts the app on the stand-in forum server and reads the forum screens as MainActivity hosts them. */
public abstract class ForumTestBase {
    protected MainActivity activity;
    protected ApplicationContext app;
    /**
     * Stays 0 if no module has type Forum.
     */
    protected long moduleId;

    @Before
    public void startApp() {
        activity = TestSupport.startApp();
        app = (ApplicationContext) activity.getApplication();
        // If several modules have type Forum, the last one in database order wins.
        for (Module module : app.database.getModules())
            if ("Forum".equals(module.getType())) moduleId = module.getModuleId();
    }

    /** Signs in as alice through the service, with credentials kept as ForumSignInActivity keeps them. */
    protected void signIn() throws Exception {
        // signIn(moduleId) takes no credentials, so they must be stored first. commit writes them
        // synchronously, before the call reads them.
        app.getSharedPreferences(ForumSignInActivity.PREFS, 0).edit().putString(ForumSignInActivity.KEY_USER + moduleId, "alice")
                .putString(ForumSignInActivity.KEY_PASSWORD + moduleId, "alice123").commit();
        assertTrue(app.forumManager.signIn(moduleId).success);
    }

    /** Opens a navigation entry and lets its fragment transaction run. */
    protected void select(String entry) {
        TestSupport.selectNavigation(activity, entry);
        // Runs the fragment transaction that selectNavigation posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    protected static void await(BooleanSupplier condition) {
        TestSupport.waitUntil(condition);
        // After the condition holds, advances the main looper by 100 ms so that callbacks posted
        // by the finished load, such as adapter updates, run before the caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Waits for a loaded fragment of this type, other than previous, in the content's child frame. */
    protected <T extends Fragment> T shown(int frame, Class<T> type, Fragment previous) {
        // A one-element array, because the lambda cannot assign a local variable.
        Fragment[] found = new Fragment[1];
        await(() -> {
            Fragment root = content();
            // During navigation the content fragment can be null or detached, so the lookup is
            // skipped until it is added.
            found[0] = root == null || !root.isAdded() ? null : root.getChildFragmentManager().findFragmentById(frame);
            // previous lets a caller wait for a replacement fragment rather than accept the one
            // already shown.
            return type.isInstance(found[0]) && found[0] != previous && found[0].isResumed() && loaded(found[0]);
        });
        return type.cast(found[0]);
    }

    protected ForumBrowseFragment browse(Fragment previous) {
        return shown(R.id.forum_browse_root_frame, ForumBrowseFragment.class, previous);
    }

    /** The root forum level, then the topics of forumId (as a tap on the level's own forum opens them). */
    protected ForumTopicFragment openTopics(String forumId) {
        select("Forum");
        ForumBrowseFragment root = browse(null);
        root.openForumOrTopics(moduleId, forumId, forumId);
        // openForumOrTopics replaces the root frame's fragment, so the topics are found in the
        // same frame as the browse level.
        return shown(R.id.forum_browse_root_frame, ForumTopicFragment.class, null);
    }

    /** A topic list of MainActivity's navigation (ForumTopicRootFragment). */
    protected ForumTopicFragment openMode(String entry, Fragment previous) {
        select(entry);
        return shown(R.id.forum_topic_root_frame, ForumTopicFragment.class, previous);
    }

    protected ConversationBoxFragment inbox() {
        select("Inbox");
        await(() -> content() instanceof ConversationBoxFragment && loaded(content()));
        return (ConversationBoxFragment) content();
    }

    protected static boolean loaded(Fragment f) {
        // Any fragment that is not a browse or topic fragment is cast to ConversationBoxFragment,
        // so other types throw ClassCastException.
        AsyncLoadTask<?, ?, ?> task = f instanceof ForumBrowseFragment ? ((ForumBrowseFragment) f).loadTask
                : f instanceof ForumTopicFragment ? ((ForumTopicFragment) f).loadTask : ((ConversationBoxFragment) f).loadTask;
        // The task is null until the first load starts, which counts as not loaded.
        return task != null && task.getStatus() == AsyncLoadTask.LoadStatus.FINISHED;
    }

    protected static List<String> names(ForumBrowseFragment f) {
        List<String> names = new ArrayList<>();
        // The adapter is null before the first load, which gives an empty list.
        for (int i = 0; f.adapter != null && i < f.adapter.getCount(); i++) names.add(f.adapter.getItem(i).name);
        return names;
    }

    protected static List<String> titles(ForumTopicFragment f) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; f.adapter != null && i < f.adapter.getCount(); i++) {
            TopicListItem item = f.adapter.getItem(i);
            // Forum rows carry forumName, and topic rows carry title.
            titles.add(item.type == TopicListItem.ItemType.Forum ? item.forumName : item.title);
        }
        return titles;
    }

    protected static void click(ForumBrowseFragment f, String name) {
        // The +1 skips the list header. A name not found gives indexOf -1, which clicks position
        // 0, the header.
        f.listView.performItemClick(null, names(f).indexOf(name) + 1, 0);
    }

    /** Scrolls the list to its last row, as the list's scroll listener sees it. */
    protected static void scrollToEnd(ListView list) {
        // ListView has no getter for its scroll listener, so the private field is read by
        // reflection. onScroll with first visible count-1, one visible row and a total of count
        // reports that the last row is reached.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getCount();
        listener.onScroll(list, count - 1, 1, count);
    }

    /** Picks a context menu item on the topic row at adapter index row (the list position counts the header). */
    protected static void contextItem(ForumTopicFragment f, int itemId, int row) {
        // For example, row 0 with one header is list position 1.
        int position = row + f.headerCount;
        // getChildAt indexes only the laid-out visible children, so the first visible position is
        // subtracted; a row that is off screen gives null.
        View view = f.listView.getChildAt(position - f.listView.getFirstVisiblePosition());
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(view, position, 0);
        // The fragment reads the row from getMenuInfo, so the menu item returns the info built
        // here.
        f.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    protected static void fill(AppCompatActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
