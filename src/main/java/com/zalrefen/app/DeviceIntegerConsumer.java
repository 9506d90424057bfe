package com.zalrefen.app;

import java.util.function.Consumer;

/**
 * Raw Consumer. The value must be an Integer, or the cast throws ClassCastException.
 */
public final class DeviceIntegerConsumer implements Consumer {
    @Override
    public final void accept(Object value) {
        AuroraDevicePlugin.onAddTileResult((Integer) value);
    }
}
