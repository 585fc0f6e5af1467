/*
 * Keeps a reference to whichever activity is resumed, learned through application lifecycle
 * callbacks, so mini-player visibility can change without a view being passed in. Download actions
 * look an item up in the ExoDownLoadManger tracker by its media URL and act on the matching
 * download by its request id. Each action does nothing when the item, its enclosure link, the
 * manager or the download is missing.
 */
package app.feed.media;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.sport.sport24.R;

/**
 * Media actions of the feed lists: pause, resume and delete an item's enclosure download (on the
 * ExoPlayer DownloadManager, created here), and hide or show the mini-player area
 * (bottom_sheet_frame) of the resumed activity.
 */
public class MediaController {

    /** Stop reason the app gives a download paused by the user (any non-zero value stops it). */
    public static final int STOP_REASON_PAUSED = 1;

    /**
     * Set on each resume and cleared only when that same activity pauses, so a pause reported
     * after another activity has resumed leaves the newer one in place.
     */
    private Activity resumedActivity;

    public MediaController(ApplicationContext appContext) {
        // Sets up the download manager singleton that getDownload later fetches.
        ExoDownLoadManger.init(appContext);
        appContext.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void hideMiniPlayer() {
        setMiniPlayerVisibility(View.GONE);
    }

    public void showMiniPlayer() {
        setMiniPlayerVisibility(View.VISIBLE);
    }

    private void setMiniPlayerVisibility(int visibility) {
        // With no resumed activity, or a layout without bottom_sheet_frame, nothing changes.
        View miniPlayer = resumedActivity == null ? null : resumedActivity.findViewById(R.id.bottom_sheet_frame);
        if (miniPlayer != null) {
            miniPlayer.setVisibility(visibility);
        }
    }

    public void deleteDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download != null) {
            getDownloadManager().removeDownload(download.request.id);
        }
    }

    public void pauseDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download != null) {
            // A non-zero stop reason halts the download but keeps it in the manager, unlike
            // deleteDownload, which removes it.
            getDownloadManager().setStopReason(download.request.id, STOP_REASON_PAUSED);
        }
    }

    /** Clears the stop reason; a failed download is queued again. */
    public void resumeDownload(FeedItem feedItem) {
        Download download = getDownload(feedItem);
        if (download == null) {
            return;
        }
        // Clearing the stop reason alone does not restart a failed download, so its original
        // request is added again instead.
        if (download.state == Download.STATE_FAILED) {
            getDownloadManager().addDownload(download.request);
        } else {
            getDownloadManager().setStopReason(download.request.id, Download.STOP_REASON_NONE);
        }
    }

    private Download getDownload(FeedItem feedItem) {
        ExoDownLoadManger manager = ExoDownLoadManger.getSingle();
        // The enclosure link must be present, even though the tracker is keyed by getMediaUrl.
        if (manager == null || feedItem == null || feedItem.getEnclosureLink() == null) {
            return null;
        }
        return manager.getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
    }

    private DownloadManager getDownloadManager() {
        // Called only after getDownload found a download, which needs the singleton to exist.
        return ExoDownLoadManger.getSingle().getDownloadManager();
    }
}
