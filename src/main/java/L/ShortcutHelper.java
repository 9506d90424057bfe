package L;

import android.content.Context;
import android.content.pm.ShortcutInfo;

import com.zalrefen.app.R;

/** Outlined steps that build the pinned "Ask Aurora" shortcut. */
public final class ShortcutHelper {
    public static final String ID = "ask_aurora";
    private static Context context;

    private ShortcutHelper() {
    }

    /** Forgets the context of an earlier build. */
    public static void prepare() {
        context = null;
    }

    /** A builder for this context; the labels are read from its resources. */
    public static ShortcutInfo.Builder baseBuilder(Context ctx) {
        context = ctx;
        return new ShortcutInfo.Builder(ctx);
    }

    public static ShortcutInfo.Builder withId(ShortcutInfo.Builder builder) {
        return builder.setId(ID);
    }

    public static ShortcutInfo.Builder withLabel(ShortcutInfo.Builder builder) {
        return builder.setShortLabel(context.getString(R.string.aurora_shortcut_short))
            .setLongLabel(context.getString(R.string.aurora_shortcut_long));
    }
}
