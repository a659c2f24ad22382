/*
 * Shows or hides the registered mini player view and steers ExoPlayer downloads keyed by the feed
 * item's id as text. Download calls go through ExoDownLoadManger's singleton, so
 * ApplicationContext must have called its init first.
 */
package com.appyet.context;

import android.view.View;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/**
 * The player's controls in the app: MainActivity's mini player view, and the feed items' media
 * downloads (by the item's id).
 */
public class PlaybackManager {
    private View miniPlayer;

    public void setMiniPlayer(View miniPlayer) {
        this.miniPlayer = miniPlayer;
    }

    public void hideMiniPlayer() {
        // Until setMiniPlayer is called, show and hide do nothing.
        if (miniPlayer != null)
            miniPlayer.setVisibility(View.GONE);
    }

    public void showMiniPlayer() {
        if (miniPlayer != null)
            miniPlayer.setVisibility(View.VISIBLE);
    }

    public void removeDownload(FeedItem feedItem) {
        // The download id is the item id as text, e.g. item 42 gives "42", so downloads must have
        // been queued under that same id.
        downloads().removeDownload(String.valueOf(feedItem.getFeedItemId()));
    }

    /** A paused download is stopped until resumed. */
    public void pauseDownload(FeedItem feedItem) {
        // Any non-zero stop reason keeps ExoPlayer from running the download; 1 is the value used
        // here.
        downloads().setStopReason(String.valueOf(feedItem.getFeedItemId()), 1);
    }

    public void resumeDownload(FeedItem feedItem) {
        // STOP_REASON_NONE (0) lets the download run again.
        downloads().setStopReason(String.valueOf(feedItem.getFeedItemId()), Download.STOP_REASON_NONE);
    }

    private static DownloadManager downloads() {
        return ExoDownLoadManger.getSingle().getDownloadManager();
    }
}
