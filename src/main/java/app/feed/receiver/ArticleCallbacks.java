package app.feed.receiver;

import android.content.Intent;

/** Told when a feed update broadcast arrives. */
public interface ArticleCallbacks {
    void onFeedBroadcast(Intent intent);
}
