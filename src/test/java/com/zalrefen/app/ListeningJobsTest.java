/*
 * Robolectric tests for the AuroraDevice plugin's speech features and the always-listen wake
 * service, driven through the Phone harness. Page calls go in with call or resolve, and recogniser
 * callbacks are injected with speech. What the page received is read back as lines from pageLines,
 * which the tests also call on its own to clear lines already received. The helpers build state in
 * order: listening registers the auroraListen listener, hearing adds a recogniser and microphone
 * permission, and wakeServiceRunning turns always-listen on with no downloadable model. Timing
 * checks advance time with waitMs and compare the latest recogniser intent before and after.
 */
package com.zalrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ListeningJobsTest {
    /**
     * The intent given to the most recently created SpeechRecognizer. A new session shows up as a
     * different intent object, which the timing tests compare by identity.
     */
    private static Intent heard() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
    }

    private static Phone listening() throws Exception {
        // The listener is registered before any speech so every event reaches the page; pageLines
        // then drops whatever the registration printed.
        Phone phone = Phone.launched();
        phone.call("AuroraDevice", "addListener", "{\"eventName\":\"auroraListen\"}");
        phone.pageLines();
        return phone;
    }

    /** Listening, with a recogniser on the phone and the microphone granted. */
    private static Phone hearing() throws Exception {
        Phone phone = listening();
        // Both a recogniser and RECORD_AUDIO are needed;
        // listenStartAsksForTheMicrophoneAndNeedsARecogniser shows the rejection when each is
        // missing.
        phone.recogniser();
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return phone;
    }

    @Test
    public void listenStartStreamsRecognitionEventsToThePage() throws Exception {
        Phone phone = hearing();
        // listenStart must pass the requested language to the recogniser and ask for partial
        // results, as the two extras checks show.
        phone.resolve("AuroraDevice", "listenStart", "{\"lang\":\"en-US\"}");
        assertEquals("en-US", heard().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(heard().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        // Clears the reply to listenStart so only recognition events are compared below.
        phone.pageLines();
        phone.speech("ready", null);
        // Three raw RMS readings, the last after a 100 ms pause, are expected to surface as only
        // two level events, 0.5 and then 1. The exact list below fixes that count and order.
        phone.speech("rms", "4");
        phone.speech("rms", "10");
        Thread.sleep(100);
        phone.speech("rms", "30");
        phone.speech("partial", "hello");
        phone.speech("results", "hello there");
        assertEquals(List.of("event AuroraDevice.auroraListen {\"type\":\"ready\"}",
            "event AuroraDevice.auroraListen {\"type\":\"level\",\"value\":0.5}",
            "event AuroraDevice.auroraListen {\"type\":\"level\",\"value\":1}",
            "event AuroraDevice.auroraListen {\"type\":\"partial\",\"text\":\"hello\"}",
            "event AuroraDevice.auroraListen {\"type\":\"final\",\"text\":\"hello there\"}"), phone.pageLines());

        // Each error ends a session, so listenStart is called again before each one. Code 11 has
        // no named mapping and is reported as error-11.
        phone.resolve("AuroraDevice", "listenStart", "{}");
        // ERROR_NO_MATCH maps to no-match, and ERROR_NETWORK_TIMEOUT to network.
        phone.speech("error", String.valueOf(SpeechRecognizer.ERROR_NO_MATCH));
        phone.resolve("AuroraDevice", "listenStart", "{}");
        phone.speech("error", String.valueOf(SpeechRecognizer.ERROR_NETWORK_TIMEOUT));
        phone.resolve("AuroraDevice", "listenStart", "{}");
        phone.speech("error", "11");
        List<String> lines = phone.pageLines();
        // Only membership is checked, so other lines between the error events don't matter.
        assertTrue(lines.toString(), lines.contains("event AuroraDevice.auroraListen {\"type\":\"error\",\"code\":\"no-match\"}"));
        assertTrue(lines.contains("event AuroraDevice.auroraListen {\"type\":\"error\",\"code\":\"network\"}"));
        assertTrue(lines.contains("event AuroraDevice.auroraListen {\"type\":\"error\",\"code\":\"error-11\"}"));
    }

    @Test
    public void listenStopStillDeliversTheResultButCancelDropsIt() throws Exception {
        Phone phone = hearing();
        phone.resolve("AuroraDevice", "listenStart", "{}");
        // After listenStop, a late result still arrives as a final event, even with empty text.
        phone.resolve("AuroraDevice", "listenStop", "{}");
        phone.speech("results", "");
        assertTrue(phone.pageLines().contains("event AuroraDevice.auroraListen {\"type\":\"final\",\"text\":\"\"}"));
        phone.resolve("AuroraDevice", "listenStart", "{}");
        // listenCancel, unlike stop, drops the pending session, so a result afterwards sends
        // nothing to the page.
        phone.resolve("AuroraDevice", "listenCancel", "{}");
        // Clears the replies so the empty list below reflects only the late result.
        phone.pageLines();
        phone.speech("results", "too late");
        assertEquals(List.of(), phone.pageLines());
    }

    @Test
    public void listenStartAsksForTheMicrophoneAndNeedsARecogniser() throws Exception {
        Phone phone = listening();
        // call leaves the outcome for pageLines to show once the microphone prompt has been
        // answered.
        phone.call("AuroraDevice", "listenStart", "{}");
        // Denying the prompt must reject listenStart with not-allowed.
        assertTrue(phone.answerPermission(false));
        assertTrue(phone.pageLines().contains("reject AuroraDevice.listenStart not-allowed"));
        shadowOf(phone.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With permission but no recogniser (listening, unlike hearing, sets none up), listenStart
        // fails with no-service.
        assertEquals("no-service", phone.call("AuroraDevice", "listenStart", "{}").getJSONObject("error").getString("message"));
    }

    /** The phone's https answered from a folder with this wake-word model at its URL's path (null: none, 404). */
    private static void modelOnTheWeb(Phone phone, byte[] zip) throws Exception {
        // A fresh temporary folder is made on each call. The parent folders are created even when
        // zip is null, so only the model file itself is missing.
        File dir = Files.createTempDirectory("web").toFile();
        File model = new File(dir, "vosk/models/vosk-model-small-en-us-0.15.zip");
        model.getParentFile().mkdirs();
        if (zip != null) Files.write(model.toPath(), zip);
        phone.web(dir);
    }

    private static Phone wakeServiceRunning() throws Exception {
        // A bare Phone rather than launched(), so the model URL and the recogniser are in place
        // before the first screen starts.
        Phone phone = new Phone();
        modelOnTheWeb(phone, null);
        phone.recogniser();
        phone.launch(new Intent(Intent.ACTION_MAIN));
        // Always-listen is turned on while the app is open, then the test goes home, leaving the
        // wake service to listen. runServices starts the requested services.
        phone.resolve("AuroraDevice", "setAlwaysListen", "{\"on\":true}");
        phone.home();
        phone.runServices();
        return phone;
    }

    @Test
    public void alwaysListenRunsTheWakeServiceInTheForegroundUntilTurnedOff() throws Exception {
        Phone phone = wakeServiceRunning();
        AuroraWakeService svc = (AuroraWakeService) phone.service(AuroraWakeService.class);
        // The service posts its foreground notification with id 4231 on the aurora_wake channel,
        // titled with the wake phrase.
        assertEquals(4231, shadowOf(svc).getLastForegroundNotificationId());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("aurora_wake", n.getChannelId());
        assertEquals("Aurora is listening for \"Hey Aurora\"", n.extras.getString(Notification.EXTRA_TITLE));
        // running true confirms that the service actually started, not just that the setting was
        // saved.
        assertEquals("{\"on\":true,\"running\":true}", phone.resolve("AuroraDevice", "getAlwaysListen", "{}").toString());

        // Tapping the notification body opens the assistant activity with the assist action.
        phone.fire(4231, "content", null);
        assertEquals(MainActivity.ACTION_AURORA_ASSIST, phone.assistant.get().getIntent().getAction());
        // The Turn off action clears the setting. runServices then processes the service stop,
        // after which both flags read false.
        phone.fire(4231, "Turn off", null);
        phone.runServices();
        assertEquals("{\"on\":false,\"running\":false}", phone.resolve("AuroraDevice", "getAlwaysListen", "{}").toString());
    }

    @Test
    public void anAppScreenRestartsTheEnabledWakeServiceAndOffStopsIt() throws Exception {
        Phone phone = new Phone();
        // The saved preference alone, with no setAlwaysListen call, is enough for launching an app
        // screen to start the service.
        phone.app.getSharedPreferences("aurora", 0).edit().putBoolean("always_listen", true).apply();
        phone.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("started .AuroraWakeService"), phone.runServices());
        phone.resolve("AuroraDevice", "setAlwaysListen", "{\"on\":false}");
        // Turning the setting off must stop the service and clear its static running flag.
        assertEquals(List.of("stopped .AuroraWakeService"), phone.runServices());
        assertFalse(AuroraWakeService.running);
    }

    @Test
    public void wakeWordInTheSystemRecogniserOpensTheAssistantWithTheRest() throws Exception {
        Phone phone = wakeServiceRunning();
        // After 2.1 s, the model fetch (a 404 here) has been tried exactly once and a system
        // recogniser session has started with en-US.
        phone.waitMs(2100);
        assertEquals(1, phone.webRequests.get());
        assertEquals("en-US", heard().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // session marks the current recogniser intent; a new intent object means the loop
        // restarted listening.
        Intent session = heard();
        // A phrase that merely ends in aurora is not a wake. The loop restarts recognition between
        // 100 and 200 ms later, as the two identity checks show.
        phone.speech("results", "what time is it aurora");
        phone.waitMs(100);
        assertSame(session, heard());
        phone.waitMs(100);
        assertNotSame(session, heard());
        // hey aurora followed by words opens the assistant and keeps the rest of the phrase for
        // the page.
        phone.speech("results", "hey aurora play music");
        assertEquals(MainActivity.ACTION_AURORA_ASSIST, phone.assistant.get().getIntent().getAction());
        // consumeAssist hands the wake text over once; a second call has no wake key.
        JSONObject handed = phone.resolve("AuroraDevice", "consumeAssist", "{}");
        assertEquals("play music", handed.getString("wake"));
        assertFalse(phone.resolve("AuroraDevice", "consumeAssist", "{}").has("wake"));
        // The wake released the recogniser; a closed assistant hands the microphone back.
        assertFalse(phone.speech("results", "hey aurora again"));
        // closeAssistant without keepAlive gives the microphone back. 2.1 s later the loop hears
        // hey aurora two and hands over two.
        phone.resolve("AuroraDevice", "closeAssistant", "{}");
        phone.waitMs(2100);
        phone.speech("results", "hey aurora two");
        assertEquals("two", phone.resolve("AuroraDevice", "consumeAssist", "{}").getString("wake"));

        // With a ready voice interaction service and keepAlive, the spelling arora still wakes.
        // The wake goes through a voice session, shown by its session bundle, with the rest of the
        // phrase as wake text.
        AuroraVoiceInteractionService voice = Robolectric.buildService(AuroraVoiceInteractionService.class).create().get();
        voice.onReady();
        phone.resolve("AuroraDevice", "closeAssistant", "{\"keepAlive\":true}");
        phone.waitMs(2100);
        phone.speech("results", "arora what time is it");
        assertNotNull(shadowOf(voice).getLastSessionBundle());
        assertEquals("what time is it", phone.resolve("AuroraDevice", "consumeAssist", "{}").getString("wake"));
    }

    @Test
    public void wakeLoopBacksOffOnErrorsAndUnmutesOnlyWhatItMuted() throws Exception {
        Phone phone = wakeServiceRunning();
        AudioManager am = phone.app.getSystemService(AudioManager.class);
        // The system stream is muted before the loop starts, so the end of the test can check that
        // it stays muted.
        shadowOf(am).setIsStreamMute(AudioManager.STREAM_SYSTEM, true);
        phone.waitMs(2100);
        // Starting to listen mutes the notification stream.
        assertTrue(am.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        Intent session = heard();
        // After a network error, the next session appears between 900 and 1100 ms later.
        phone.speech("error", String.valueOf(SpeechRecognizer.ERROR_NETWORK));
        phone.waitMs(900);
        assertSame(session, heard());
        phone.waitMs(200);
        assertNotSame(session, heard());
        session = heard();
        // After the following server error, the wait is between 1900 and 2100 ms, about twice the
        // first.
        phone.speech("error", String.valueOf(SpeechRecognizer.ERROR_SERVER));
        phone.waitMs(1900);
        assertSame(session, heard());
        phone.waitMs(200);
        assertNotSame(session, heard());
        // A no-match ends that session; the 2 s wait lets its restart pass before the music check.
        phone.speech("error", String.valueOf(SpeechRecognizer.ERROR_NO_MATCH));
        phone.waitMs(2000);
        // Music holds the restart off; once it stops, the one polling loop starts a session at its tick, 2 s after the restart.
        session = heard();
        // Music is on for the 200 ms right after the result. The next session appears between 2100
        // and 2200 ms after the result, later than the 2 s tick would give without music.
        shadowOf(am).setIsMusicActive(true);
        phone.speech("results", "nothing");
        phone.waitMs(200);
        shadowOf(am).setIsMusicActive(false);
        phone.waitMs(1900);
        assertSame(session, heard());
        phone.waitMs(100);
        assertNotSame(session, heard());
        ((AuroraWakeService) phone.service(AuroraWakeService.class)).onDestroy();
        // onDestroy unmutes the notification stream the loop muted, but leaves the system stream
        // muted because it was muted beforehand.
        assertFalse(am.isStreamMute(AudioManager.STREAM_NOTIFICATION));
        assertTrue(am.isStreamMute(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void voskModelDownloadsUnpacksAndFallsBackWhenItCannotLoad() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // 400,000 seeded random bytes per entry: enough to produce many progress reports, and not
        // a loadable model.
        byte[] noise = new byte[400_000];
        new Random(7).nextBytes(noise);
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            // The second entry's name climbs out of the model folder, and unpacking must not write
            // it into filesDir.
            for (String name : new String[] { "vosk-model-small-en-us-0.15/am/final.mdl", "vosk-model-small-en-us-0.15/../../evil" }) {
                z.putNextEntry(new ZipEntry(name));
                z.write(noise);
            }
        }
        Phone phone = new Phone();
        List<String> statuses = new ArrayList<>();
        // onStatus records every progress message; onWake is unused here.
        VoskWake.Listener listener = new VoskWake.Listener() {
            @Override public void onWake() {}
            @Override public void onStatus(String msg) { statuses.add(msg); }
        };
        VoskWake vosk = new VoskWake(phone.app, listener);
        // With no model on the web, start tries once, gets the 404 and ends unavailable.
        modelOnTheWeb(phone, null);
        vosk.start();
        while (vosk.busy()) Thread.sleep(10);
        assertTrue(vosk.unavailable());
        // A second start on the same unavailable instance sends no new request, so the count stays
        // 1.
        vosk.start();
        assertEquals(1, phone.webRequests.get());
        // A new instance, with the zip now published, downloads the model from scratch.
        vosk = new VoskWake(phone.app, listener);
        modelOnTheWeb(phone, zip.toByteArray());
        vosk.start();
        while (vosk.busy()) Thread.sleep(10);
        // The last status is the ready prompt. Every earlier one is a progress message in steps
        // ending in 0 or 5 percent, and 100% is among them.
        assertEquals("Say \"Hey Aurora\"", statuses.get(statuses.size() - 1));
        assertTrue(statuses.contains("Getting Aurora's ears ready… 100%"));
        for (String s : statuses.subList(0, statuses.size() - 1)) assertTrue(s, s.matches("Getting Aurora's ears ready… \\d*[05]%"));
        // The model is unpacked under filesDir by entry name, keeping the first entry's full
        // 400,000 bytes. The escaping entry is skipped and the .part download file is removed.
        File model = new File(phone.app.getFilesDir(), "vosk-model-small-en-us-0.15");
        assertEquals(400_000, new File(model, "am/final.mdl").length());
        assertFalse(new File(phone.app.getFilesDir(), "evil").exists());
        assertFalse(new File(phone.app.getFilesDir(), "vosk-model-small-en-us-0.15.part").exists());

        // The unpacked noise cannot load as a model, so VoskWake reports unavailable rather than
        // ready.
        vosk.start();
        assertFalse(vosk.ready());
        assertTrue(vosk.unavailable());
    }
}
