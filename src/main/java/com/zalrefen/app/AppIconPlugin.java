package com.zalrefen.app;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppIcon")
public class AppIconPlugin extends Plugin {
    // Each entry is the suffix of a launcher component "com.zalrefen.app.Icon<name>".
    // Exactly one is kept enabled at a time.
    private static final String[] ALIASES = {
            "Default", "Gold", "Midnight", "Violet",
            "Emerald", "Rose", "Sky",
            "XViolet", "XBlue", "XCyan", "XGreen",
            "XGold", "XRed", "XPink", "XSilver",
            "GAurora", "GSunset", "GOcean", "GMint", "GRose", "GInk"
    };

    @PluginMethod
    public void get(PluginCall call) {
        PackageManager pm = getContext().getPackageManager();
        String pkg = getContext().getPackageName();
        String current = "Default";
        // The loop never stops early. If several aliases are enabled, the last one in array order
        // wins. An alias left at its manifest default reports COMPONENT_ENABLED_STATE_DEFAULT, not
        // ENABLED, so it is reported as Default until set has run.
        for (String alias : ALIASES) {
            int state = pm.getComponentEnabledSetting(new ComponentName(pkg, "com.zalrefen.app.Icon".concat(alias)));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) current = alias;
        }
        JSObject ret = new JSObject();
        ret.put("name", current);
        call.resolve(ret);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String name = call.getString("name", "Default");
        boolean found = false;
        // A missing name means Default. Matching ignores case and swaps in the canonical spelling,
        // so "gold" becomes "Gold" and the exact equals below matches it.
        for (String a : ALIASES) if (a.equalsIgnoreCase(name)) { found = true; name = a; }
        if (!found) { call.reject("Unknown icon"); return; }
        PackageManager pm = getContext().getPackageManager();
        String pkg = getContext().getPackageName();
        // Every alias is written, with only the chosen one enabled. DONT_KILL_APP keeps the
        // process alive while the launcher entry changes.
        for (String a : ALIASES) {
            int state = a.equals(name) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            pm.setComponentEnabledSetting(new ComponentName(pkg, "com.zalrefen.app.Icon".concat(a)), state, PackageManager.DONT_KILL_APP);
        }
        call.resolve();
    }
}
