/*
 * Checks the rules the feed list jobs rest on: where ad slots go, grid span sizes, paging on
 * scroll, parser choice and no-change detection during sync, and delete-all with undo. Ad slots
 * appear as null entries in item lists, so articles(int) builds blank items for insertAdSlots to
 * fill and slots returns the null positions.
 */
package com.sport.sport24.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sport.sport24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.core.helper.AsyncLoadTask;
import app.feed.parsing.feeds.AtomFeedParser;
import app.feed.parsing.feeds.FeedParseResult;
import app.feed.ui.FeedArticleListFragment;
import app.feed.ui.adapter.FeedItemAdapter;

/** The rules the feed list jobs rest on. Robolectric's default screen is 320 dp wide: one column. */
@RunWith(RobolectricTestRunner.class)
public class FeedListRulesTest extends FeedTestBase {

    private static List<FeedItem> articles(int count) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) items.add(new FeedItem());
        return items;
    }

    /**
     * Ad slots are stored as nulls, so their indices are the positions of null entries.
     */
    private static List<Integer> slots(List<FeedItem> items) {
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (items.get(i) == null) slots.add(i);
        return slots;
    }

    @Test
    public void adSlotsForListAndGridAndAcrossAPageBoundary() {
        open("News");
        FeedArticleListFragment news = syncAndReload();
        List<FeedItem> page = articles(20);
        // In the one-column list, one article comes before the first slot and then a slot follows
        // every 10: 20 articles get slots at 1 and 12 (1 + 1 + 10).
        news.insertAdSlots(page, false, false);
        assertEquals(Arrays.asList(1, 12), slots(page));
        // the loaded first page: header, 50 articles, slots at 1, 12, 23, 34, 45 (+1 for the header)
        assertEquals(Arrays.asList(0, 2, 13, 24, 35, 46), slots(news.adapter.getItems()));
        // 50 articles + 5 slots + 1 header = 56.
        assertEquals(56, news.adapter.getItemCount());
        List<FeedItem> next = articles(12);
        news.insertAdSlots(next, false, true);
        // 9 articles follow the last slot, so the next page's first slot comes after 1 more, then every 10
        assertEquals(Arrays.asList(1, 12), slots(next));

        // In GRID on the 320 dp screen, three articles come before the first slot and then 15
        // between slots: 40 articles get slots at 3, 19 (3 + 1 + 15) and 35.
        news.module.setLayout("GRID");
        page = articles(40);
        news.insertAdSlots(page, false, false);
        assertEquals(Arrays.asList(3, 19, 35), slots(page));
    }

    @Test
    @Config(qualifiers = "w820dp-h1200dp")
    public void spanSizesForHeaderAdAndMultiPictureRows() {
        open("News");
        FeedArticleListFragment news = syncAndReload();
        news.onLayoutSelected("GRID");
        GridLayoutManager grid = (GridLayoutManager) news.recyclerView.getLayoutManager();
        assertEquals(6, grid.getSpanCount());
        int ad = news.adapter.getItems().subList(1, 20).indexOf(null) + 1;
        assertEquals(6, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(6, grid.getSpanSizeLookup().getSpanSize(ad));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));

        news.onLayoutSelected("LIST");
        // LIST also uses a GridLayoutManager, here with 2 spans; the article titled "(6)" (the
        // last such match is kept) is a multi-thumbnail row spanning both columns, while a plain
        // article spans one.
        GridLayoutManager list = (GridLayoutManager) news.recyclerView.getLayoutManager();
        assertEquals(2, list.getSpanCount());
        int multi = -1;
        for (int i = 0; i < news.adapter.getItemCount(); i++) {
            FeedItem item = news.adapter.getItem(i);
            if (item != null && item.getTitle().endsWith("(6)")) multi = i;
        }
        assertEquals(FeedItemAdapter.TYPE_MULTI_THUMB, news.adapter.getItemViewType(multi));
        assertEquals(2, list.getSpanSizeLookup().getSpanSize(multi));
        assertEquals(1, list.getSpanSizeLookup().getSpanSize(1));
    }

    @Test
    public void loadMoreFetchesTheNextPageOnScrollAndThenEnds() {
        open("News");
        FeedArticleListFragment news = syncAndReload();
        assertEquals(50, articles(news).size());
        assertFalse(news.endReached);
        GridLayoutManager layout = (GridLayoutManager) news.recyclerView.getLayoutManager();
        // Scrolling near the end first lays those rows out; the scrollBy then starts the next page
        // load, which brings the list to 60 distinct ids ending with "(60)" and sets endReached.
        news.recyclerView.scrollToPosition(news.adapter.getItemCount() - 8);
        waitFor(() -> layout.findLastVisibleItemPosition() >= news.adapter.getItemCount() - 8);
        news.recyclerView.scrollBy(0, 5000);
        waitFor(() -> news.loadMoreTask != null && news.loadMoreTask.getStatus() == AsyncLoadTask.LoadStatus.FINISHED);
        assertEquals(60, articles(news).size());
        assertTrue(news.endReached);
        HashSet<Long> ids = new HashSet<>();
        for (FeedItem item : articles(news)) ids.add(item.getFeedItemId());
        assertEquals(60, ids.size());
        assertTrue(articles(news).get(59).getTitle().endsWith("(60)"));
    }

    @Test
    public void parsersAreTriedRssAtomRdfAndAnUnchangedFeedIsNoChange() {
        // Each file, the feed type parseFeed must detect and the item count; parsing the same Feed
        // object a second time must report NoChange.
        String[][] feeds = {{"news.rss", "RSS", "60"}, {"scores.atom", "ATOM", "12"}, {"club.rdf", "RDF", "8"}};
        for (String[] f : feeds) {
            Feed feed = new Feed();
            feed.setLink(FEEDS + f[0]);
            FeedParseResult result = app.syncManager.parseFeed(feed);
            assertEquals(FeedParseResult.Status.Success, result.getStatus());
            assertEquals(Feed.FeedTypeEnum.valueOf(f[1]), feed.getFeedType());
            assertEquals(Integer.parseInt(f[2]), feed.getFeedItems().size());
            assertEquals(FeedParseResult.Status.NoChange, app.syncManager.parseFeed(feed).getStatus());
        }
        Feed rss = new Feed();
        rss.setLink(FEEDS + "news.rss");
        // The Atom parser alone fails on the RSS file, and a file that is not a feed fails through
        // parseFeed.
        assertEquals(FeedParseResult.Status.Failed, new AtomFeedParser(app).parse(rss).getStatus());
        Feed broken = new Feed();
        broken.setLink(FEEDS + "notafeed.xml");
        assertEquals(FeedParseResult.Status.Failed, app.syncManager.parseFeed(broken).getStatus());

        // The first full sync returns 86 new items and an immediate second one returns 0.
        assertEquals(86, app.syncManager.sync(null));
        assertEquals(0, app.syncManager.sync(null));
    }

    @Test
    public void deleteAllKeepsStarredAndLockedItemsAndUndoRestores() {
        FeedArticleListFragment all = open("All");
        syncAndReload();
        // Module 1's newest item is starred; delete-all leaves 9 items, that one plus club-feed's
        // 8, each of which the loop checks is starred or from club-feed; undo restores all 86,
        // with the list showing its first 50.
        FeedItem starred = app.database.getModuleFeedItems(1L, 1, 0).get(0);
        app.database.setStar(starred.getFeedItemId(), true);
        menu(all, R.id.menu_delete_all);
        confirmSweetAlert();
        waitFor(() -> app.database.getAllFeedItems(1000, 0).size() == 9 && all.refreshTask == null && articles(all).size() == 9);
        for (FeedItem item : articles(all)) {
            assertTrue(item.getIsStar() || "club-feed".equals(item.getFeed().getGuid()));
        }
        pressUndo();
        waitFor(() -> app.database.getAllFeedItems(1000, 0).size() == 86 && articles(all).size() == 50 && all.refreshTask == null);
    }
}
