package com.zalrefen.app;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Aurora's short chime, played once when she opens or wakes.
 */
final class AuroraChime {
    private AuroraChime() {}

    /** Plays R.raw.aurora_chime once; the player is released when it completes. */
    static void play(Context ctx) {
        // create() returns null when the sound can't be played; there is then nothing to release.
        MediaPlayer player = MediaPlayer.create(ctx, R.raw.aurora_chime);
        if (player == null) return;
        player.setOnCompletionListener(new MediaReleaseListener());
        player.start();
    }
}
