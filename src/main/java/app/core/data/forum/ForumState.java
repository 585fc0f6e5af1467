package app.core.data.forum;

/** What the user last picked in the forum screens (read by the host activity). */
public class ForumState {
    public TopicListItem selectedItem;
    public Conversation selectedConversation;
}
