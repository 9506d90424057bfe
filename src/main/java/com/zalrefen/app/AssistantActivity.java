package com.zalrefen.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Assistant window drawn as a transparent overlay. It loads the assistant page in the bridge web
 * view and shows a placeholder card until webReady is called.
 */
public class AssistantActivity extends BridgeActivity {

    private static final String URL = "https://assistant.app.example/assistant";

    /**
     * Used only to match the answer in onRequestPermissionsResult.
     */
    private static final int REQ_MIC = 4177;

    /**
     * The open assistant instance, or null.
     */
    static volatile AssistantActivity current;

    /** True only while this window is actually on screen (onResume -> onPause). */
    static volatile boolean visible;

    // Placeholder card shown while the web view loads.
    private final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout placeholder;
    private TextView label;
    /**
     * These are held as fields so webReady and onDestroy can cancel exactly these posted
     * runnables.
     */
    private final Runnable slow = new AssistantActivityTask(this, 0);
    private final Runnable failed = new AssistantActivityTask(this, 1);
    /** The orb's endless spin and pulse, which webReady and onDestroy cancel. */
    private final List<ObjectAnimator> orbAnimators = new ArrayList<>();

    /**
     * Converts dp to pixels, rounded. For example, 12 dp at density 2.75 gives 33 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static void showConnectionSlow(AssistantActivity a) {
        a.showSlowMessage();
    }

    public static void showConnectionFailed(AssistantActivity a) {
        a.showFailedMessage();
    }

    /**
     * label stays null until showPlaceholder runs, so an early call does nothing.
     */
    private void showSlowMessage() {
        if (label != null) label.setText("Still connecting… check your internet");
    }

    private void showFailedMessage() {
        if (label != null) label.setText("Couldn't reach Aurora. Tap to close.");
    }

    private void onPlaceholderClick(View v) {
        finish();
    }

    /**
     * Does nothing when the view has no parent or the parent is not a ViewGroup.
     */
    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    public static void removeFromParent(View v) {
        detach(v);
    }

    private void showPlaceholder() {
        placeholder = new FrameLayout(this);
        placeholder.setClickable(true); // tapping the placeholder closes the window
        placeholder.setOnClickListener(v -> onPlaceholderClick(v));

        View scrim = new View(this);
        // Alpha falls from 0x99 at the bottom edge to 0x55 to fully clear at the top of the 260 dp
        // band.
        int[] fade = {0x997C3AED, 0x553B82F6, 0x00000000};
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, fade));
        placeholder.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(260), Gravity.BOTTOM));

        LinearLayout pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(12), dp(12), dp(20), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(32));
        bg.setColor(0xB3141228);
        bg.setStroke(dp(1), 0x33FFFFFF);
        pill.setBackground(bg);
        // The clickable pill consumes its own taps, so only taps outside it reach the
        // placeholder's close handler.
        pill.setClickable(true);

        // The Aurora orb, spinning: a rotating core under a fixed rim.
        FrameLayout orb = new FrameLayout(this);
        ImageView core = new ImageView(this);
        core.setImageResource(R.drawable.aurora_orb_core);
        orb.addView(core, new FrameLayout.LayoutParams(dp(68), dp(68)));
        ImageView rim = new ImageView(this);
        rim.setImageResource(R.drawable.aurora_orb_rim);
        orb.addView(rim, new FrameLayout.LayoutParams(dp(68), dp(68)));
        // The core turns once every 6 s at constant speed until cancelled. The rim was added after
        // it, so it draws on top and stays still.
        ObjectAnimator spin = ObjectAnimator.ofFloat(core, View.ROTATION, 0f, 360f);
        spin.setDuration(6000);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.start();
        // A soft pulse of the whole orb.
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(orb, View.SCALE_X, 1f, 1.08f);
        pulseX.setDuration(900);
        pulseX.setRepeatCount(ValueAnimator.INFINITE);
        pulseX.setRepeatMode(ValueAnimator.REVERSE);
        pulseX.start();
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(orb, View.SCALE_Y, 1f, 1.08f);
        pulseY.setDuration(900);
        pulseY.setRepeatCount(ValueAnimator.INFINITE);
        pulseY.setRepeatMode(ValueAnimator.REVERSE);
        pulseY.start();
        orbAnimators.addAll(Arrays.asList(spin, pulseX, pulseY));
        pill.addView(orb, new LinearLayout.LayoutParams(dp(68), dp(68)));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText("AURORA");
        name.setTextColor(0x80FFFFFF);
        name.setTextSize(11f);
        name.setLetterSpacing(0.25f);
        label = new TextView(this);
        label.setText("Getting ready…");
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(15f);
        text.addView(name);
        text.addView(label);
        // Zero width with weight 1 gives the text all the pill width left after the orb.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = dp(12);
        pill.addView(text, tlp);

        // Sit just above the gesture/nav bar so the two never overlap.
        int navId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Falls back to 0 when the platform has no such dimension. For example, a 48 px bar at
        // density 2 gives a 32 + 48 = 80 px bottom margin.
        int navPx = navId > 0 ? getResources().getDimensionPixelSize(navId) : 0;
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        plp.setMargins(dp(12), 0, dp(12), dp(16) + navPx);
        placeholder.addView(pill, plp);

        // Added over the bridge layout that super.onCreate already set, so it covers the web view
        // until removed.
        addContentView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Slide the pill up from the bottom edge.
        pill.setTranslationY(dp(120));
        pill.animate().translationY(0f).setDuration(280).start();

        // slow is due at 6 s and failed at 15 s. Only webReady or onDestroy cancels them.
        ui.postDelayed(slow, 6000);
        ui.postDelayed(failed, 15000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered list.
        registerPlugin(AppIconPlugin.class);
        registerPlugin(GalleryPlugin.class);
        registerPlugin(MusicServicePlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(NotifyConfigPlugin.class);
        registerPlugin(AuroraDevicePlugin.class);
        AuroraWakeService.pauseNow();
        super.onCreate(savedInstanceState);
        // Set after super.onCreate. onDestroy clears it only while it still points at this
        // instance, so a newer window is not wiped.
        current = this;

        // Restart the wake service if it is enabled but not running.
        try {
            if (AuroraWakeService.enabled(this) && !AuroraWakeService.running) {
                AuroraWakeService.setEnabled(this, true);
            }
        } catch (RuntimeException ex) {
            // Wake service is optional — never take the assistant down with it.
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Transparent-wallpaper window, so the assistant looks like an overlay.
        getWindow().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        getWindow().getDecorView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // No dimming behind the window.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        // With no bridge or web view, nothing loads and the microphone is never requested. The
        // placeholder still shows and, with no webReady, reaches its failure runnable.
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView wv = getBridge().getWebView();
            wv.setBackgroundColor(0x00000000);
            // Hardware layer so the WebView composites with a transparent alpha channel.
            wv.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
            // Mark every parent transparent so window wallpaper can bleed.
            android.view.ViewParent p = wv.getParent();
            // The walk stops at the view root, whose parent is not a View.
            while (p instanceof android.view.View) {
                ((android.view.View) p).setBackgroundColor(0x00000000);
                p = p.getParent();
            }
            // Only on Android 10 to 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                wv.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
            }
            boolean granted = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                wv.loadUrl(URL);
            } else {
                // Ask for the microphone first; the page loads once the user answers.
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.RECORD_AUDIO }, REQ_MIC);
            }
        }

        // Runs after the web view setup so the placeholder sits on top and its timers start now.
        showPlaceholder();
        AuroraChime.play(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A repeated launch reaching this running instance replays the chime and raises the
        // auroraAssist window event in the page.
        AuroraChime.play(this);
        if (getBridge() != null) {
            getBridge().triggerWindowJSEvent("auroraAssist");
        }
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_MIC && getBridge() != null && getBridge().getWebView() != null) {
            // Load the page whether or not the permission was granted.
            getBridge().getWebView().loadUrl(URL);
        }
    }

    @Override
    public void onResume() {
        visible = true;
        // Called on every return to the screen, not only on creation.
        AuroraWakeService.pauseNow();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Drops every pending post, including slow and failed, so neither runs on a destroyed
        // activity, and stops the orb's animators.
        ui.removeCallbacksAndMessages(null);
        for (ObjectAnimator a : orbAnimators) a.cancel();
        if (current == this) current = null;
        super.onDestroy();
    }

    /**
     * Fades out and removes the loading placeholder once the page is ready.
     */
    public void webReady() {
        // Timers and the orb's animators are cancelled before the null check, so a repeat call
        // still stops them.
        ui.removeCallbacks(slow);
        ui.removeCallbacks(failed);
        for (ObjectAnimator a : orbAnimators) a.cancel();
        if (placeholder == null) return;
        FrameLayout gone = placeholder;
        // The field is cleared before the fade so a repeat call returns early. The local reference
        // keeps the view for the end action.
        placeholder = null;
        gone.animate().alpha(0f).setDuration(180).withEndAction(new UiTask(gone, 1)).start();
    }

    @Override
    public void setTheme(int resid) {
        // Ignores the requested resource and always applies AppTheme_Assistant.
        super.setTheme(R.style.AppTheme_Assistant);
    }
}
