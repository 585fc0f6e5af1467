/*
 * Stores modules, feeds and feed items in one SQLite database, seeded once from the app metadata.
 * Item lists go through listItems, which adds the deleted, hide-read and sort clauses plus LIMIT
 * and OFFSET. readItems then maps each row by column position and attaches Feed objects loaded
 * afresh for every query. Module and group filters are built as SQL fragments with ? placeholders,
 * and their bind values are collected alongside in the same order. Writes that touch several items
 * run in one transaction. Settings are read at each list query, so a change applies to the next
 * query.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroupModel;

/**
 * The app's SQLite store of modules, feeds and feed items. Item lists leave out deleted items,
 * follow the sort order setting and, when read items are hidden, leave those out too.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Column order matters: readItems reads by index, from 0 for FeedItemId to 15 for IsDeleted,
     * so inserting a column here shifts every index there.
     */
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, Author, PubDate, "
            + "ImageLink, EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";

    private final ApplicationContext appContext;

    public DatabaseHelper(ApplicationContext appContext) {
        super(appContext, "sport24.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, "
                + "JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1, SortOrder INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, "
                + "Link TEXT, ImageLink TEXT, FeedType TEXT, ContentHash TEXT)");
        // UNIQUE (FeedId, Guid) makes a second copy of an item in the same feed fail to insert,
        // and insertFeedItems relies on that to skip items it already has. The same Guid in
        // another feed is a separate row.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT NOT NULL, "
                + "Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, ImageLink TEXT, EnclosureLink TEXT, "
                + "EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, "
                + "IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0, UNIQUE (FeedId, Guid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** First run: copies the modules and feeds of metadata.json into the database. */
    public void loadMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // Any existing module row means seeding already happened. Every insert uses insertOrThrow
        // inside one transaction, so a failure rolls back all modules and feeds together.
        if (DatabaseUtils.queryNumEntries(db, "Module") > 0 || metadata.MetadataModules == null)
            return;
        db.beginTransaction();
        try {
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues values = new ContentValues();
                // Module ids are taken from the metadata, so the feed rows' ModuleId values refer
                // to them.
                values.put("ModuleId", m.Id);
                values.put("Guid", m.Guid);
                values.put("Name", m.Name);
                values.put("Type", m.Type);
                values.put("Layout", m.Layout);
                values.put("JsonData", m.JsonData);
                values.put("IsActive", m.IsActive ? 1 : 0);
                values.put("SortOrder", m.SortOrder);
                db.insertOrThrow("Module", null, values);
            }
            if (metadata.MetadataModuleFeeds != null) {
                for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                    ContentValues values = new ContentValues();
                    values.put("ModuleId", f.ModuleId);
                    values.put("Guid", f.Guid);
                    values.put("Title", f.Title);
                    values.put("Link", f.Link);
                    values.put("ImageLink", f.ImageLink);
                    db.insertOrThrow("Feed", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- modules

    /** The active modules in navigation order. */
    public List<Module> getModules() {
        return queryModules("IsActive = 1", null);
    }

    public Module getModule(Long moduleId) {
        // A null id gives null without querying, and so does an id with no row.
        if (moduleId == null) return null;
        List<Module> modules = queryModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    private List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        // Ordered by SortOrder, with ModuleId breaking ties. The navigation bar follows this
        // order.
        try (Cursor c = getReadableDatabase().query("Module", null, where, args, null, null, "SortOrder, ModuleId")) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                m.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                m.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                m.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                m.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                m.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                // IsActive is stored as 1 or 0.
                m.setIsActive(c.getInt(c.getColumnIndexOrThrow("IsActive")) == 1);
                m.setSortOrder(c.getInt(c.getColumnIndexOrThrow("SortOrder")));
                modules.add(m);
            }
        }
        return modules;
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("IsActive", active ? 1 : 0);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Keeps the layout chosen for a module. */
    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Removes the unstarred items of feeds whose module is no longer active. */
    public void cleanup() {
        getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE IsStar = 0 AND FeedId IN (SELECT FeedId FROM Feed "
                + "WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0))");
    }

    // ---- feeds

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Feed", null, null, null, null, null, "FeedId")) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                f.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                f.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                f.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // FeedType is stored as the enum constant name and read back with valueOf. NULL
                // stays null.
                f.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                f.setContentHash(c.getString(c.getColumnIndexOrThrow("ContentHash")));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /** Stores what a parse learnt about the feed: title, image, type and content hash. */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        values.put("ImageLink", feed.getImageLink());
        // Only these four columns change. ModuleId, Guid and Link keep their seeded values.
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("ContentHash", feed.getContentHash());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /** Inserts the items the feed does not hold yet (by Guid); returns how many were new. */
    public int insertFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int inserted = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", item.getGuid());
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("Author", item.getAuthor());
                values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
                values.put("ImageLink", item.getImageLink());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                // CONFLICT_IGNORE returns -1 when (FeedId, Guid) already exists. Only new rows get
                // their id set on the item and are counted. For example, 10 parsed items of which
                // 7 are stored already give 3.
                long id = db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id != -1) {
                    item.setFeedItemId(id);
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    // ---- item lists

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        // Matches the items of every feed row carrying this module's id.
        return listItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupModel group, long limit, long offset) {
        // The group's feed Guids fill the IN placeholders one for one, in list order.
        return listItems(feedGuidFilter(group.feeds), group.feeds.toArray(new String[0]), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // 1 = 1 matches every row, so only the standard list filters apply.
        return listItems("1 = 1", new String[0], limit, offset);
    }

    /** Items whose title or text holds the term; an empty term finds nothing. */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        if (term == null || term.trim().isEmpty()) return new ArrayList<>();
        // The trimmed term is wrapped in % so LIKE matches it anywhere, for example goal becomes
        // %goal%. SQLite LIKE ignores case for ASCII letters.
        String like = "%" + term.trim() + "%";
        return listItems("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /** Items matching a given WHERE clause and, when ids is not null, only those ids. */
    public List<FeedItem> queryFeedItems(String where, List<Long> ids, long limit, long offset) {
        // The caller's clause is parenthesised so its ORs stay inside the filter. An empty id list
        // returns an empty list without querying.
        if (ids == null) return listItems("(" + where + ")", new String[0], limit, offset);
        if (ids.isEmpty()) return new ArrayList<>();
        return listItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", toArgs(ids), limit, offset);
    }

    /** The current stored state of the given items (null rows and negative ids are left out). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) ids.add(item.getFeedItemId());
        }
        if (ids.isEmpty()) return new ArrayList<>();
        // Deletion, hide-read, sort order and paging are not applied here, so deleted and read
        // items come back too, in the order SQLite returns them.
        return readItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", toArgs(ids));
    }

    private List<FeedItem> listItems(String where, String[] args, long limit, long offset) {
        // The where fragment is joined with AND after IsDeleted = 0. Sort order 1 lists oldest
        // first; any other value lists newest first. FeedItemId breaks ties between equal dates.
        String sql = "SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0 AND " + where
                + (appContext.settings.isHideRead() ? " AND IsRead = 0" : "")
                + (appContext.settings.getSortOrder() == 1 ? " ORDER BY PubDate ASC, FeedItemId ASC" : " ORDER BY PubDate DESC, FeedItemId DESC")
                + " LIMIT ? OFFSET ?";
        // LIMIT and OFFSET are bound last, after the caller's values, to match the order of the ?
        // marks. For example, search args [like, like] with limit 20 and offset 40 become [like,
        // like, 20, 40].
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = String.valueOf(limit);
        all[args.length + 1] = String.valueOf(offset);
        return readItems(sql, all);
    }

    private List<FeedItem> readItems(String sql, String[] args) {
        Map<Long, Feed> feeds = new HashMap<>();
        // Feeds are loaded once per query into a map by FeedId, so each row gets its Feed without
        // another query. An item whose feed row is missing gets null.
        for (Feed feed : getFeeds()) feeds.put(feed.getFeedId(), feed);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(0));
                item.setFeed(feeds.get(c.getLong(1)));
                item.setGuid(c.getString(2));
                item.setTitle(c.getString(3));
                item.setLink(c.getString(4));
                item.setDescription(c.getString(5));
                item.setAuthor(c.getString(6));
                // PubDate is stored as epoch milliseconds by insertFeedItems. NULL stays null
                // rather than becoming the epoch.
                item.setPubDate(c.isNull(7) ? null : new Date(c.getLong(7)));
                item.setImageLink(c.getString(8));
                item.setEnclosureLink(c.getString(9));
                item.setEnclosureType(c.getString(10));
                item.setEnclosureDuration(c.isNull(11) ? null : c.getInt(11));
                item.setEnclosureCurrentPosition(c.isNull(12) ? null : c.getInt(12));
                item.setIsRead(c.getInt(13) == 1);
                item.setIsStar(c.getInt(14) == 1);
                item.setIsDeleted(c.getInt(15) == 1);
                items.add(item);
            }
        }
        return items;
    }

    // ---- item state

    public void setRead(FeedItem item, boolean read) {
        // Only the row changes here; the item object's flag is left as it is.
        updateItem(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void setStar(Long feedItemId, boolean star) {
        updateItem(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        updateItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    /**
     * A null value stores NULL, for example clearing a playback position through
     * setEnclosurePosition.
     */
    private void updateItem(Long feedItemId, String column, Integer value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /** Marks every item of the module read; a FeedGroup module's items are those of its feeds. */
    public void markModuleRead(Long moduleId) {
        List<String> args = new ArrayList<>();
        // moduleFilter appends its bind values to args in placeholder order. A FeedGroup with no
        // feeds gives 0 = 1, which marks nothing.
        String where = moduleFilter(getModule(moduleId), moduleId, args);
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where, args.toArray());
    }

    /** Unread items of a module (its feeds; a FeedGroup's listed feeds; a FeedQuery's metadata query). */
    public int getUnreadCount(Long moduleId) {
        Module module = getModule(moduleId);
        List<String> args = new ArrayList<>();
        String where = moduleFilter(module, moduleId, args);
        // For a FeedQuery module, the moduleFilter clause and its args are dropped. The metadata
        // SQL of the module with the same Guid is used instead. Without a match the clause stays 0
        // = 1 and the count is 0. When several queries match, the last one wins.
        if (module != null && "FeedQuery".equals(module.getType())) {
            args.clear();
            where = "0 = 1";
            for (MetadataModule m : appContext.metadata.MetadataModules) {
                if (!m.Guid.equals(module.getGuid())) continue;
                for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == m.Id) where = "(" + sql.Query + ")";
                }
            }
        }
        // Counts unread items that are not deleted, whatever the hide-read setting, and narrows
        // the long count to int.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 AND "
                + where, args.toArray(new String[0]));
    }

    private static String moduleFilter(Module module, Long moduleId, List<String> args) {
        if (module != null && "FeedGroup".equals(module.getType())) {
            // A FeedGroup module's JsonData lists feed Guids. JSON that yields null, or an empty
            // or missing list, gives 0 = 1, which matches no row.
            FeedGroupModel group = new Gson().fromJson(module.getJsonData(), FeedGroupModel.class);
            if (group == null || group.feeds == null || group.feeds.isEmpty()) return "0 = 1";
            args.addAll(group.feeds);
            return feedGuidFilter(group.feeds);
        }
        // Every other type, or a module id with no row, matches by the ModuleId of its feeds, with
        // one bind value.
        args.add(String.valueOf(moduleId));
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    /** Marks read the items a FeedQuery module's metadata query selects. */
    public void markReadByQuery(String query) {
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsDeleted = 0 AND (" + query + ")");
    }

    public void markItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Rows with no stored id, or a negative one, are skipped. For the rest, both the
                // row and the in-memory item are marked read.
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;
                setRead(item, true);
                item.setIsRead(true);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** deleted true deletes the items, false restores them (undo); returns how many changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item == null || item.getFeedItemId() == null) continue;
                // Each update returns the rows it changed, 0 or 1 because FeedItemId is the key,
                // so the sum counts items actually changed.
                count += deleteFeedItem(item, deleted);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public int deleteFeedItem(FeedItem item, boolean deleted) {
        // The in-memory flag is set even when no row matches the id.
        item.setIsDeleted(deleted);
        ContentValues values = new ContentValues();
        values.put("IsDeleted", deleted ? 1 : 0);
        return getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())});
    }

    private static String feedGuidFilter(List<String> guids) {
        // Matches the items of any feed whose Guid is in the list. Callers bind the Guids in the
        // same order.
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(guids.size()) + "))";
    }

    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        // For example, count 3 gives ?,?,? and count 0 gives an empty string.
        for (int i = 0; i < count; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    private static String[] toArgs(List<Long> ids) {
        String[] args = new String[ids.size()];
        // Ids are turned into strings because rawQuery and the update arguments take String values
        // only.
        for (int i = 0; i < args.length; i++) args[i] = String.valueOf(ids.get(i));
        return args;
    }
}
