package com.zalrefen.app;

import java.util.function.Consumer;

/**
 * Hands the system's answer to the add-tile request to AuroraDevicePlugin.onAddTileResult.
 */
public final class DeviceIntegerConsumer implements Consumer<Integer> {
    @Override
    public final void accept(Integer value) {
        AuroraDevicePlugin.onAddTileResult(value);
    }
}
