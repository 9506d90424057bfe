/*
 * Exposes JavaScript methods that drive MusicService. playQueue fills the service's static pending
 * fields and starts it in the foreground. The other calls act on the live service instance and
 * still resolve when there is none. load installs a listener that forwards playback state as
 * "native" events. It also registers a non-exported receiver that turns ACTION broadcasts from
 * notification buttons into "action" events. handleOnDestroy detaches both.
 */
package com.zalrefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor bridge for {@link MusicService}. `playQueue` hands the queue
 * over through static fields and starts the service in the foreground;
 * the service reports playback state back through this plugin and
 * relays notification button presses via the ACTION broadcast.
 */
@CapacitorPlugin(name = "MusicService")
public class MusicServicePlugin extends Plugin {
    private BroadcastReceiver receiver;

    /**
     * Each entry becomes {url, title, artist}. A missing url throws and the call is rejected.
     * title defaults to "Zalrefen" and artist to "".
     */
    private ArrayList<String[]> items(PluginCall call) throws Exception {
        JSONArray arr = call.getArray("items");
        ArrayList<String[]> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            out.add(new String[] { o.getString("url"), o.optString("title", "Zalrefen"),
                    o.optString("artist", "") });
        }
        return out;
    }

    @PluginMethod
    public void playQueue(PluginCall call) {
        try {
            // These must be set before the start intent, because onStartCommand reads them; a
            // second call before the service handles the first replaces the pending queue.
            MusicService.pendingItems = items(call);
            MusicService.pendingIndex = call.getInt("index", 0);
            MusicService.pendingStart = call.getInt("start", 0);
            Intent svc = new Intent(getContext(), MusicService.class).setAction("PLAY");
            // A service started this way must call startForeground promptly, and MusicService does
            // so through show in its PLAY branch.
            ContextCompat.startForegroundService(getContext(), svc);
            // Resolving confirms only that the start was requested; playback failures arrive later
            // as "native" events with error set.
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not start playback: " + e.getMessage());
        }
    }

    @PluginMethod
    public void appendQueue(PluginCall call) {
        try {
            // With no running service the items are dropped, and the call still resolves.
            if (MusicService.instance != null) MusicService.instance.append(items(call));
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void control(PluginCall call) {
        // Action names match MusicService.control, and a missing action means "toggle".
        if (MusicService.instance != null)
            MusicService.instance.control(call.getString("action", "toggle"));
        call.resolve();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        if (MusicService.instance != null)
            MusicService.instance.seek(call.getInt("pos", 0),
                    Boolean.TRUE.equals(call.getBoolean("play", false)));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Without an instance, stopService is still sent in case the service is starting but has
        // not yet run onCreate.
        if (MusicService.instance != null) MusicService.instance.killPlayback();
        else getContext().stopService(new Intent(getContext(), MusicService.class));
        call.resolve();
    }

    @Override
    public void load() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent i) {
                JSObject o = new JSObject();
                o.put("action", i.getStringExtra("a"));
                // Passing true retains the event until a JavaScript listener is attached, so a
                // button press is not lost while the page loads.
                notifyListeners("action", o, true);
            }
        };
        MusicService.listener = (index, pos, dur, playing, ended, error) -> {
            JSObject o = new JSObject();
            o.put("index", index);
            o.put("pos", pos);
            o.put("dur", dur);
            o.put("playing", playing);
            o.put("ended", ended);
            o.put("error", error);
            // State events are not retained, since a new one arrives every 500 ms during playback.
            notifyListeners("native", o);
        };
        // The receiver is not exported, so it gets only broadcasts sent from inside the app, such
        // as the package-scoped one from MusicService.
        ContextCompat.registerReceiver(getContext(), receiver,
                new IntentFilter(MusicService.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @PluginMethod
    public void update(PluginCall call) {
        String title = call.getString("title", "Zalrefen");
        String artist = call.getString("artist", "");
        boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", true));
        try {
            // A running service updates the notification directly; otherwise the service is
            // started with extras, which reach the refresh branch of onStartCommand.
            if (MusicService.instance != null) {
                MusicService.instance.show(title, artist, playing);
            } else {
                Intent i = new Intent(getContext(), MusicService.class)
                        .putExtra("title", title).putExtra("artist", artist)
                        .putExtra("playing", playing);
                ContextCompat.startForegroundService(getContext(), i);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not start background playback: " + e.getMessage());
        }
    }

    @Override
    public void handleOnDestroy() {
        // Clearing the static listener stops the service from sending events to this plugin, while
        // playback itself continues.
        MusicService.listener = null;
        try {
            if (receiver != null) getContext().unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }
}
