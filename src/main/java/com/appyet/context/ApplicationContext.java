/*
 * Builds, once per process, the shared objects every screen reaches by casting
 * getApplicationContext(): metadata, settings, the database, caches, the forum service and
 * playback state. onCreate creates them in dependency order, and the screens then read and write
 * the public fields directly. It also starts Fresco and the ExoPlayer download manager. Every
 * activity started through it opens in a new task.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Database;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.SyncManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.service.ForumService;

/**
 * The application: holds the metadata and the services the screens share.
 */
public class ApplicationContext extends Application {
    public Metadata metadata;
    public ThemeSettings themeSettings;
    public SearchSettings searchSettings;
    public Analytics analytics;
    public PlaybackManager playbackManager;
    public Database database;
    public Settings settings;
    public FeedCache feedCache;
    public SyncManager syncManager;
    /** Broadcast when a feed sync ends. */
    public String downloadAction;
    public ForumService forumService;
    public Preferences preferences;
    public ForumState forumState;
    /** The user has not paid (no billing here); only a test's own call may set it. */
    public boolean isPremium = false;
    /** Rows shared by the feed lists. */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** The feed item playing and the player's state: nothing plays in this app. */
    public Long playingItemId;
    public int playingState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Encoded images are held in Java memory: Fresco's native memory library is not on every
        // host (Robolectric has none).
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        // Metadata comes first: the theme settings, search settings and database are all built
        // from it.
        metadata = Metadata.load(this);
        themeSettings = new ThemeSettings(metadata);
        searchSettings = new SearchSettings(metadata);
        analytics = new Analytics();
        playbackManager = new PlaybackManager();
        // Settings must exist before the database, whose item queries read the sort and hide-read
        // settings.
        settings = new Settings(this);
        database = new Database(this, metadata, settings);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        // Prefixed with the package name so the broadcast action cannot clash with other apps'
        // actions.
        downloadAction = getPackageName() + ".action.FEEDS_DOWNLOADED";
        forumService = new ForumService(this);
        preferences = new Preferences(this);
        forumState = new ForumState();
        // Sets up the download manager that PlaybackManager later reaches through
        // ExoDownLoadManger.getSingle().
        ExoDownLoadManger.init(this);
    }

    /** 0 while nothing plays. */
    public int getPlayState() {
        // Returns the playingState field, which nothing shown here assigns, so it stays 0 unless a
        // caller sets the public field.
        return playingState;
    }

    /** Drops the images held in memory. */
    public void clearCache() {
        // Only the memory caches are cleared; images cached on disk stay.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * The screens start activities from the application, outside any task.
     */
    @Override
    public void startActivity(Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as the Application; the flag is added to the caller's intent object itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
