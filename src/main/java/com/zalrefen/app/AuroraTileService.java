package com.zalrefen.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;

/**
 * The Aurora tile in Quick Settings: a click opens the assistant.
 */
public class AuroraTileService extends TileService {
    @Override
    public void onClick() {
        Intent open = new Intent(this, AssistantActivity.class)
            .setAction(MainActivity.ACTION_AURORA_ASSIST)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Closes the Quick Settings panel as the assistant opens; Android 14 takes only a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            startActivityAndCollapse(open);
        }
    }
}
