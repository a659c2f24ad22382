/*
 * Mirrors the ExoPlayer DownloadManager's downloads in a map keyed by media Uri. The constructor
 * registers a listener that puts or removes entries as downloads change, then loads what the
 * manager's index already holds. Lookups by FeedItem.getMediaUrl therefore see both earlier and
 * new downloads. download queues a new request, whose progress then reaches the map through the
 * listener.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/**
 * The downloads of the DownloadManager by media address, kept up to date as they change.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * A ConcurrentHashMap, so the listener can write while list code reads; a later change to the
     * same Uri replaces the earlier Download.
     */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // Registered before the index is read, so a change that lands during the read still
        // reaches the map.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext())
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
        } catch (IOException ex) {
            // A failed index read leaves the map with the rows read so far, and the listener keeps
            // adding later changes.
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map, not a copy: callers see later changes and can iterate it while the
        // listener writes.
        return downloads;
    }

    /**
     * Downloads the media at uri under the request id, keeping the title with it. The fragment
     * manager, extension and renderers would serve a track choice for adaptive streams; an
     * enclosure is one file and needs none.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, RenderersFactory renderersFactory) {
        // The title travels as UTF-8 bytes in the request's data, so whoever reads it back decodes
        // it with the same charset.
        downloadManager.addDownload(new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title)).build());
    }
}
