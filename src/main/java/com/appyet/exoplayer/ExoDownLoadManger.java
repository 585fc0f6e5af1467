package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * Holds the app's one ExoPlayer DownloadManager, which downloads feed enclosures over HTTP into a
 * cache in the app's files dir, and the DownloadTracker that follows its downloads.
 * Created by MediaController; getSingle() is null until then.
 */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(),
                databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(),
                Runnable::run);
        // A new DownloadManager starts paused (DownloadService would resume it; the app has none).
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
    }

    /** Creates the manager for this application; call on the main thread. */
    public static synchronized ExoDownLoadManger init(Context context) {
        single = new ExoDownLoadManger(context.getApplicationContext());
        return single;
    }

    public static synchronized ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
