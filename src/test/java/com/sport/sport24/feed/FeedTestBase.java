package com.sport.sport24.feed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.sport.sport24.R;
import com.sport.sport24.TestSupport;

import org.junit.Before;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.feed.ui.FeedArticleListFragment;

/** The app started on the stub feed server (TestSupport), and helpers to drive its article lists. */
abstract class FeedTestBase {
    static final String FEEDS = "http://localhost:" + TestSupport.FEED_PORT + "/";
    MainActivity activity;
    ApplicationContext app;

    @Before
    public void start() {
        activity = TestSupport.startApp();
        app = (ApplicationContext) activity.getApplication();
    }

    FeedArticleListFragment list() {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Runs the main looper (clock included) until the condition holds, at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met within 10 s", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The current list once its load has finished. */
    FeedArticleListFragment loaded() {
        waitFor(() -> list() != null && list().isResumed() && list().adapter != null && list().refreshTask == null);
        return list();
    }

    /** Opens a navigation entry (the one already open is reloaded) and waits for its list. */
    FeedArticleListFragment open(String entry) {
        FeedArticleListFragment before = list();
        TestSupport.selectNavigation(activity, entry);
        activity.getSupportFragmentManager().executePendingTransactions();
        if (list() == before) loaded().reloadItems();
        return loaded();
    }

    /** Syncs every feed now, then reloads the current list. */
    FeedArticleListFragment syncAndReload() {
        app.syncManager.sync(null);
        FeedArticleListFragment list = loaded();
        list.reloadItems();
        return loaded();
    }

    static List<FeedItem> articles(FeedArticleListFragment list) {
        List<FeedItem> items = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) if (item != null) items.add(item);
        return items;
    }

    void menu(FeedArticleListFragment list, int id) {
        list.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the confirm button of the SweetAlert confirmation shown last. */
    static void confirmSweetAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm_button).performClick();
    }

    /** Presses the action (Undo) of the snackbar shown. */
    void pressUndo() {
        waitFor(() -> activity.findViewById(R.id.snackbar_action) != null);
        View action = activity.findViewById(R.id.snackbar_action);
        action.performClick();
    }
}
