package app.core.model.forum;

/** Which topic list ForumTopicFragment shows (passed as ARG_DISPLAY_MODE). */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
