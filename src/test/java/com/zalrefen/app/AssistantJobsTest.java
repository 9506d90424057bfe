/*
 * Drives the assistant's entry points through Phone: assist intents sent to the running app, the
 * volume key, the overlay activity with its chime, microphone prompt, loading notices and
 * timeouts, the voice service, the pinned shortcut and the tile. Tests using Phone.launched start
 * with the app open. Those using new Phone() open only the overlay they ask for. Chimes are
 * counted through a Robolectric create listener that records every MediaPlayer made after it is
 * set.
 */
package com.zalrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AssistantJobsTest {
    /**
     * Filled by the create listener a test sets. JUnit makes a fresh instance for each test, so
     * the list starts empty every time.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Finds a shown text view by its exact text, or null when no view shows it. Tests use null to
     * prove a view is gone.
     */
    private static TextView text(Phone phone, String s) {
        for (TextView t : phone.screen()) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    /**
     * Counts only players created from the chime resource, so other sounds don't count.
     */
    private int chimes() {
        int n = 0;
        for (MediaPlayer p : players) if (shadowOf(p).getSourceResId() == R.raw.aurora_chime) n++;
        return n;
    }

    @Test
    public void assistIntentsHandTheirPathAndFlagToThePageOnce() throws Exception {
        Phone phone = Phone.launched();
        // Takes the launch's lines first, so the next assertion sees only what the new intent
        // sent.
        phone.pageLines();
        // A path intent with no action notifies the page once with auroraAssist. Only the first
        // consumeAssist hands out the path; the second has none.
        phone.newIntent(new Intent().putExtra("aurora_path", "/chat/7"));
        assertEquals(List.of("window auroraAssist"), phone.pageLines());
        JSONObject first = phone.resolve("AuroraDevice", "consumeAssist", "{}");
        assertEquals("/chat/7", first.getString("path"));
        assertFalse(first.getBoolean("pending"));
        assertFalse(phone.resolve("AuroraDevice", "consumeAssist", "{}").has("path"));

        // Each of the three assist actions sets pending for exactly one consumeAssist.
        for (String action : new String[] { Intent.ACTION_ASSIST, Intent.ACTION_VOICE_COMMAND, MainActivity.ACTION_AURORA_ASSIST }) {
            phone.newIntent(new Intent(action));
            assertTrue(action, phone.resolve("AuroraDevice", "consumeAssist", "{}").getBoolean("pending"));
            assertFalse(phone.resolve("AuroraDevice", "consumeAssist", "{}").getBoolean("pending"));
        }
        phone.pageLines();
        // A path without a leading slash is dropped: the page hears nothing and no path waits.
        phone.newIntent(new Intent().putExtra("aurora_path", "chat/7"));
        assertEquals(List.of(), phone.pageLines());
        assertFalse(phone.resolve("AuroraDevice", "consumeAssist", "{}").has("path"));
    }

    @Test
    public void volumeUpReachesThePageAndIsNotConsumed() throws Exception {
        Phone phone = Phone.launched();
        phone.pageLines();
        // False means the key is not consumed; the page still gets a zalrefen:volume-up window
        // event.
        assertFalse(phone.volumeUp());
        assertEquals(List.of("js window.dispatchEvent(new Event('zalrefen:volume-up'))"), phone.pageLines());
    }

    @Test
    public void overlayAsksForTheMicrophoneThenLoadsAndShowsSlowAndFailedNotices() throws Exception {
        Phone phone = new Phone();
        // The listener is set before the overlay opens, so the chime it plays is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        phone.openAssistant(new Intent(MainActivity.ACTION_AURORA_ASSIST));
        AssistantActivity a = phone.assistant.get();
        // The overlay's theme must be translucent.
        assertTrue(a.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent }).getBoolean(0, false));
        assertTrue(text(phone, "AURORA") != null);
        TextView label = text(phone, "Getting ready…");
        assertTrue(chimes() > 0);
        MediaPlayer chime = players.get(0);
        // Completing the chime must release its player, leaving it in the END state.
        shadowOf(chime).getOnCompletionListener().onCompletion(chime);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(chime).getState());

        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The assistant page stays unloaded until the microphone question is answered; a denial
        // still loads it.
        assertFalse(String.valueOf(shadowOf(phone.webView()).getLastLoadedUrl()).contains("assistant.app.example"));
        phone.answerPermission(false);
        assertEquals("https://assistant.app.example/assistant", shadowOf(phone.webView()).getLastLoadedUrl());

        // After 6 s the slow notice shows, and after 15 s in total the failed notice. A tap then
        // finishes the overlay.
        phone.waitMs(6000);
        assertEquals("Still connecting… check your internet", label.getText().toString());
        phone.waitMs(9000);
        assertEquals("Couldn't reach Aurora. Tap to close.", label.getText().toString());
        phone.tap();
        assertTrue(a.isFinishing());
    }

    @Test
    public void readyPageRemovesTheCardAndASecondLaunchChimesAgain() throws Exception {
        Phone phone = new Phone();
        // With the microphone granted beforehand, there is no prompt and the page loads at once.
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        phone.openAssistant(new Intent(MainActivity.ACTION_AURORA_ASSIST));
        assertEquals("https://assistant.app.example/assistant", shadowOf(phone.webView()).getLastLoadedUrl());
        TextView label = text(phone, "Getting ready…");
        // assistantReady removes the card within 500 ms, and the timers no longer fire: 15 s later
        // the label still has its first text.
        phone.resolve("AuroraDevice", "assistantReady", "{}");
        phone.waitMs(500);
        assertNull(text(phone, "AURORA"));
        phone.waitMs(15000);
        assertEquals("Getting ready…", label.getText().toString());

        phone.pageLines();
        // A second open chimes again and notifies the page with auroraAssist.
        int before = chimes();
        phone.openAssistant(new Intent(MainActivity.ACTION_AURORA_ASSIST));
        assertTrue(chimes() > before);
        assertEquals(List.of("window auroraAssist"), phone.pageLines());
    }

    @Test
    public void voiceSessionOfTheReadyServiceOpensTheAssistant() throws Exception {
        Phone phone = new Phone();
        // The voice service has no instance until voice() starts it. Its session then opens the
        // overlay with the assist action.
        assertNull(AuroraVoiceInteractionService.instance);
        phone.voice();
        assertNotNull(AuroraVoiceInteractionService.instance);
        assertEquals(MainActivity.ACTION_AURORA_ASSIST, phone.assistant.get().getIntent().getAction());
    }

    @Test
    public void pinShortcutAsksTheLauncherForAskAurora() throws Exception {
        Phone phone = Phone.launched();
        // The pinned shortcut must open AssistantActivity directly with the assist action.
        assertTrue(phone.resolve("AuroraDevice", "pinShortcut", "{}").getBoolean("ok"));
        ShortcutManager sm = phone.app.getSystemService(ShortcutManager.class);
        ShortcutInfo pinned = sm.getPinnedShortcuts().get(0);
        assertEquals("Ask Aurora", pinned.getShortLabel().toString());
        assertEquals("Ask Aurora anything", pinned.getLongLabel().toString());
        assertEquals(MainActivity.ACTION_AURORA_ASSIST, pinned.getIntent().getAction());
        assertEquals(AssistantActivity.class.getName(), pinned.getIntent().getComponent().getClassName());

        // When the launcher can't pin, the reply carries the fallback message instead.
        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        assertEquals("Your launcher doesn't allow adding shortcuts. Long-press the Zalrefen icon instead.",
            phone.resolve("AuroraDevice", "pinShortcut", "{}").getString("message"));
    }

    @Test
    public void addTileIsRequestedAndATileClickOpensTheAssistant() throws Exception {
        Phone phone = Phone.launched();
        // Once the tile is requested, clicking it opens the overlay with the assist action.
        assertTrue(phone.resolve("AuroraDevice", "addTile", "{}").getBoolean("ok"));
        phone.tile();
        assertEquals(MainActivity.ACTION_AURORA_ASSIST, phone.assistant.get().getIntent().getAction());
    }
}
