package K;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** Outlined Quick Settings call (Android 13 and later). */
public final class TileRequester {
    private TileRequester() {
    }

    /** Asks the system to offer the user the Aurora tile; the answer reaches the callback. */
    public static void requestAddTile(StatusBarManager manager, ComponentName tile, Icon icon,
            Executor executor, Consumer<Integer> callback) {
        manager.requestAddTileService(tile, "Aurora", icon, executor, callback);
    }
}
