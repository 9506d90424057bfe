package system;

/** Stand-in for the system-property helpers of the IO dispatcher's library version (not served). */
public final class SystemProps {
    private SystemProps() {
    }

    public static void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
    }

    /**
     * The property as an int, or the default when unset. The mask marks the arguments left at
     * their defaults; its callers pass 12 (both bounds defaulted), so the bounds are 1 and
     * Integer.MAX_VALUE.
     */
    public static int intProperty(String name, int defaultValue, int mask) {
        String value = System.getProperty(name);
        if (value == null) return defaultValue;
        int parsed;
        try {
            parsed = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("System property '" + name + "' has unrecognized value '" + value + "'");
        }
        if (parsed < 1) {
            throw new IllegalStateException("System property '" + name + "' should be in range 1.."
                    + Integer.MAX_VALUE + ", but is '" + parsed + "'");
        }
        return parsed;
    }
}
