package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Outlined permission check. */
public final class Permissions {
    private Permissions() {
    }

    /** PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
