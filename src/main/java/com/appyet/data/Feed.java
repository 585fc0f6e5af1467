package com.appyet.data;

import java.util.List;

/** A feed (RSS, Atom or RDF document) of a module; feedItems holds the items of the last parse. */
public class Feed {
    public enum FeedTypeEnum {RSS, ATOM, RDF}

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    /** Hash of the last parsed document; an equal hash means the feed did not change. */
    private String contentHash;
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public String getContentHash() { return contentHash; }
    public void setContentHash(String contentHash) { this.contentHash = contentHash; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
