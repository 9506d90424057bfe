/*
 * Hosts the web app, registers the native plugins and turns incoming intents into window events
 * for the page. Assist, custom assist and voice-command actions, plus an "aurora_path" extra
 * starting with "/", set static fields and fire "auroraAssist". Intents accepted by
 * ShareInboxPlugin.offer fire "zalrefenShare". A static counter of started instances backs
 * isForeground, and each start calls AuroraWakeService.pauseNow.
 */
package com.zalrefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the app inside the Capacitor WebView, registers the native
 * plugins and routes the hardware volume-up key to the page as
 * `zalrefen:volume-up` events.
 */
public class MainActivity extends BridgeActivity {
    public static final String ACTION_AURORA_ASSIST = "com.zalrefen.app.AURORA_ASSIST";
    /**
     * Static and volatile so code outside this activity instance can read it after the
     * auroraAssist event fires.
     */
    public static volatile boolean assistPending;
    /**
     * Holds the last "aurora_path" extra that began with "/"; an intent without a valid path
     * leaves the previous value in place.
     */
    public static volatile String pendingPath;
    /**
     * Raised in onStart and lowered in onStop, so any value above zero means at least one instance
     * is between those calls.
     */
    public static volatile int startedActivities;

    public static boolean isForeground() {
        return startedActivities > 0;
    }

    private void handleAssist(Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra("aurora_path");
        // The path check and the action check are independent, so one intent can set both fields
        // and fire auroraAssist twice.
        if (path != null && path.startsWith("/")) {
            pendingPath = path;
            // The static field records the path even when the bridge is not available yet, so the
            // page can still read it later.
            if (getBridge() != null) getBridge().triggerWindowJSEvent("auroraAssist");
        }
        String action = intent.getAction();
        if (Intent.ACTION_ASSIST.equals(action) || ACTION_AURORA_ASSIST.equals(action)
                || Intent.ACTION_VOICE_COMMAND.equals(action)) {
            assistPending = true;
            if (getBridge() != null) getBridge().triggerWindowJSEvent("auroraAssist");
        }
    }

    private void handleShare(Intent intent) {
        // The event fires only when offer returns true for this intent.
        if (ShareInboxPlugin.offer(intent) && getBridge() != null) {
            getBridge().triggerWindowJSEvent("zalrefenShare");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // bridge there.
        registerPlugin(AppIconPlugin.class);
        registerPlugin(GalleryPlugin.class);
        registerPlugin(MusicServicePlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(NotifyConfigPlugin.class);
        registerPlugin(AuroraDevicePlugin.class);
        registerPlugin(ShareInboxPlugin.class);
        super.onCreate(savedInstanceState);
        handleAssist(getIntent());
        // Shares are handled only on a fresh create, so a recreated activity does not deliver the
        // launch intent's share a second time; assist is handled on every create.
        if (savedInstanceState == null) handleShare(getIntent());
        try {
            // When the service is enabled but not running, setEnabled is called again;
            // RuntimeExceptions are swallowed so a failure here does not abort activity creation.
            if (AuroraWakeService.enabled(this) && !AuroraWakeService.running) {
                AuroraWakeService.setEnabled(this, true);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Hardware volume-up is reported to the page; the key is not
     * consumed, so the default volume handling still runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && getBridge() != null
                && getBridge().getWebView() != null) {
            // The JavaScript runs later on the WebView's thread, and the method still returns the
            // super result.
            getBridge().getWebView().post(() -> evaluateVolumeUp());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * evaluateVolumeUp does no null checks, so callers need a live bridge and WebView and must be
     * on the WebView's thread.
     */
    public static void dispatchVolumeUp(MainActivity activity) {
        activity.evaluateVolumeUp();
    }

    private void evaluateVolumeUp() {
        getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('zalrefen:volume-up'))", null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAssist(intent);
        handleShare(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        startedActivities++;
        AuroraWakeService.pauseNow();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Math.max keeps the count at zero or above even if onStop runs without a matching start.
        startedActivities = Math.max(0, startedActivities - 1);
    }
}
