/*
 * Launches the app through Phone with a main intent carrying aurora_path /inbox. It checks that
 * every named plugin is registered on the launched activity's bridge. It then checks that the
 * first consumeAssist reply, whose result sits under data, hands back that path with nothing
 * pending.
 */
package com.zalrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsTheBridgeAndAPageCallComesBack() throws Exception {
        Phone phone = new Phone();
        phone.launch(new Intent(Intent.ACTION_MAIN).putExtra("aurora_path", "/inbox"));
        for (String plugin : new String[] { "AppIcon", "Gallery", "MusicService", "AppUpdate", "NotifyConfig", "AuroraDevice", "ShareInbox" }) {
            assertNotNull(plugin, phone.main.get().getBridge().getPlugin(plugin));
        }
        JSONObject reply = phone.call("AuroraDevice", "consumeAssist", "{}");
        assertEquals(false, reply.getJSONObject("data").getBoolean("pending"));
        assertEquals("/inbox", reply.getJSONObject("data").getString("path"));
    }
}
