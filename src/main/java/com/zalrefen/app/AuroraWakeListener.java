package com.zalrefen.app;

/**
 * The wake service's listener on VoskWake. The model calls it on its own threads, so a wake and a
 * status line are each handed to the service's main-thread handler.
 */
final class AuroraWakeListener implements VoskWake.Listener {
    private final AuroraWakeService service;

    AuroraWakeListener(AuroraWakeService service) {
        this.service = service;
    }

    public static void callOnWake(AuroraWakeListener listener) {
        listener.service.wake("");
    }

    public static void callOnStatus(AuroraWakeListener listener, String status) {
        listener.service.note(status);
    }

    @Override
    public void onWake() { service.h.post(new UiTask(this, 0)); }

    @Override
    public void onStatus(String status) { service.h.post(new PluginCallTask(0, this, status)); }
}
