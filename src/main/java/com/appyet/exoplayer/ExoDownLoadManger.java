/*
 * Lazily builds one DownloadManager and its DownloadTracker per init call. init stores the
 * application context and drops any existing instance, and getSingle builds the instance on its
 * first call after that. The constructor wires a database provider, a download cache and an HTTP
 * source into the manager before the tracker starts listening to it.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's media downloads: one ExoPlayer DownloadManager that downloads into a cache in the
 * app's files, and the tracker of its downloads. Made on first use, after init.
 */
public class ExoDownLoadManger {
    private static Context context;
    private static ExoDownLoadManger single;
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays under files/downloads until its
        // download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Runnable::run runs each task straight on the thread that submits it instead of on a
        // pool.
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(downloadManager);
    }

    /** Called as the app starts. */
    public static synchronized void init(Context appContext) {
        context = appContext;
        single = null;
    }

    /** Null before init. */
    public static synchronized ExoDownLoadManger getSingle() {
        // Both checks run under the class lock, so two threads can't each build an instance;
        // before init the result stays null.
        if (single == null && context != null)
            single = new ExoDownLoadManger(context);
        return single;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
