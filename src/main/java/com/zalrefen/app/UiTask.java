package com.zalrefen.app;

import android.view.View;

/**
 * The target type must match the kind: 0 AuroraWakeListener, 1 a View, otherwise a MainActivity.
 * A mismatch throws ClassCastException.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object target;

    public UiTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AuroraWakeListener.callOnWake((AuroraWakeListener) target);
                break;
            case 1:
                AssistantActivity.removeFromParent((View) target);
                break;
            default:
                MainActivity.dispatchVolumeUp((MainActivity) target);
                break;
        }
    }
}
