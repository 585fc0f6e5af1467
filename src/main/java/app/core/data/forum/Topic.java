/*
 * A topic as one entry of a forum server's topic list. ForumService.toTopic fills it from a reply
 * struct, and ForumData.topicCache keeps lists of these objects for sticky and announcement pages.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as the forum server lists it. */
public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public String shortContent;
    public String iconUrl;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isDeleted;
    public boolean isClosed;
    public boolean hasNewPost;
    public boolean isSubscribed;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean canReply;
    public boolean canSubscribe;
    /**
     * ForumService.toTopic sets each count only when the reply holds an Integer under that key;
     * otherwise the count stays 0.
     */
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
}
