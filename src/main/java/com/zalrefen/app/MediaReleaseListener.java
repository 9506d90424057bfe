/*
 * Frees a MediaPlayer's resources as soon as its playback completes.
 */
package com.zalrefen.app;

import android.media.MediaPlayer;

public final class MediaReleaseListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer player) {
        player.release();
    }
}
