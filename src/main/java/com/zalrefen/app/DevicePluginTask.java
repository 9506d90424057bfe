/*
 * Wraps an AuroraDevicePlugin call in a Runnable picked by kind: 0 runs listenStopFor on the
 * plugin, and any other value runs releaseEarsOf.
 */
package com.zalrefen.app;

public final class DevicePluginTask implements Runnable {
    public final int kind;
    public final AuroraDevicePlugin plugin;

    public DevicePluginTask(AuroraDevicePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AuroraDevicePlugin.listenStopFor(plugin);
                break;
            // Every nonzero kind, negatives included, lands here.
            default:
                AuroraDevicePlugin.releaseEarsOf(plugin);
                break;
        }
    }
}
