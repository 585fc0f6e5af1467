/*
 * Holds one feed article together with playback and download view state. getImageLinks scans the
 * description for img tags once and caches the result, and setDescription clears that cache.
 * compare and applyChange cover the same six fields: compare checks whether a fresher copy differs
 * in them, and applyChange copies them over and marks the item Updated. getMediaUrl turns the
 * enclosure link into the Uri by which DownloadTracker looks up downloads.
 */
package com.appyet.data;

import android.net.Uri;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An article of a feed. The public fields are view state (download and playback) that is not stored. */
public class FeedItem {
    /** How an item came out of the last load; every loaded item starts with None. */
    public enum FlagEnum {None, New, Updated}

    /**
     * Captures the quoted src value of an img tag in any letter case, so <IMG class="a"
     * src='x.jpg'> yields x.jpg; an unquoted src value does not match.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;
    /**
     * Cache for getImageLinks: null means not computed yet, not "no images".
     */
    private List<String> imageLinks;

    /** exoplayer Download.STATE_*; -1 no tracked download, -2 not looked up yet. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    /**
     * Clearing the cache makes the next getImageLinks call rescan the new description instead of
     * returning the old list.
     */
    public void setDescription(String description) { this.description = description; imageLinks = null; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The enclosure as the download tracker keys it, or null. */
    public Uri getMediaUrl() {
        // A null or empty link gives null, and DownloadTracker.getDownload returns null for a null
        // Uri, so such items never match a download.
        return TextUtils.isEmpty(enclosureLink) ? null : Uri.parse(enclosureLink);
    }

    /** The image addresses found in the description, in order. */
    public List<String> getImageLinks() {
        // Computed on first call only; later calls return the same list object, so callers share
        // it until setDescription resets it.
        if (imageLinks == null) {
            imageLinks = new ArrayList<>();
            // With no description the result is an empty list rather than null.
            if (description != null) {
                Matcher matcher = IMG_SRC.matcher(description);
                while (matcher.find()) imageLinks.add(matcher.group(1));
            }
        }
        return imageLinks;
    }

    /** True when other shows the same stored state as this item (nothing to apply). */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Checks the same six fields that applyChange copies; link, description, flag and the
        // public view fields are ignored, so a newer copy that differs only in description
        // compares equal.
        return other != null && isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(title, other.title) && Objects.equals(enclosureDuration, other.enclosureDuration)
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Copies the stored state of a fresher copy of this item. */
    public void applyChange(FeedItem newer) {
        isRead = newer.isRead;
        isStar = newer.isStar;
        isDeleted = newer.isDeleted;
        title = newer.title;
        enclosureDuration = newer.enclosureDuration;
        enclosureCurrentPosition = newer.enclosureCurrentPosition;
        // Marks the item Updated even when none of the copied values differ.
        flag = FlagEnum.Updated;
    }
}
