package androidx.lifecycle;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.webkit.WebSettings;

/** Outlined platform calls of the app's services and assistant window. */
public final class H_2 {
    private H_2() {
    }

    /** Foreground start of the wake service (its notification id 4231), as microphone use. */
    public static void s(Service service, Notification n) {
        service.startForeground(4231, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

    /** Foreground start of the music service (its notification id 4107), as media playback. */
    public static void t(Service service, Notification n) {
        service.startForeground(4107, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    /** Android 10-12: the page draws its own dark look, so the WebView must not darken it. */
    public static void o(WebSettings settings) {
        settings.setForceDark(WebSettings.FORCE_DARK_OFF);
    }
}
