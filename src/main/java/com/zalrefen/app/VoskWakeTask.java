/*
 * Runnable adapter letting a VoskWake thread enter either the listening loop (kind 0) or the model
 * download (any other kind) through VoskWake's static entry points.
 */
package com.zalrefen.app;

public final class VoskWakeTask implements Runnable {
    public final int kind;
    public final VoskWake wake;

    public VoskWakeTask(VoskWake wake, int kind) {
        this.kind = kind;
        this.wake = wake;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                VoskWake.runLoop(wake);
                break;
            default:
                VoskWake.runDownload(wake);
                break;
        }
    }
}
