/*
 * Saves push settings from JavaScript into the private SharedPreferences file "zalrefen_notify".
 * The static prefs method lets other native code open the same file.
 */
package com.zalrefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stores the push target (token/url/key) in SharedPreferences so the
 * native layer can read it.
 */
@CapacitorPlugin(name = "NotifyConfig")
public class NotifyConfigPlugin extends Plugin {

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("zalrefen_notify", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void set(PluginCall call) {
        SharedPreferences.Editor e = prefs(getContext()).edit();
        // Only keys present in the call are written and the others keep their stored values, so
        // set({url}) changes just the url.
        if (call.getString("token") != null) e.putString("token", call.getString("token"));
        if (call.getString("url") != null) e.putString("url", call.getString("url"));
        if (call.getString("key") != null) e.putString("key", call.getString("key"));
        // apply commits in memory at once and writes to disk in the background.
        e.apply();
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Removes every key in this preferences file.
        prefs(getContext()).edit().clear().apply();
        call.resolve();
    }
}
