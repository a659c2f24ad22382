package com.appyet.context;

import android.view.View;

/**
 * The player's controls in the app: MainActivity's mini player view.
 */
public class PlaybackManager {
    private View miniPlayer;

    public void setMiniPlayer(View miniPlayer) {
        this.miniPlayer = miniPlayer;
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null)
            miniPlayer.setVisibility(View.GONE);
    }

    public void showMiniPlayer() {
        if (miniPlayer != null)
            miniPlayer.setVisibility(View.VISIBLE);
    }
}
