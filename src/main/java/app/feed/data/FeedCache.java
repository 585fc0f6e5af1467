package app.feed.data;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Lookup tables shared by the feed screens (rebuilt by each list refresh) and the FeedQuery module lists. */
public class FeedCache {
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> moduleFeedsByFeedId = new Hashtable<>();

    private final ApplicationContext appContext;

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Runs the metadata query of a FeedQuery module (matched by Guid); no query, no items. */
    public List<FeedItem> queryModuleItems(Module module, long limit, long offset) {
        if (module != null) {
            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                if (!metadataModule.Guid.equals(module.getGuid())) continue;
                for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == metadataModule.Id) {
                        return appContext.database.queryFeedItems(sql.Query, null, limit, offset);
                    }
                }
            }
        }
        return new ArrayList<>();
    }
}
