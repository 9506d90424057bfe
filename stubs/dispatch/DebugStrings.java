package dispatch;

/** Stand-in for the debug helpers of the IO dispatcher's library version (not served). */
public final class DebugStrings {
    private DebugStrings() {
    }

    /** The object's identity hash in hex, as debug text shows addresses. */
    public static String addressOf(Object o) {
        return Integer.toHexString(System.identityHashCode(o));
    }
}
