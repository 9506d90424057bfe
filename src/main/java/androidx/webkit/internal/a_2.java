package androidx.webkit.internal;

import android.app.Activity;

/** Outlined window calls of the assistant (Android 8.1 and later). */
public final class a_2 {
    private a_2() {
    }

    /** Shows the activity over the lock screen. */
    public static void g(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    /** Turns the screen on when the activity starts. */
    public static void j(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
