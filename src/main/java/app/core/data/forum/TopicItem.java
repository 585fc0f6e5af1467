package app.core.data.forum;

/** A node of the forum tree: category, forum or link (url set). Root nodes have parentId "-1". */
public class TopicItem {
    public String id;
    public String parentId = "-1";
    public String name;
    public String description;
    public String url;
    public boolean isCategory;
    public boolean canAccess = true;
    public boolean hasNewPost;
    public boolean isProtected;
}
