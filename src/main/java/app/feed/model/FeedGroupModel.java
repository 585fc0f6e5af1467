package app.feed.model;

import java.util.List;

/** The JsonData of a FeedGroup module: the Guids of the feeds it lists together. */
public class FeedGroupModel {
    public List<String> feeds;
}
