/*
 * Runnable adapter choosing, by kind, which AuroraWakeService static entry point runs on the held
 * service: 0 callRelease, 1 callLoop, 2 callUnmuteBeeps, any other value callRestartTask.
 */
package com.zalrefen.app;

public final class WakeServiceTask implements Runnable {
    public final int kind;
    public final AuroraWakeService service;

    public WakeServiceTask(AuroraWakeService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AuroraWakeService.callRelease(service);
                break;
            case 1:
                AuroraWakeService.callLoop(service);
                break;
            case 2:
                AuroraWakeService.callUnmuteBeeps(service);
                break;
            // Any kind outside 0 to 2, negatives included, lands here.
            default:
                AuroraWakeService.callRestartTask(service);
                break;
        }
    }
}
