package app.feed.core.types;

/** What a feed article list shows. */
public enum ListType {All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media}
