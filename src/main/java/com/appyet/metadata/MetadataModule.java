package com.appyet.metadata;

/** A module of metadata.json (Gson target). Type: Feed, FeedGroup, FeedQuery, Media or Forum. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    /** Type-specific settings as a JSON string (FeedGroup: {"feeds":[feed guids]}, Forum: {"Url":...}). */
    public String JsonData;
    public boolean IsActive = true;
    public int SortOrder;
}
