package coroutines.scheduling;

import dispatch.DebugStrings;

/**
 * Wraps a plain Runnable as a Task, so it carries submission time and blocking mode.
 */
public final class RunnableTask extends Task {
    public final Runnable runnable;

    public RunnableTask(Runnable runnable, long submissionTime, boolean blocking) {
        super(submissionTime, blocking);
        this.runnable = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.runnable.run();
    }

    @Override // java.lang.Object
    public final String toString() {
        // Debug text holds the wrapped class, its address, the submission time, and Blocking or
        // Non-blocking.
        return "Task[" + this.runnable.getClass().getSimpleName() + '@' + DebugStrings.addressOf(this.runnable) + ", " + this.submissionTime + ", " + (this.blocking ? "Blocking" : "Non-blocking") + ']';
    }
}
