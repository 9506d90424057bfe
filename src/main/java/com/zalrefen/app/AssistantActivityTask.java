/*
 * Packs one of three AssistantActivity actions into a Runnable chosen by kind: 0 calls
 * showConnectionSlow, 1 calls showConnectionFailed, and any other value calls webReady on the held
 * activity.
 */
package com.zalrefen.app;

public final class AssistantActivityTask implements Runnable {
    public final int kind;
    public final AssistantActivity activity;

    public AssistantActivityTask(AssistantActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AssistantActivity.showConnectionSlow(activity);
                break;
            case 1:
                AssistantActivity.showConnectionFailed(activity);
                break;
            default:
                activity.webReady();
                break;
        }
    }
}
