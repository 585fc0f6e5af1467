/*
 * End-to-end feed list tests that drive MainActivity against the local feed server as a user
 * would: through tabs, refresh, search, menus, dialogs and long presses. Each test asserts on the
 * list fragment's type, its loaded articles and empty view, and on the database. The expected
 * counts rest on the served files: 60 items in news.rss, 12 in scores.atom, 8 in club.rdf, and 86
 * across all feeds.
 */
package com.sport.sport24.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.sport.sport24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.feed.core.types.ListType;
import app.feed.ui.FeedArticleListFragment;
import app.feed.ui.adapter.FeedItemAdapter;

/** What the feed lists offer, each from MainActivity on the stub feeds. */
@RunWith(RobolectricTestRunner.class)
public class FeedListJobsTest extends FeedTestBase {
    static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT", "OTHER"};

    @Test
    public void listsEveryDisplayTypeInEveryLayout() {
        // A full sync runs first; starring only the newest item gives the Starred query exactly 1
        // result.
        app.syncManager.sync(null);
        FeedItem newest = app.database.getAllFeedItems(1, 0).get(0);
        app.database.setStar(newest.getFeedItemId(), true);
        // Each row is the tab title, the list type it must open as and the articles expected; News
        // and All stop at 50, the first page, and "Results and club" gets 12 + 8 = 20.
        Object[][] screens = {{"News", ListType.Module, 50}, {"Podcasts", ListType.Media, 6}, {"Results and club", ListType.FeedGroup, 20},
                {"Starred", ListType.FeedQuery, 1}, {"All", ListType.All, 50}};
        for (Object[] screen : screens) {
            FeedArticleListFragment list = open((String) screen[0]);
            assertEquals((String) screen[0], screen[1], list.listType);
            assertEquals((String) screen[0], screen[2], articles(list).size());
        }
        // A module list built directly from arguments loads module 3's 12 articles.
        FeedArticleListFragment module = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Module");
        args.putLong("ModuleId", 3L);
        module.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, module).commitNow();
        FeedArticleListFragment list = loaded();
        assertEquals(12, articles(list).size());
        assertEquals(FeedItemAdapter.TYPE_HEADER, list.adapter.getItemViewType(0));
        // Searches positions 1–9 for the first null item, an ad slot, and adds 1 to turn the
        // sublist index back into an adapter position; position 0 is the header.
        assertEquals(FeedItemAdapter.TYPE_AD, list.adapter.getItemViewType(list.adapter.getItems().subList(1, 10).indexOf(null) + 1));

        // Every name in LAYOUTS, "OTHER" included, must rebuild the list and bind at least one row
        // with a title.
        for (String layout : LAYOUTS) {
            list.onLayoutSelected(layout);
            waitFor(() -> titleShown(list.recyclerView));
        }
    }

    /**
     * Rows without a feeditem_title view, such as headers or ad rows, are skipped; one non-empty
     * title is enough.
     */
    private static boolean titleShown(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            TextView title = recyclerView.getChildAt(i).findViewById(R.id.feeditem_title);
            if (title != null && title.getText().length() > 0) return true;
        }
        return false;
    }

    @Test
    public void swipeSyncsTheModuleAndAllSyncsEveryFeed() {
        FeedArticleListFragment news = open("News");
        // Nothing is stored before the first sync, so the News list starts with its empty view
        // showing.
        assertEquals(View.VISIBLE, news.emptyView.getVisibility());
        news.onRefresh();
        waitFor(() -> articles(news).size() == 50);
        // Refreshing News stores all 60 items of its feed while the list shows its first 50.
        assertEquals(60, app.database.getAllFeedItems(1000, 0).size());

        FeedArticleListFragment all = open("All");
        all.onRefresh();
        // Refreshing All syncs the remaining feeds: the total reaches 86 and no sync stays active.
        waitFor(() -> app.getActiveSyncCount() == 0 && app.database.getAllFeedItems(1000, 0).size() == 86);
        // the broadcast's reload shows the newest articles of all four feeds
        waitFor(() -> all.refreshTask == null && articles(all).stream().map(i -> i.getFeed().getGuid()).distinct().count() == 4);
        // Once articles show, the empty view must be hidden again.
        assertEquals(View.GONE, all.emptyView.getVisibility());
    }

    @Test
    public void searchOpensResultsKeepsTheQueryAndRunsSuggestions() {
        open("News");
        FeedArticleListFragment news = syncAndReload();
        // Submitting a query replaces the list with a Search list of the 15 articles whose titles
        // contain "Derby".
        news.onQueryTextSubmit("Derby");
        waitFor(() -> list() != news);
        FeedArticleListFragment results = loaded();
        assertEquals(ListType.Search, results.listType);
        assertEquals(15, articles(results).size());
        for (FeedItem item : articles(results)) assertTrue(item.getTitle().contains("Derby"));

        Uri uri = Uri.parse("content://com.sport.sport24.suggestion.provider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor[] suggestions = new Cursor[1];
        // The suggestion provider is queried at the standard search-suggest path with "Der" as the
        // argument, polled until exactly one suggestion comes back.
        waitFor(() -> (suggestions[0] = app.getContentResolver().query(uri, null, null, new String[]{"Der"}, null)).getCount() == 1);
        waitFor(() -> results.searchView != null);
        // The real cursor is attached so that onSuggestionClick(0) has a row 0 to read; clicking
        // it opens another results list with searchTerm "Derby" and the same 15 articles.
        results.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                suggestions[0], new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        results.onSuggestionClick(0);
        waitFor(() -> list() != results);
        assertEquals("Derby", loaded().searchTerm);
        assertEquals(15, articles(list()).size());

        FeedArticleListFragment derby = list();
        // A blank query still opens a new list, and that list shows its empty view.
        derby.onQueryTextSubmit(" ");
        waitFor(() -> list() != derby);
        FeedArticleListFragment empty = loaded();
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
    }

    @Test
    public void previewParsesAFeedLinkWithoutStoringIt() {
        // Each link names a file on the feed server and the article count expected; notafeed.xml
        // gives 0 articles and a visible empty view. Opening the link through an ACTION_VIEW
        // intent must give a Preview list, and the database must still be empty after all three.
        String[][] links = {{"club.rdf", "8"}, {"scores.atom", "12"}, {"notafeed.xml", "0"}};
        for (String[] link : links) {
            activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(FEEDS + link[0]))).setup().get();
            FeedArticleListFragment preview = loaded();
            assertEquals(ListType.Preview, preview.listType);
            assertEquals(Integer.parseInt(link[1]), articles(preview).size());
            assertEquals(link[1].equals("0") ? View.VISIBLE : View.GONE, preview.emptyView.getVisibility());
        }
        assertEquals(0, app.database.getAllFeedItems(1000, 0).size());
    }

    @Test
    public void markAllReadAndDeleteAllReadWithUndo() {
        open("News");
        FeedArticleListFragment news = syncAndReload();
        // With confirmation on, mark-all-read shows an AlertDialog whose positive button is
        // clicked; module 1's unread count reaching 0 shows the action ran.
        menu(news, R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.database.getUnreadCount(1L) == 0);

        // With the setting off, the action runs without a dialog, so the latest dialog stays the
        // one from before; the shown items are reloaded from the database to read their stored
        // read flags.
        app.metadata.MetadataSetting.IsConfirmMarkAllRead = false;
        FeedArticleListFragment all = open("All");
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        List<FeedItem> shown = articles(all);
        menu(all, R.id.menu_mark_all_read);
        waitFor(() -> app.database.reloadFeedItems(shown).stream().allMatch(FeedItem::getIsRead));
        assertTrue(ShadowDialog.getLatestDialog() == lastDialog);

        FeedArticleListFragment podcasts = open("Podcasts");
        List<FeedItem> episodes = articles(podcasts);
        // Two of the six episodes are marked read, so delete-all-read leaves 4 and undo brings
        // back all 6.
        app.database.setRead(episodes.get(0), true);
        app.database.setRead(episodes.get(1), true);
        menu(podcasts, R.id.menu_deleteallread);
        confirmSweetAlert();
        waitFor(() -> articles(podcasts).size() == 4);
        pressUndo();
        waitFor(() -> articles(podcasts).size() == 6);
    }

    @Test
    public void hideAndShowRead() {
        open("News");
        FeedArticleListFragment news = syncAndReload();
        List<FeedItem> shown = articles(news);
        // The first three shown articles are marked read; hide-read must make the fourth the top
        // row with every row unread, and show-read must put the first back on top.
        for (int i = 0; i < 3; i++) app.database.setRead(shown.get(i), true);
        menu(news, R.id.menu_hide_read);
        waitFor(() -> news.refreshTask == null && !articles(news).get(0).getIsRead());
        for (FeedItem item : articles(news)) assertFalse(item.getIsRead());
        assertEquals(shown.get(3).getFeedItemId(), articles(news).get(0).getFeedItemId());
        menu(news, R.id.menu_show_read);
        waitFor(() -> news.refreshTask == null && articles(news).get(0).getIsRead());
        assertEquals(shown.get(0).getFeedItemId(), articles(news).get(0).getFeedItemId());
    }

    @Test
    public void sortOrderDialog() {
        open("News");
        FeedArticleListFragment news = syncAndReload();
        // The default order puts the title ending "(1)" first; choosing the second sort entry
        // (position 1, id 1) brings "(60)" to the top and stores sort order 1.
        assertTrue(articles(news).get(0).getTitle().endsWith("(1)"));
        menu(news, R.id.menu_sortby);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> news.adapter != null && news.refreshTask == null && articles(news).get(0).getTitle().endsWith("(60)"));
        assertEquals(1, app.settings.getSortOrder());
    }

    @Test
    public void unsubscribeDeactivatesTheModuleAndPopsBack() {
        // After a sync, one item of module 3 is starred; unsubscribing "Results" must remove the
        // module from the tabs and the database while that starred item is kept as its only
        // remaining article.
        app.syncManager.sync(null);
        FeedItem kept = app.database.getModuleFeedItems(3L, 1, 0).get(0);
        app.database.setStar(kept.getFeedItemId(), true);
        FeedArticleListFragment results = open("Results");
        menu(results, R.id.menu_unsubscribe);
        confirmSweetAlert();
        waitFor(() -> list() != results && list() != null);
        TabLayout navigation = activity.findViewById(R.id.main_navigation);
        for (int i = 0; i < navigation.getTabCount(); i++) assertNotEquals("Results", navigation.getTabAt(i).getText());
        for (Module module : app.database.getModules()) assertFalse(module.getModuleId() == 3L);
        List<FeedItem> left = app.database.getModuleFeedItems(3L, 100, 0);
        assertEquals(1, left.size());
        assertEquals(kept.getFeedItemId(), left.get(0).getFeedItemId());
    }

    @Test
    public void anUnsubscribeFromGoToChannelComesBackToTheGroupAndItsEntry() {
        open("Results and club");
        FeedArticleListFragment group = syncAndReload();
        // Finds the adapter position of the first article from the results-feed feed by its guid;
        // long-pressing that row opens a context dialog whose go-to-channel entry opens the feed's
        // own list.
        int row = group.adapter.getItems().indexOf(articles(group).stream()
                .filter(item -> "results-feed".equals(item.getFeed().getGuid())).findFirst().get());
        group.recyclerView.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // Idling runs the long-press handling so the dialog exists before its view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.feeditem_context_menu_goto_channel).performClick();
        waitFor(() -> list() != group && list() != null && list().isResumed());
        menu(list(), R.id.menu_unsubscribe);
        confirmSweetAlert();
        // Unsubscribing from the channel list must return to the same group fragment instance,
        // resumed, with its tab still selected and no Results tab left.
        waitFor(() -> list() == group && group.isResumed());
        TabLayout navigation = activity.findViewById(R.id.main_navigation);
        assertEquals("Results and club", navigation.getTabAt(navigation.getSelectedTabPosition()).getText());
        for (int i = 0; i < navigation.getTabCount(); i++) assertNotEquals("Results", navigation.getTabAt(i).getText());
    }
}
