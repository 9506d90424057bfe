package coroutines.scheduling;

/**
 * Base for scheduled work. It carries the submission time and whether the work may block.
 */
public abstract class Task implements Runnable {
    public long submissionTime;
    public boolean blocking;

    public Task(long submissionTime, boolean blocking) {
        this.submissionTime = submissionTime;
        this.blocking = blocking;
    }
}
