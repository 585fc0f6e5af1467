package com.appyet.metadata;

/** The item filter of a FeedQuery module in metadata.json: Query is a WHERE clause over FeedItem columns. */
public class MetadataModuleFeedSql {
    public long Id;
    public long ModuleId;
    public String Query;
}
