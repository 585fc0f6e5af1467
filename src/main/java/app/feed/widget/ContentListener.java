package app.feed.widget;

/** Told when the user acts on the content area (handled by the host activity). */
public interface ContentListener {
    void onContentAction();
}
