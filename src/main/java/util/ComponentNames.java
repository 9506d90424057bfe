package util;

/** Builds component class names. */
public final class ComponentNames {
    private ComponentNames() {
    }

    /** The prefix followed by the suffix: "com.zalrefen.app.Icon" and "Gold" give "com.zalrefen.app.IconGold". */
    public static String join(String prefix, String suffix) {
        return prefix.concat(suffix);
    }
}
