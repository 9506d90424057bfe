package com.google.firebase.messaging;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

/** Outlined platform calls of AuroraDevicePlugin (Android 8 and later). */
public final class a_2 {
    private a_2() {
    }

    /** Asks the system to dismiss the keyguard for this activity. */
    public static void m(KeyguardManager keyguard, Activity activity) {
        keyguard.requestDismissKeyguard(activity, null);
    }

    /** Asks the launcher to pin the shortcut; returns whether the request was made. */
    public static boolean t(ShortcutManager shortcuts, ShortcutInfo info) {
        return shortcuts.requestPinShortcut(info, null);
    }
}
