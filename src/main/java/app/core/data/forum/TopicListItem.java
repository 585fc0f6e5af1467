package app.core.data.forum;

import java.util.Date;

/** A row of ForumTopicFragment's list: a forum (subscribed forums) or a topic. */
public class TopicListItem {
    /** The ordinal is the adapter's view type: keep exactly these two constants. */
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public boolean hasNewPost;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canReply;
    public boolean canSubscribe;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public String shortContent;
    public String iconUrl;
    public Date lastReplyTime;
    public Date postTime;
}
