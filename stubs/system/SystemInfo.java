package system;

/** Stand-in for the system facts of the IO dispatcher's library version (not served). */
public final class SystemInfo {
    public static final int processorCount = Runtime.getRuntime().availableProcessors();

    private SystemInfo() {
    }
}
