package com.zalrefen.app;

import com.getcapacitor.PluginCall;

/**
 * Kind 0 needs an AuroraWakeListener and a String. Any other kind needs an AppUpdatePlugin and a
 * PluginCall, or the casts throw.
 */
public final class PluginCallTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PluginCallTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AuroraWakeListener.callOnStatus((AuroraWakeListener) first, (String) second);
                break;
            default:
                AppUpdatePlugin.runClearCacheAndReload((AppUpdatePlugin) first, (PluginCall) second);
                break;
        }
    }
}
