package coroutines.scheduling;

/** Stand-in for the scheduler limits of the IO dispatcher's library version (not served). */
public final class SchedulerLimits {
    /** The most worker threads the shared scheduler runs. */
    public static final int maxParallelism = (1 << 21) - 2;

    private SchedulerLimits() {
    }
}
