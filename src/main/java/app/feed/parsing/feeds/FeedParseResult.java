package app.feed.parsing.feeds;

import com.appyet.data.Feed;

/** Outcome of parsing one feed: Success (feed filled), Failed (not this format or unreadable) or NoChange. */
public class FeedParseResult {
    public enum Status {Success, Failed, NoChange}

    private final Status status;
    private final Feed feed;

    public FeedParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
