/*
 * Robolectric tests that drive MainActivity's article lists: the long-press item sheet (star,
 * read, delete with undo, go to channel, played, and the media download, pause, resume and delete
 * actions), the layout chooser, and tapping rows. Each test starts from a fresh app whose active
 * network is marked validated, opens a navigation entry, triggers a sync and waits for a matching
 * row. waitFor is the only way time passes: it sleeps real time so background work can progress,
 * then advances the main looper's clock. Stored state is checked by re-reading items from the
 * database, and SlowServer keeps a download running long enough to pause and resume it.
 */
package com.sport.sport24.feedactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.sport.sport24.R;
import com.sport.sport24.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.feed.ui.FeedArticleListFragment;

/** The item sheet, downloads, the layout chooser and opening an article, and the sheet's rules. */
@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
    /**
     * The four media actions of the sheet, checked together as a group for articles that have no
     * enclosure.
     */
    private static final int[] MEDIA = {R.id.menu_media_download, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete};
    private MainActivity activity;
    private ApplicationContext app;

    /**
     * Runs before every test, so each test gets its own started app. The validated capability is
     * set on the active network here because downloads started later stay queued without it.
     */
    @Before
    public void start() {
        activity = TestSupport.startApp();
        app = (ApplicationContext) activity.getApplication();
        // a validated network, which the download manager waits for
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private FeedArticleListFragment list() {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Runs the main looper, its clock included (the 1 s row poll), until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Each round sleeps 20 ms of real time so database and download threads can move on, then
        // advances the looper clock by 100 ms so delayed posts fire. The 1 s row poll therefore
        // runs about once every ten rounds. The assert fails the test once 20 s of wall time have
        // passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met within 20 s", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens a navigation entry, syncs (swipe) and returns the position of the first row whose feed has this guid. */
    private int open(String entry, String feedGuid) {
        TestSupport.selectNavigation(activity, entry);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> list() != null && list().isResumed() && list().adapter != null);
        // Starts a sync the way a swipe-to-refresh would.
        list().onRefresh();
        // a reload asked for while one runs is dropped: ask again once the sync is over
        waitFor(() -> row(feedGuid) > 0 || app.getActiveSyncCount() == 0 && reload());
        return row(feedGuid);
    }

    /**
     * Always returns false: it is called inside a wait condition only for the reload it requests.
     */
    private boolean reload() {
        list().reloadItems();
        return false;
    }

    /**
     * Skips null rows, which are not articles (the header and ad rows are null, as the tap test
     * relies on). A null feedGuid matches the first article of any feed. Returns -1 when nothing
     * matches.
     */
    private int row(String feedGuid) {
        for (int i = 0; i < list().adapter.getItemCount(); i++) {
            FeedItem item = list().adapter.getItem(i);
            if (item != null && (feedGuid == null || feedGuid.equals(item.getFeed().getGuid())))
                return i;
        }
        return -1;
    }

    /**
     * Reads the item back from the database, so the waits check what was persisted rather than the
     * list's in-memory object.
     */
    private FeedItem stored(FeedItem item) {
        return app.database.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    /** Long-presses the row (the sheet opens) and returns the sheet. */
    private Dialog sheet(int position) {
        // Assumes the row's view holder is laid out; findViewHolderForAdapterPosition returns null
        // for rows off screen.
        list().recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens a fresh sheet on every call. Asserting that the row is enabled first makes a disabled
     * action fail the test instead of the click silently doing nothing.
     */
    private void choose(int position, int itemId) {
        View row = sheet(position).findViewById(itemId);
        assertTrue(row.isEnabled());
        row.performClick();
    }

    private static void assertEnabled(Dialog sheet, boolean enabled, int... ids) {
        for (int id : ids)
            assertEquals(sheet.getContext().getResources().getResourceEntryName(id), enabled, sheet.findViewById(id).isEnabled());
    }

    private Download download(FeedItem item) {
        // Looks the download up by the item's media URL in the ExoPlayer download tracker; null
        // means no download record exists.
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    @Test
    public void starReadDeleteUndoAndGoToChannel() {
        int pos = open("Results and club", "results-feed");
        FeedItem item = list().adapter.getItem(pos);
        choose(pos, R.id.feeditem_context_menu_toggle_star);
        // Each toggle is confirmed in the database before the next one opens a new sheet.
        waitFor(() -> stored(item).getIsStar());
        choose(pos, R.id.feeditem_context_menu_toggle_read);
        waitFor(() -> stored(item).getIsRead());
        // The in-memory item the list holds must carry both flags too, not only the stored copy.
        assertTrue(item.getIsStar() && item.getIsRead());

        choose(pos, R.id.feeditem_context_menu_delete);
        waitFor(() -> !list().adapter.getItems().contains(item));
        assertTrue(stored(item).getIsDeleted());
        // Presses Undo on the snackbar that the delete showed.
        activity.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> !stored(item).getIsDeleted() && list().adapter.getItems().stream()
                .anyMatch(i -> i != null && i.getFeedItemId().equals(item.getFeedItemId())));

        // Kept so the wait below can detect that a different list has replaced this one.
        FeedArticleListFragment group = list();
        // The row is looked up again because the undo reloads the list, so the item's position may
        // have changed.
        choose(row("results-feed"), R.id.feeditem_context_menu_goto_channel);
        waitFor(() -> list() != group && list() != null && list().isResumed());
        assertEquals(item.getFeed().getModuleId(), list().moduleId);
    }

    @Test
    public void enclosureDownloadsAndIsListedThenDeleted() {
        int pos = open("Podcasts", null);
        FeedItem item = list().adapter.getItem(pos);
        choose(pos, R.id.menu_media_download);
        // Runs the whole download against the feed server; completion is taken from the tracker's
        // state.
        waitFor(() -> download(item) != null && download(item).state == Download.STATE_COMPLETED);
        assertEquals(8044, download(item).getBytesDownloaded());
        // The item's DownloadState and PercentDownloaded fields are updated apart from the
        // tracker, so they need their own wait.
        waitFor(() -> item.DownloadState == Download.STATE_COMPLETED && item.PercentDownloaded == 100f);
        // Once a download is complete, the sheet offers neither download, resume nor pause.
        assertEnabled(sheet(pos), false, R.id.menu_media_download, R.id.menu_resume, R.id.menu_pause);

        TestSupport.selectNavigation(activity, "Downloads");
        waitFor(() -> list().isResumed() && list().adapter != null && list().adapter.getItems().stream()
                .anyMatch(i -> i != null && i.getFeedItemId().equals(item.getFeedItemId())));

        // row(null) picks the first article in the Downloads list; deleting it there must remove
        // the tracker's record.
        choose(row(null), R.id.menu_delete);
        waitFor(() -> download(item) == null);
    }

    @Test
    public void chosenLayoutIsAppliedAndKept() {
        open("News", null);
        Long moduleId = list().moduleId;
        // A span count of 1 is the default layout of this module.
        assertEquals(1, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 2, 2); // "Grid"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GRID", list().module.getLayout());
        // The choice is written both to the fragment's module and to the stored module, so it
        // survives a reload.
        assertEquals("GRID", app.database.getModule(moduleId).getLayout());
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());

        // A refresh must keep the chosen layout rather than restore the default.
        list().onRefresh();
        waitFor(() -> list().adapter.getItemCount() > 1);
        assertEquals("GRID", list().module.getLayout());
        assertEquals(3, ((GridLayoutManager) list().recyclerView.getLayoutManager()).getSpanCount());

        // a search from All has no module to keep a layout on: the chooser is not offered
        open("All", null);
        FeedArticleListFragment all = list();
        all.onQueryTextSubmit("Derby");
        // Submitting a query replaces the All list with a separate results list, which is what the
        // toolbar menu is checked on.
        waitFor(() -> list() != all && list().isResumed() && list().adapter != null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_layout).isVisible());
    }

    @Test
    public void aChoiceInALayoutChooserRecreatedByARestartIsAppliedAndKept() {
        open("News", null);
        Long moduleId = list().moduleId;
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        shadowOf(Looper.getMainLooper()).idle();
        // The field is replaced because list() looks fragments up through the activity. The
        // chooser left open before the recreate is restored by the fragment manager.
        activity = TestSupport.controller.recreate().get();
        waitFor(() -> list() != null && list().isResumed() && list().adapter != null);
        // The restored chooser is found by the tag it was shown under.
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
        ((AlertDialog) chooser.getDialog()).getListView().performItemClick(null, 4, 4); // "Tiles"
        shadowOf(Looper.getMainLooper()).idle();
        // The choice made in the restored chooser must reach both the database and the recreated
        // list's module.
        assertEquals("TILE", app.database.getModule(moduleId).getLayout());
        assertEquals("TILE", list().module.getLayout());
    }

    @Test
    public void tapOpensTheArticle() {
        int pos = open("News", null);
        FeedItem item = list().adapter.getItem(pos);
        // a finger tap through the window, at the row's middle
        View row = list().recyclerView.findViewHolderForAdapterPosition(pos).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The middle of the row in window coordinates.
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(item.getLink(), intent.getDataString());
    }

    @Test
    public void tapsOnHeaderAdAndLinklessRowsOpenNothing() {
        int pos = open("News", null);
        list().adapter.getItem(pos).setLink(null);
        // Searches for the first null row after position 0 and adds 1 to turn the sublist index
        // back into an adapter position. If there is no such row, -1 + 1 gives 0 and the header is
        // tested twice.
        int ad = list().adapter.getItems().subList(1, list().adapter.getItemCount()).indexOf(null) + 1;
        for (int row : new int[]{0, ad, pos}) {
            // Scrolling first makes sure the row has a bound view holder to click.
            list().recyclerView.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idle();
            list().recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
            assertEquals("row " + row, null, shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void sheetWithoutEnclosureOrDeletePermission() {
        int pos = open("News", null);
        Dialog sheet = sheet(pos);
        // A News article has no enclosure, so every media action is disabled, and so are played
        // and go-to-channel.
        assertEnabled(sheet, false, MEDIA);
        assertEnabled(sheet, false, R.id.feeditem_context_menu_toggle_played, R.id.feeditem_context_menu_goto_channel);
        assertEnabled(sheet, true, R.id.feeditem_context_menu_toggle_star, R.id.feeditem_context_menu_delete);
        sheet.dismiss();
        app.metadata.MetadataSetting.IsAllowDelete = false;
        // A newly opened sheet picks up the changed delete setting.
        assertEnabled(sheet(pos), false, R.id.feeditem_context_menu_delete);
    }

    @Test
    public void sheetFollowsRunningAndPausedDownload() throws Exception {
        int pos = open("Podcasts", null);
        FeedItem item = list().adapter.getItem(pos);
        // Pointing the enclosure at SlowServer keeps the download in the downloading state, so the
        // running and paused states can be checked.
        item.setEnclosureLink(SlowServer.start() + "/slow.wav");
        assertEnabled(sheet(pos), false, R.id.menu_pause, R.id.menu_resume, R.id.menu_delete);
        choose(pos, R.id.menu_media_download);
        waitFor(() -> download(item) != null && download(item).state == Download.STATE_DOWNLOADING);
        // This call opens a new sheet, which the next line checks again through ShadowDialog.
        assertEnabled(sheet(pos), false, R.id.menu_media_download, R.id.menu_resume);
        assertEnabled(ShadowDialog.getLatestDialog(), true, R.id.menu_pause, R.id.menu_delete);

        choose(pos, R.id.menu_pause);
        // Pause leaves the download record in place in the stopped state, so the same sheet shows
        // resume and delete instead.
        waitFor(() -> download(item).state == Download.STATE_STOPPED);
        assertEnabled(sheet(pos), false, R.id.menu_media_download, R.id.menu_pause);
        assertEnabled(ShadowDialog.getLatestDialog(), true, R.id.menu_resume, R.id.menu_delete);

        choose(pos, R.id.menu_resume);
        waitFor(() -> download(item).state == Download.STATE_DOWNLOADING);
        choose(pos, R.id.menu_delete);
        waitFor(() -> download(item) == null);
        // After delete, the item's own state is reset to -1 as well as the tracker's record being
        // removed.
        waitFor(() -> item.DownloadState == -1);
    }

    @Test
    public void playedToggleWithAndWithoutDuration() {
        int pos = open("Podcasts", null);
        FeedItem item = list().adapter.getItem(pos);
        Integer duration = item.getEnclosureDuration();
        assertTrue(duration != null && duration > 0);
        choose(pos, R.id.feeditem_context_menu_toggle_played);
        // With a known duration, marking as played stores the duration as the current position and
        // marks the item read; toggling again stores 0 and unread.
        waitFor(() -> duration.equals(stored(item).getEnclosureCurrentPosition()) && stored(item).getIsRead());
        choose(pos, R.id.feeditem_context_menu_toggle_played);
        waitFor(() -> Integer.valueOf(0).equals(stored(item).getEnclosureCurrentPosition()) && !stored(item).getIsRead());

        item.setEnclosureDuration(null);
        choose(pos, R.id.feeditem_context_menu_toggle_played);
        // Without a duration, played stores a position of 1.
        waitFor(() -> Integer.valueOf(1).equals(stored(item).getEnclosureCurrentPosition()) && stored(item).getIsRead());
    }

    @Test
    public void starMarksUnreadOnlyWhenTheSettingIsOn() {
        int pos = open("News", null);
        FeedItem item = list().adapter.getItem(pos);
        choose(pos, R.id.feeditem_context_menu_toggle_read);
        waitFor(() -> stored(item).getIsRead());
        choose(pos, R.id.feeditem_context_menu_toggle_star);
        waitFor(() -> stored(item).getIsStar());
        // With the setting off, starring leaves a read item read.
        assertTrue(stored(item).getIsRead());
        choose(pos, R.id.feeditem_context_menu_toggle_star);
        waitFor(() -> !stored(item).getIsStar());

        // The setting is read when the action runs, so it can be changed in the middle of the
        // test.
        app.metadata.MetadataSetting.IsMarkUnreadOnStar = true;
        choose(pos, R.id.feeditem_context_menu_toggle_star);
        waitFor(() -> stored(item).getIsStar());
        // Both the stored copy and the in-memory item must now be unread.
        assertFalse(stored(item).getIsRead() || item.getIsRead());
    }

    /** An HTTP server on localhost that sends a long file one byte every 50 ms: its download stays running. */
    static final class SlowServer {
        /**
         * Port 0 lets the system pick a free port, whose number goes into the returned base URL
         * (no trailing slash). The accept loop ends when accept throws. Each connection gets its
         * own daemon thread, so a resumed download, which opens a new connection, trickles as
         * well. Daemon threads do not keep the JVM alive.
         */
        static String start() throws Exception {
            ServerSocket server = new ServerSocket(0);
            Thread thread = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread sender = new Thread(() -> trickle(socket));
                        sender.setDaemon(true);
                        sender.start();
                    } catch (Exception ex) {
                        return;
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
            return "http://127.0.0.1:" + server.getLocalPort();
        }

        /**
         * Reads the request headers up to the blank line, then announces a body of 1000000 bytes
         * and sends one zero byte every 50 ms. At that rate the body would take 50,000 s, so the
         * download never finishes during a test. Once the client closes the connection, a write
         * throws and the thread ends, and the try-with-resources closes the socket.
         */
        private static void trickle(Socket socket) {
            try (socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // If the client closes before the blank line, readLine returns null and the
                // NullPointerException is caught below.
                while (!in.readLine().isEmpty()) {
                }
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 1000000\r\n\r\n".getBytes());
                while (true) {
                    out.write(0);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception closed) {
                // the client went away
            }
        }
    }
}
