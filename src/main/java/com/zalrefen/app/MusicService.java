/*
 * Plays a queue of {url, title, artist} arrays in a foreground service. A PLAY intent copies the
 * static pending queue into the service. playIdx then builds a MediaPlayer, prepares it
 * asynchronously and starts it once prepared. Completion moves on to the next track, and an error
 * reports error state first. A 500 ms tick sends state to the static listener while a player
 * exists. Notification buttons send CTL intents back here. When no player exists those are re-sent
 * as the ACTION broadcast. show posts the notification through startForeground and holds a partial
 * wake lock while it shows playing.
 */
package com.zalrefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;

/**
 * Foreground playback service. Owns the track queue, the MediaPlayer
 * and a MediaStyle notification. The plugin hands a queue over through
 * the static pending fields and receives playback state through the
 * listener.
 */
public class MusicService extends Service {
    public static final String ACTION = "com.zalrefen.app.MUSIC_ACTION";
    static final String CHANNEL = "music_playback";
    /**
     * Every startForeground call uses this id, so each show replaces the same notification.
     */
    static final int ID = 4107;

    public interface Listener {
        void onState(int index, int pos, int dur, boolean playing, boolean ended, boolean error);
    }

    /**
     * Set in onCreate and cleared in onDestroy; the plugin calls its public methods directly
     * through this field.
     */
    public static MusicService instance;
    public static Listener listener;
    /**
     * Handoff slot: filled before the PLAY start and set to null once copied, so a PLAY intent
     * arriving with it null falls through to the notification-refresh branch.
     */
    public static ArrayList<String[]> pendingItems;
    public static int pendingIndex;
    /**
     * Start offset in milliseconds, applied to the first track only after it is prepared.
     */
    public static int pendingStart;

    private final ArrayList<String[]> queue = new ArrayList<>();
    private MediaPlayer player;
    /**
     * -1 means no current track; playIdx sets it before preparing, and killPlayback resets it.
     */
    private int idx = -1;
    /**
     * True only after onPrepared, and every position, duration or toggle query checks it first.
     */
    private boolean ready;
    private PowerManager.WakeLock lock;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 500 ms while a player exists; once the player is null, the next run
     * emits one final state and stops.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            emit(false, false);
            if (player != null) handler.postDelayed(this, 500);
        }
    };

    /**
     * Distinct request codes 1 to 4 are needed because these intents differ only in extras, so a
     * shared code with FLAG_UPDATE_CURRENT would make every button carry the last action.
     */
    private PendingIntent action(String a, int code) {
        Intent i = new Intent(this, MusicService.class).setAction("CTL").putExtra("a", a);
        return PendingIntent.getService(this, code, i, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once, with low importance so updates make no sound, and without a
        // badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Music playback",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        lock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalrefen:music");
        // Not reference-counted, so one release frees it however many times show acquired it.
        lock.setReferenceCounted(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String a = intent != null ? intent.getAction() : null;
        // The index is clamped into the queue: with 3 items, pendingIndex 5 becomes min(5, 2) = 2
        // and -1 becomes 0.
        if ("PLAY".equals(a) && pendingItems != null) {
            queue.clear();
            queue.addAll(pendingItems);
            pendingItems = null;
            // Post the notification before the player is prepared.
            String[] first = queue.get(Math.max(0, Math.min(pendingIndex, queue.size() - 1)));
            // The service was started with startForegroundService, so startForeground, which show
            // calls, has to run promptly rather than wait for the player.
            show(first[1], first[2], true);
            playIdx(Math.max(0, Math.min(pendingIndex, queue.size() - 1)), pendingStart);
            return START_NOT_STICKY;
        }
        // CTL intents come from the notification buttons, and the "a" extra names the command.
        if ("CTL".equals(a)) {
            String c = intent.getStringExtra("a");
            if (player == null || queue.isEmpty()) {
                // No active player: hand the control over to the app.
                sendBroadcast(new Intent(ACTION).setPackage(getPackageName())
                        .putExtra("a", c));
                return START_NOT_STICKY;
            }
            control(c);
            return START_NOT_STICKY;
        }
        // Otherwise only refresh the notification.
        String title = intent != null ? intent.getStringExtra("title") : null;
        String artist = intent != null ? intent.getStringExtra("artist") : null;
        // Missing extras or a null intent fall back to title "Zalrefen", artist "" and the playing
        // state.
        show(title == null ? "Zalrefen" : title,
             artist == null ? "" : artist,
             intent == null || intent.getBooleanExtra("playing", true));
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Adds to the end of the queue without touching idx or the player; new tracks are reached
     * through completion or next.
     */
    public void append(ArrayList<String[]> items) {
        queue.addAll(items);
    }

    /**
     * An out-of-range index returns early, so the current player and track stay as they are.
     */
    private void playIdx(int i, int startMs) {
        if (i < 0 || i >= queue.size()) return;
        idx = i;
        ready = false;
        final String[] it = queue.get(i);
        // Releases the old player first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(this, Uri.parse(it[0]));
            player.setOnPreparedListener(mp -> {
                ready = true;
                // startMs is applied only here, because seeking is valid only after preparation.
                if (startMs > 0) mp.seekTo(startMs);
                mp.start();
                show(it[1], it[2], true);
                emit(false, false);
            });
            player.setOnCompletionListener(mp -> {
                // On the last track the player is kept, the notification switches to its paused
                // form, which releases the wake lock, and ended is reported.
                if (idx + 1 < queue.size()) playIdx(idx + 1, 0);
                else {
                    show(it[1], it[2], false);
                    emit(true, false);
                }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, w, e) -> {
                emit(false, true);
                if (idx + 1 < queue.size()) playIdx(idx + 1, 0);
                return true;
            });
            player.prepareAsync();
            // Removing the callbacks before posting keeps a single tick loop across track changes.
            handler.removeCallbacks(tick);
            handler.post(tick);
        } catch (Exception e) {
            emit(false, true);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        // ready is reset even when there was no player, so later state queries skip the player.
        ready = false;
    }

    public void control(String a) {
        if ("toggle".equals(a)) {
            // Toggle is ignored until the track is prepared.
            if (player == null || !ready) return;
            String[] it = queue.get(idx);
            if (player.isPlaying()) {
                player.pause();
                show(it[1], it[2], false);
            } else {
                player.start();
                show(it[1], it[2], true);
            }
            emit(false, false);
        } else if ("next".equals(a)) {
            if (idx + 1 < queue.size()) playIdx(idx + 1, 0);
        } else if ("prev".equals(a)) {
            // Past 4 s the track restarts, so at 6500 ms it seeks to 0; at 2000 ms with idx 3 it
            // plays track 2; on the first track under 4 s nothing happens.
            if (player != null && ready && player.getCurrentPosition() > 4000) player.seekTo(0);
            else if (idx > 0) playIdx(idx - 1, 0);
        } else if ("stop".equals(a)) {
            killPlayback();
        }
    }

    public void seek(int pos, boolean play) {
        // Seeking before preparation is a no-op; play=false only moves the position and leaves the
        // current play state unchanged.
        if (player == null || !ready) return;
        player.seekTo(pos);
        if (play && !player.isPlaying()) {
            player.start();
            show(queue.get(idx)[1], queue.get(idx)[2], true);
        }
        emit(false, false);
    }

    /** Full teardown: release the player, clear the queue, end the
     *  foreground notification, and stop the service. */
    public void killPlayback() {
        handler.removeCallbacks(tick);
        releasePlayer();
        queue.clear();
        idx = -1;
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // If nothing is actually playing, don't survive the task swipe.
        boolean playing = false;
        try {
            // isPlaying can throw on a player in a bad state, and that case counts as not playing.
            playing = player != null && ready && player.isPlaying();
        } catch (Exception ignored) {
        }
        if (!playing) stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void emit(boolean ended, boolean error) {
        if (listener == null) return;
        // Before preparation the listener gets position 0, duration 0 and not playing; after
        // killPlayback the index is -1.
        int pos = 0, dur = 0;
        boolean playing = false;
        try {
            if (player != null && ready) {
                pos = player.getCurrentPosition();
                dur = player.getDuration();
                playing = player.isPlaying();
            }
        } catch (Exception ignored) {
        }
        listener.onState(idx, pos, dur, playing, ended, error);
    }

    public void show(String title, String artist, boolean playing) {
        // Tapping the notification opens the app's launch activity.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        // The compact view shows actions 0 to 2, which are Previous, Play/Pause and Next, while
        // Close appears only when the notification is expanded.
        b.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title).setContentText(artist).setContentIntent(open)
                .setOngoing(playing).setOnlyAlertOnce(true).setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, "Previous", action("prev", 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", action("toggle", 2))
                .addAction(android.R.drawable.ic_media_next, "Next", action("next", 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", action("stop", 4))
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        Notification n = b.build();
        // From Android Q the media-playback service type is passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(ID, n);
        // The 21600000 ms timeout caps the hold at 6 hours, which is 6 × 60 × 60 × 1000.
        if (playing && !lock.isHeld()) lock.acquire(21600000L);
        if (!playing && lock.isHeld()) lock.release();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        releasePlayer();
        // Releases the wake lock if it is still held, so it does not outlive the service.
        if (lock != null && lock.isHeld()) lock.release();
        instance = null;
        super.onDestroy();
    }
}
