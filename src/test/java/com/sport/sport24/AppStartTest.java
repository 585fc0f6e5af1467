/*
 * Robolectric tests of app startup and of AsyncLoadTask. The first two tests start MainActivity
 * through TestSupport, which launches the local servers first. They check the navigation tabs
 * against the loaded metadata modules and that the back press in the forum screen pops child
 * fragments before anything else. The last three run AsyncLoadTask directly, checking callback
 * order and threads, status changes, cancelling in onPreExecute and that a task runs only once.
 */
package com.sport.sport24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.core.helper.AsyncLoadTask;
import app.feed.ui.FeedArticleListFragment;
import app.forum.browse.ForumRootFragment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startListsEveryModuleAndOpensTheFirst() {
        MainActivity activity = TestSupport.startApp();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        TabLayout navigation = activity.findViewById(R.id.main_navigation);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < navigation.getTabCount(); i++)
            entries.add(navigation.getTabAt(i).getText().toString());
        // Each metadata module must appear as a tab with its name; the failure message prints all
        // tab titles so a miss shows what was there.
        for (MetadataModule module : app.metadata.MetadataModules)
            assertTrue(entries + " lacks " + module.Name, entries.contains(module.Name));
        // Besides the module tabs, the fixed entries All, Downloads and Inbox must also be
        // present.
        assertTrue(entries.contains("All") && entries.contains("Downloads") && entries.contains("Inbox"));
        assertEquals(0, navigation.getSelectedTabPosition());

        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertTrue(content instanceof FeedArticleListFragment);
        // The first tab opens the first module's screen, so the fragment's DisplayType argument
        // equals that module's Type.
        assertEquals(app.metadata.MetadataModules.get(0).Type, content.getArguments().getString("DisplayType"));
    }

    @Test
    public void backPopsTheBoundFragmentsChildLevelFirst() {
        MainActivity activity = TestSupport.startApp();
        TestSupport.selectNavigation(activity, "Forum");
        // Selecting the tab opens the forum fragment asynchronously; the wait runs the main looper
        // until the fragment is in the content frame and resumed, before its child manager is
        // used.
        TestSupport.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof ForumRootFragment
                && activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame).isResumed());
        ForumRootFragment root = (ForumRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        FragmentManager children = root.getChildFragmentManager();
        // A throwaway child fragment on the child back stack gives the back press something to
        // pop; commit is asynchronous, so the looper is idled before the count is checked.
        children.beginTransaction().replace(R.id.forum_browse_root_frame, new Fragment()).addToBackStack(null).commit();
        ShadowLooper.idleMainLooper();
        assertEquals(1, children.getBackStackEntryCount());

        // Back must pop the child level first: the child count drops to 0 while the activity keeps
        // running and the forum root stays added.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, children.getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        assertTrue(root.isAdded());
    }

    @Test
    public void asyncLoadTaskRunsInOrderAndFinishesAfterPostExecute() {
        List<String> calls = new ArrayList<>();
        AtomicReference<Thread> worker = new AtomicReference<>();
        AsyncLoadTask<Integer, Void, Integer> task = new AsyncLoadTask<Integer, Void, Integer>() {
            @Override
            public void onPreExecute() {
                calls.add("pre");
            }

            @Override
            public Integer doInBackground(Integer... params) {
                worker.set(Thread.currentThread());
                return params[0] * 2;
            }

            @Override
            public void onPostExecute(Integer result) {
                calls.add("post " + result + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        assertEquals(AsyncLoadTask.LoadStatus.PENDING, task.getStatus());
        task.execute(21);
        // onPreExecute runs synchronously inside execute, on the calling thread: "pre" is recorded
        // and the status is RUNNING before the looper is idled.
        assertEquals(List.of("pre"), calls);
        assertEquals(AsyncLoadTask.LoadStatus.RUNNING, task.getStatus());
        TestSupport.waitUntil(() -> task.getStatus() == AsyncLoadTask.LoadStatus.FINISHED);
        // 21 doubled in the background gives 42; "true" shows onPostExecute ran on the main
        // looper, and FINISHED being observed only once "post" is recorded shows the status
        // changes after that call.
        assertEquals(List.of("pre", "post 42 true"), calls);
        assertTrue(worker.get() != Thread.currentThread());
    }

    @Test
    public void taskCancelledInPreExecuteSkipsBackgroundAndPostExecute() {
        List<String> calls = new ArrayList<>();
        AsyncLoadTask<Void, Void, Void> task = new AsyncLoadTask<Void, Void, Void>() {
            @Override
            public void onPreExecute() {
                // Cancelling before the background step must skip both doInBackground and
                // onPostExecute, yet still end in FINISHED once the looper is idled.
                cancel(false);
            }

            @Override
            public Void doInBackground(Void... params) {
                calls.add("background");
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                calls.add("post");
            }
        };
        task.execute();
        ShadowLooper.idleMainLooper();
        assertEquals(AsyncLoadTask.LoadStatus.FINISHED, task.getStatus());
        assertTrue(calls.isEmpty());
    }

    /**
     * A second execute on the same task must throw IllegalStateException, whatever state the first
     * run has reached.
     */
    @Test(expected = IllegalStateException.class)
    public void aTaskRunsOnlyOnce() {
        AsyncLoadTask<Void, Void, Void> task = new AsyncLoadTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                return null;
            }
        };
        task.execute();
        task.execute();
    }
}
