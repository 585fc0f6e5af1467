package app.core.model;

/** Screens reported to the screen tracker. */
public enum ScreenName {
    FeedArticleView
}
