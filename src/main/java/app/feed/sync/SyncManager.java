package app.feed.sync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.ErrorLogger;
import app.feed.parsing.feeds.AtomFeedParser;
import app.feed.parsing.feeds.FeedParseResult;
import app.feed.parsing.feeds.RdfFeedParser;
import app.feed.parsing.feeds.RssFeedParser;

/**
 * Fetches the feeds over HTTP on a background thread, stores the items not yet stored, and then
 * sends appContext.feedUpdateAction so that open lists reload.
 */
public class SyncManager {
    private final ApplicationContext appContext;
    private final AtomicInteger activeSyncs = new AtomicInteger();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FeedSync");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Syncs queued or running. */
    public int getActiveSyncCount() {
        return activeSyncs.get();
    }

    /** Syncs the feeds of every active module; notify: broadcast even when nothing was new (a user's refresh). */
    public void syncAll(boolean notify) {
        start(null, notify);
    }

    /** Syncs the feeds of one module. */
    public void syncModule(Long moduleId, boolean notify) {
        start(moduleId, notify);
    }

    private void start(final Long moduleId, final boolean notify) {
        activeSyncs.incrementAndGet();
        executor.execute(() -> {
            int inserted = 0;
            try {
                inserted = sync(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                activeSyncs.decrementAndGet();
                if (notify || inserted > 0) {
                    mainHandler.post(() -> appContext.sendBroadcast(
                            new Intent(appContext.feedUpdateAction).setPackage(appContext.getPackageName())));
                }
            }
        });
    }

    /** Syncs now on the calling thread (moduleId null: all active modules); returns how many items were new. */
    public int sync(Long moduleId) {
        Set<Long> activeModuleIds = new HashSet<>();
        for (Module module : appContext.database.getModules()) activeModuleIds.add(module.getModuleId());
        int inserted = 0;
        for (Feed feed : appContext.database.getFeeds()) {
            if (moduleId != null ? !moduleId.equals(feed.getModuleId()) : !activeModuleIds.contains(feed.getModuleId()))
                continue;
            FeedParseResult result = parseFeed(feed);
            if (result.getStatus() != FeedParseResult.Status.Success) continue;
            List<FeedItem> items = feed.getFeedItems();
            for (FeedItem item : items) prepareItem(feed, item);
            processItems(items, true);
            inserted += appContext.database.insertFeedItems(feed, items);
            appContext.database.updateFeed(feed);
        }
        return inserted;
    }

    /** Parses the feed as RSS, then Atom, then RDF: the next parser runs only when the previous one Failed. */
    public FeedParseResult parseFeed(Feed feed) {
        FeedParseResult result = new RssFeedParser(appContext).parse(feed);
        Feed.FeedTypeEnum type = Feed.FeedTypeEnum.RSS;
        if (result.getStatus() == FeedParseResult.Status.Failed) {
            result = new AtomFeedParser(appContext).parse(feed);
            type = Feed.FeedTypeEnum.ATOM;
        }
        if (result.getStatus() == FeedParseResult.Status.Failed) {
            result = new RdfFeedParser(appContext).parse(feed);
            type = Feed.FeedTypeEnum.RDF;
        }
        if (result.getStatus() == FeedParseResult.Status.Success) feed.setFeedType(type);
        return result;
    }

    /** Readies a parsed item for showing: plain-text title, a date, an image from its text or its feed. */
    public void prepareItem(Feed feed, FeedItem item) {
        if (item.getTitle() != null) item.setTitle(Html.fromHtml(item.getTitle()).toString().trim());
        if (item.getPubDate() == null) item.setPubDate(new Date());
        if (item.getImageLink() == null && !item.getImageLinks().isEmpty()) item.setImageLink(item.getImageLinks().get(0));
        if (item.getImageLink() == null) item.setImageLink(feed.getImageLink());
    }

    /** Orders items as the sort order setting says and flags them New (freshly fetched) or None. */
    public void processItems(List<FeedItem> items, boolean fresh) {
        Comparator<FeedItem> byDate = Comparator.comparing(FeedItem::getPubDate, Comparator.nullsLast(Comparator.naturalOrder()));
        Collections.sort(items, appContext.settings.getSortOrder() == 1 ? byDate : byDate.reversed());
        for (FeedItem item : items) item.setFlag(fresh ? FeedItem.FlagEnum.New : FeedItem.FlagEnum.None);
    }
}
