package com.zalrefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps Aurora listening for her wake word while the screen is on and the
 * app is not in front.
 *
 * Runs as a foreground service with an ongoing "listening" notification,
 * and only while the user has switched it on.
 */
public class AuroraWakeService extends Service {

    /**
     * Notification channel id. On Android 8 and later both notifications below are posted to it,
     * and onCreate creates it only if it does not exist yet.
     */
    static final String CHANNEL = "aurora_wake";
    static final String PREFS = "aurora";
    static final String KEY = "always_listen";
    /**
     * Notification id shared by the foreground start and note(), so a status update replaces the
     * listening notification instead of adding a second one.
     */
    static final int ID = 4231;

    /**
     * Gates loop(). It is set only after the foreground start succeeds and is cleared in
     * onDestroy.
     */
    static volatile boolean running = false;
    static volatile AuroraWakeService instance = null;  // lets the UI "pause" us
    /**
     * Set by wake() before the assistant opens. It is empty when the on-device model fires,
     * because its callback passes no text.
     */
    static volatile String pendingWake = null;   // raw text heard, after the wake word

    private SpeechRecognizer sr;
    private VoskWake vosk;
    /**
     * True from a successful startListening until the next result, error, stop or release. loop()
     * will not start another system session while it is set.
     */
    private boolean listening = false;
    /**
     * Counts consecutive errors other than no-match and timeout. It is reset when the recogniser
     * reports it is ready.
     */
    private int errors = 0;
    /** Uptime before which loop() starts no system session of its own, so a back-off holds. */
    private long restartAt = 0;
    final Handler h = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::loop;
    private String lastNote = "";

    // Ways the recogniser commonly mishears the word "aurora"
    private static final Set<String> SOUNDS = new HashSet<>(Arrays.asList(
        "aurora", "auroras", "arora", "orora", "aurore",
        "aurara", "urora", "laura", "lora", "dora",
        "aura", "eurora", "ororo", "arura", "aurola"
    ));

    public static boolean enabled(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY, false);
    }

    /**
     * The preference is written before the service is started or stopped, so enabled() already
     * agrees with the request. It defaults to off.
     */
    public static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY, on).apply();
        Intent svc = new Intent(ctx, AuroraWakeService.class);
        if (on) {
            // startForegroundService is needed from Android 8 upwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } else ctx.stopService(svc);
    }

    /** Stop listening right now. */
    public static void pauseNow() {
        // Reads the field once because onDestroy may clear it. running stays set, so the next loop
        // tick can start listening again once the screen is free.
        AuroraWakeService s = instance;
        if (s != null) s.h.post(s::release);
    }

    public static void callRelease(AuroraWakeService s) { s.release(); }
    public static void callLoop(AuroraWakeService s) { s.loop(); }
    public static void callUnmuteBeeps(AuroraWakeService s) { s.unmuteBeeps(); }
    public static void callRestartTask(AuroraWakeService s) { s.restartIfIdle(); }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // The channel has to exist before startForeground is called.
        NotificationManager nm = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Always-listening keyword",
                NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's "Turn off" action arrives here. It also switches the preference off,
        // and START_NOT_STICKY keeps the system from recreating the service.
        if (intent != null && "STOP".equals(intent.getAction())) {
            setEnabled(this, false);
            stopSelf();
            return START_NOT_STICKY;
        }
        Intent open = new Intent(this, AssistantActivity.class)
            .setAction("com.zalrefen.app.AURORA_ASSIST")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        Notification n = b
        .setSmallIcon(R.drawable.ic_stat_zalrefen)
        .setContentTitle("Aurora is listening for \"Hey Aurora\"")
        .setContentText("Tap to talk to her now")
        .setContentIntent(PendingIntent.getActivity(this, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Turn off",
            PendingIntent.getService(this, 2,
                new Intent(this, AuroraWakeService.class).setAction("STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build())
        .build();
        // On Android 11 and later the start declares microphone use. If either path throws, the
        // service stops without ever setting running.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(ID, n);
            }
        } catch (RuntimeException e) {
            // The system refused the foreground start; give up quietly.
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        // Put back any streams still muted from an earlier session.
        unmuteBeeps();
        // Drops any pending ticks, so a repeated start command does not leave a second polling
        // loop running beside the first.
        h.removeCallbacksAndMessages(null);
        h.post(() -> loop());
        // START_STICKY: if the system kills us, bring us back.
        return START_STICKY;
    }

    /**
     * Polls every 2000 ms on the main thread until running is cleared. A direct call replaces the
     * pending tick, so a restart never adds a second polling loop.
     */
    private void loop() {
        h.removeCallbacks(tick);
        if (!running) return;
        // Only listen while the screen is on and no Aurora screen is in
        // front; otherwise hand the microphone back.
        boolean screenFree = ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()
            && !AssistantActivity.visible
            && !MainActivity.isForeground();
        if (!screenFree) {
            // Releases only when something actually holds the microphone.
            if (sr != null || (vosk != null && vosk.running())) release();
            h.postDelayed(tick, 2000);
            return;
        }
        // Prefer the on-device model; fall back to Android's recogniser
        // only when there is no usable model. Never run both at once.
        if (this.vosk == null) this.vosk = new VoskWake(this, new AuroraWakeListener(this));
        vosk.start();
        if (vosk.ready()) {
            if (sr != null) stopRec();
        } else if (!vosk.busy() && vosk.unavailable()
                   && !musicOn() && !listening && SystemClock.uptimeMillis() >= restartAt) {
            // Only reached when the model is not ready, not busy and reports itself unavailable,
            // no media is playing, no system session is active and no restart is pending.
            startRec();
        }
        h.postDelayed(tick, 2000);
    }

    private void startRec() {
        // If no recognition service exists, nothing happens and the next loop tick tries again.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) return;
        // The recogniser and its listener are reused until release() destroys them and clears sr.
        if (sr == null) {
            sr = SpeechRecognizer.createSpeechRecognizer(this);
            sr.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle b) { errors = 0; }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float v) {}
                @Override public void onBufferReceived(byte[] b) {}
                @Override public void onEndOfSpeech() { muteBeeps(); }
                @Override public void onEvent(int t, Bundle b) {}
                // A wake can fire mid-utterance from a partial result, before onResults.
                @Override public void onPartialResults(Bundle r) { check(r); }

                @Override public void onResults(Bundle r) {
                    muteBeeps();
                    listening = false;
                    // If no wake word was heard, listening restarts after 150 ms.
                    if (!check(r)) restart(150);
                }

                @Override public void onError(int e) {
                    muteBeeps();
                    listening = false;
                    // "no match" and "speech timeout" are normal in the
                    // background: restart quietly instead of backing off.
                    boolean quiet = e == SpeechRecognizer.ERROR_NO_MATCH
                        || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
                    // Backoff is errors × 1000 ms, capped at 10 s. For example, the third
                    // consecutive real error waits 3000 ms, and the tenth and later wait 10000 ms.
                    if (!quiet) errors++;
                    restart(quiet ? 150
                        : Math.min(10000, errors * 1000L));
                }
            });
        }
        // Partial results must stay on for onPartialResults to fire. The language is fixed to
        // en-US, and the SOUNDS spellings are English.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        // Mutes before starting, so the start beep is silenced too.
        muteBeeps();
        try {
            sr.startListening(i);
            listening = true;
        } catch (RuntimeException e) {
            // Leaves listening false, so a later tick can try again.
            listening = false;
        }
    }

    private void stopRec() {
        if (sr != null) {
            try { sr.cancel(); } catch (RuntimeException ignored) {}
        }
        listening = false;
    }

    /** Returns true if a wake word was found (and a wake fired). */
    private boolean check(Bundle r) {
        ArrayList<String> hyps =
            r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the top hypothesis is examined.
        if (hyps == null || hyps.isEmpty()) return false;
        // Example: "Hey, Aurora's there!" becomes ["hey", "aurora's", "there"].
        String[] words = hyps.get(0).toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z' ]+", " ").trim().split("\\s+");
        // The wake word counts only among the first three words. "hey aurora play music" fires
        // with the tail "play music".
        for (int i = 0; i < words.length && i <= 2; i++) {
            String w = words[i].replaceAll("'s$", "");
            // Words of four letters or more match within edit distance 2 of "aurora", so "aurorra"
            // matches. Shorter words must appear in SOUNDS.
            boolean isAurora = SOUNDS.contains(w)
                || (w.length() >= 4 && levenshtein(w, "aurora") <= 2);
            if (!isAurora) continue;
            StringBuilder after = new StringBuilder();
            for (int j = i + 1; j < words.length; j++)
                after.append(j > i + 1 ? " " : "").append(words[j]);
            wake(after.toString());
            return true;
        }
        return false;
    }

    void wake(String tail) {
        // Frees the microphone before the assistant opens.
        release();
        AuroraChime.play(this);
        pendingWake = tail;
        // Prefer the voice interaction session; fall back to opening the
        // assistant screen.
        boolean opened = false;
        // Any failure of the voice session falls back to opening the assistant screen.
        if (AuroraVoiceInteractionService.instance != null) {
            try {
                AuroraVoiceInteractionService.instance
                    .showSession(new Bundle(), 0);
                opened = true;
            } catch (RuntimeException ignored) {}
        }
        if (!opened) {
            try {
                startActivity(new Intent(this, AssistantActivity.class)
                    .setAction("com.zalrefen.app.AURORA_ASSIST")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException e) {}
        }
    }

    private void restart(long ms) {
        restartAt = SystemClock.uptimeMillis() + ms;
        h.postDelayed(this::restartIfIdle, ms);
    }

    private void restartIfIdle() {
        // Goes back through loop(), so the screen and model checks are applied again. Does nothing
        // after the service stops or while a session is running.
        if (running && !listening) loop();
    }

    /**
     * Leaves running untouched, which makes this a pause, not a stop.
     */
    private void release() {
        if (vosk != null) vosk.stop();
        muteBeeps();
        if (sr != null) {
            try { sr.cancel(); sr.destroy(); } catch (RuntimeException ignored) {}
            sr = null;
        }
        listening = false;
    }

    /** True while any media is playing on the device. */
    private boolean musicOn() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            return am != null && am.isMusicActive();
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Holds only the streams this instance muted. Unmuting touches only these, so a stream the
     * user muted stays muted.
     */
    private final Set<Integer> mutedByUs = new HashSet<>();
    private final Runnable unmuteTask = this::unmuteBeeps;

    /**
     * Mute the audible beep around a system recognition session, then put
     * the volume straight back a moment later:
     *  - only streams that are NOT muted already are touched, and the
     *    music stream is left alone while something is playing;
     *  - we remember which ones we muted and only ever unmute those.
     */
    private void muteBeeps() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            int[] streams = { AudioManager.STREAM_NOTIFICATION,
                              AudioManager.STREAM_SYSTEM, AudioManager.STREAM_MUSIC };
            for (int s : streams) {
                if (mutedByUs.contains(s)) continue;
                if (s == AudioManager.STREAM_MUSIC && am.isMusicActive()) continue;
                try {
                    if (!am.isStreamMute(s)) {
                        am.adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0);
                        mutedByUs.add(s);
                    }
                } catch (RuntimeException ignored) {}
            }
            // The unmute runs 1100 ms after the latest mute, and each new mute pushes it back.
            h.removeCallbacks(unmuteTask);
            h.postDelayed(unmuteTask, 1100);
        } catch (RuntimeException ignored) {}
    }

    private void unmuteBeeps() {
        h.removeCallbacks(unmuteTask);
        if (mutedByUs.isEmpty()) return;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                for (int s : mutedByUs) {
                    try { am.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0); }
                    catch (RuntimeException ignored) {}
                }
            }
        } catch (RuntimeException ignored) {}
        // Cleared even when AudioManager is unavailable, so stale entries are not carried forward.
        mutedByUs.clear();
    }

    @Override public void onDestroy() {
        // Unmutes before pending callbacks are removed; otherwise the scheduled unmute would be
        // dropped and streams left muted.
        unmuteBeeps();
        if (vosk != null) { vosk.destroy(); vosk = null; }
        // Clears the field only if it still points at this service.
        if (instance == this) instance = null;
        running = false;
        h.removeCallbacksAndMessages(null);
        if (sr != null) {
            try { sr.destroy(); } catch (RuntimeException ignored) {}
            sr = null;
        }
        super.onDestroy();
    }

    /** Show the latest status line in the ongoing notification. */
    void note(String s) {
        // Skips repeats, and skips once stopped, so a late status cannot re-post the notification
        // after the service has ended.
        if (s == null || s.equals(lastNote) || !running) return;
        lastNote = s;
        try {
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);
        Notification n = b
                .setSmallIcon(R.drawable.ic_stat_zalrefen)
                .setContentTitle("Aurora is listening for \"Hey Aurora\"")
                .setContentText(s)
                .setOngoing(true).build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(ID, n);
        } catch (RuntimeException ignored) {}
    }

    /** Classic edit distance - how many letters differ. */
    private static int levenshtein(String a, String b) {
        // Single-row edit distance: p[j] is the distance from the first i letters of a to the
        // first j letters of b. For example, "arora" to "aurora" is 1.
        int[] p = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) p[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            // prev carries the diagonal value, p[i-1][j-1], from before the row is overwritten.
            int prev = p[0]; p[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int t = p[j];
                p[j] = Math.min(Math.min(p[j] + 1, p[j - 1] + 1), prev
                    + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                prev = t;
            }
        }
        return p[b.length()];
    }
}
