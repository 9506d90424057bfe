package coroutines.scheduling;

/** Stand-in for the holder of the shared scheduler of the IO dispatcher's library version (not served). */
public final class SharedScheduler {
    public static final SharedScheduler instance = new SharedScheduler();
    public final TaskScheduler scheduler = new TaskScheduler();

    private SharedScheduler() {
    }
}
