/*
 * Builds the application-wide objects when the process starts. It first sets up the Fresco image
 * pipeline, then loads the metadata, because the ads flag and the first-run database seeding read
 * it. It then creates settings, theme, module tracking, analytics, the database, the feed cache,
 * sync, the forum service, forum state and the media controller. Screens reach these through the
 * public fields, which also carry shared mutable values such as the playing item and its playback
 * state. Every activity started through this context gets the new-task flag.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.Analytics;
import com.appyet.data.DatabaseHelper;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.data.forum.ForumState;
import app.core.helper.ScreenTracker;
import app.core.service.forum.ForumService;
import app.core.settings.Settings;
import app.core.theme.ThemeManager;
import app.feed.data.FeedCache;
import app.feed.media.MediaController;
import app.feed.sync.SyncManager;

/**
 * The application: creates and holds the one object of each concept the screens reach through
 * it, and loads metadata.json into the database on the first run.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public Settings settings;
    public ThemeManager themeManager;
    public ModuleManager moduleManager;
    public ScreenTracker screenTracker;
    public Analytics analytics;
    public DatabaseHelper database;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public ForumService forumManager;
    public ForumState forumState;
    public MediaController mediaController;
    public boolean adsDisabled;
    /**
     * The action name is prefixed with the package name, for example
     * com.sport.sport24.FEED_UPDATE.
     */
    public String feedUpdateAction;
    public Long playingFeedItemId;
    public int playbackState;
    /**
     * One view pool for the whole app, so RecyclerViews given it can reuse each other's row views.
     */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    @Override
    public void onCreate() {
        super.onCreate();
        // Java-heap memory chunks with native code off work on devices and under Robolectric alike.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);

        feedUpdateAction = getPackageName() + ".FEED_UPDATE";
        metadata = Metadata.load(this);
        // The ads flag is read once at start from the metadata settings. refreshBanner checks it.
        adsDisabled = metadata.MetadataSetting.IsAdsDisabled;
        settings = new Settings(this);
        themeManager = new ThemeManager(this);
        moduleManager = new ModuleManager();
        screenTracker = new ScreenTracker();
        analytics = new Analytics();
        database = new DatabaseHelper(this);
        // On the first run this copies the metadata modules and feeds into the database. Later
        // runs find module rows and skip it.
        database.loadMetadata(metadata);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        forumManager = new ForumService(this);
        forumState = new ForumState();
        mediaController = new MediaController(this);
    }

    /** Screens start activities through this context, which has no task of its own. */
    @Override
    public void startActivity(Intent intent) {
        // Also applies to openUrl, since it goes through this method.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void openUrl(String url) {
        // The system chooses which app handles the link.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public int getActiveSyncCount() {
        return syncManager.getActiveSyncCount();
    }

    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
