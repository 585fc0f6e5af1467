package app.core.data.forum;

/** What the user last picked in the forum screens (read by the host activity). */
public class ForumState {
    public TopicItem2 selectedItem;
    public Conversation selectedConversation;
}
