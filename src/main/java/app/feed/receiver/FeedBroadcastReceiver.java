/*
 * Forwards each received broadcast's intent, unchanged, to the ArticleCallbacks given at
 * construction; which actions arrive depends only on how the receiver is registered.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the feed update broadcast (ApplicationContext.feedUpdateAction) to its callbacks. */
public class FeedBroadcastReceiver extends BroadcastReceiver {
    private final ArticleCallbacks callbacks;

    public FeedBroadcastReceiver(ArticleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onFeedBroadcast(intent);
    }
}
