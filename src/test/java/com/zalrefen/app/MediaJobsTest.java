/*
 * Robolectric tests for the app's smaller plugins, reached from the page through the Phone
 * harness: AppIcon, AppUpdate, Gallery, MusicService and ShareInbox. Each test launches the app
 * and makes calls with resolve, which returns the result, or call, whose error message is read
 * back. It then checks effects on the package manager, the WebView shadow, files, started
 * activities, notifications or lines the page received. Inputs such as media rows, other apps'
 * files and installed apps are set up with data and app before the calls that read them.
 */
package com.zalrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * Reads a file as text with the default charset; the compared contents are plain ASCII.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * take returns the pending shared item, and the tests expect {} from a second take with
     * nothing new.
     */
    private static JSONObject take(Phone phone) throws Exception {
        return phone.resolve("ShareInbox", "take", "{}");
    }

    @Test
    public void appIconSwitchesTheLauncherAlias() throws Exception {
        Phone phone = Phone.launched();
        // With no alias chosen yet, get reports Default.
        assertEquals("{\"name\":\"Default\"}", phone.resolve("AppIcon", "get", "{}").toString());
        // The lower-case name gold resolves to the Gold alias.
        phone.resolve("AppIcon", "set", "{\"name\":\"gold\"}");
        PackageManager pm = phone.app.getPackageManager();
        int enabled = 0;
        // Of the listed aliases, only Gold is enabled. Each one has an explicit state set, so the
        // choice never rests on the manifest default.
        for (String a : new String[] { "Default", "Gold", "Midnight", "Violet", "Emerald", "Rose", "Sky", "XViolet", "XBlue", "XCyan",
                "XGreen", "XGold", "XRed", "XPink", "XSilver", "GAurora", "GSunset", "GOcean", "GMint", "GRose", "GInk" }) {
            ComponentName alias = new ComponentName(phone.app, "com.zalrefen.app.Icon" + a);
            boolean on = pm.getComponentEnabledSetting(alias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            assertEquals(a, a.equals("Gold"), on);
            assertEquals(a, pm.getComponentEnabledSetting(alias) != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, true);
        }
        // The Gold alias carries the gold launcher mipmap.
        assertEquals(R.mipmap.ic_launcher_gold, pm.getActivityInfo(new ComponentName(phone.app, "com.zalrefen.app.IconGold"), 0).icon);
        assertEquals("{\"name\":\"Gold\"}", phone.resolve("AppIcon", "get", "{}").toString());
        // An unknown name is refused with Unknown icon.
        assertEquals("Unknown icon", phone.call("AppIcon", "set", "{\"name\":\"Plaid\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void appUpdateClearsTheCacheAndReloads() throws Exception {
        Phone phone = Phone.launched();
        // clearCacheAndReload clears the WebView cache including disk files, clears its history
        // and reloads exactly once.
        assertEquals("{\"ok\":true}", phone.resolve("AppUpdate", "clearCacheAndReload", "{}").toString());
        assertTrue(shadowOf(phone.webView()).didClearCacheIncludeDiskFiles());
        assertTrue(shadowOf(phone.webView()).wasClearHistoryCalled());
        assertEquals(1, shadowOf(phone.webView()).getReloadInvocations());
    }

    @Test
    public void galleryAsksListsNewestFirstAndCopies() throws Exception {
        Phone phone = Phone.launched();
        // The first request is denied and must reply granted false; the pageLines call drops
        // earlier lines first.
        phone.call("Gallery", "ensurePermission", "{}");
        phone.pageLines();
        phone.answerPermission(false);
        assertEquals(List.of("reply Gallery.ensurePermission {\"granted\":false}"), phone.pageLines());
        phone.call("Gallery", "ensurePermission", "{}");
        phone.answerPermission(true);
        assertTrue(phone.pageLines().contains("reply Gallery.ensurePermission {\"granted\":true}"));

        // Row template: media_type 1 is an image and 3 a video, which the type filter below relies
        // on. date_added sets the order of the results.
        String row = "{\"media_type\":%d,\"_display_name\":\"%s\",\"mime_type\":\"%s\",\"date_added\":%d,\"_size\":5,\"content\":\"hello\"}";
        phone.data("media", new JSONArray("[" + String.format(row, 1, "a.jpg", "image/jpeg", 100) + "," + String.format(row, 1, "b.jpg", "image/jpeg", 300)
            + "," + String.format(row, 3, "v.mp4", "video/mp4", 400) + "," + String.format(row, 1, "c.jpg", "image/jpeg", 200) + "]"));
        // Images newest first are b (300), c (200), a (100). Offset 1 with limit 2 gives c then a,
        // and the video is excluded.
        JSONArray items = phone.resolve("Gallery", "list", "{\"type\":\"image\",\"limit\":2,\"offset\":1}").getJSONArray("items");
        assertEquals(2, items.length());
        JSONObject second = items.getJSONObject(0);
        assertEquals("c.jpg a.jpg", second.getString("name") + " " + items.getJSONObject(1).getString("name"));
        // c.jpg, the fourth row given to data, is addressed as media id 4, with its type, mime,
        // date and size copied into the item.
        assertEquals("content://media/external/images/media/4 image image/jpeg 200 5",
            second.getString("uri") + " " + second.getString("type") + " " + second.getString("mime") + " " + second.getLong("date") + " " + second.getLong("size"));
        assertTrue(second.has("thumb"));
        // A media provider that ignores the query's limit and offset (Android 8 to 10): the offset is skipped here.
        PhoneData.paging = false;
        // The same request must still give c then a when the provider returns every row.
        items = phone.resolve("Gallery", "list", "{\"type\":\"image\",\"limit\":2,\"offset\":1}").getJSONArray("items");
        assertEquals("c.jpg a.jpg", items.getJSONObject(0).getString("name") + " " + items.getJSONObject(1).getString("name"));

        // Copy cleans up the name: spaces and parentheses become underscores, giving
        // my_photo__1_.jpg after a numeric prefix inside picked.
        JSONObject copy = phone.resolve("Gallery", "copy", "{\"uri\":\"content://media/external/images/media/4\",\"name\":\"my photo (1).jpg\"}");
        assertTrue(copy.getString("path"), copy.getString("path").matches(".*/picked/\\d+_my_photo__1_\\.jpg"));
        // The 5 bytes of content are copied and the size is reported.
        assertEquals(5, copy.getLong("size"));
        assertEquals("hello", read(copy.getString("path")));
        // A missing uri and an id with no row fail with different messages.
        assertEquals("No file chosen", phone.call("Gallery", "copy", "{}").getJSONObject("error").getString("message"));
        assertTrue(phone.call("Gallery", "copy", "{\"uri\":\"content://media/external/images/media/99\"}")
            .getJSONObject("error").getString("message").startsWith("Could not open that file: "));
    }

    @Test
    public void musicServicePlaysTheQueueAndReportsItsState() throws Exception {
        Phone phone = Phone.launched();
        // Status events go to the native listener; the service later sends notification taps as
        // action events.
        phone.call("MusicService", "addListener", "{\"eventName\":\"native\"}");
        String items = "[{\"url\":\"http://127.0.0.1/a.mp3\",\"title\":\"A\"},{\"url\":\"http://127.0.0.1/b.mp3\",\"title\":\"B\",\"artist\":\"Bee\"},{\"url\":\"http://127.0.0.1/c.mp3\"}]";
        // Playback starts at the second item (B by Bee), 2000 ms in.
        phone.resolve("MusicService", "playQueue", "{\"items\":" + items + ",\"index\":1,\"start\":2000}");
        phone.runServices();
        MusicService svc = (MusicService) phone.service(MusicService.class);
        Notification n = shadowOf(svc).getLastForegroundNotification();
        // 4107 is the foreground notification id. The title and text show the current item's title
        // and artist.
        assertEquals(4107, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("B Bee", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT));
        // Action order matters: index 1 is play/pause and index 2 is next, and both are read again
        // below.
        assertEquals(Arrays.asList("Previous", "Pause", "Next", "Close"), Arrays.stream(n.actions).map(a -> a.title.toString()).toList());
        phone.pageLines();
        // After 500 ms of playing, the position is 2500 (the 2000 start plus 500), against a
        // duration of 30000.
        phone.waitMs(500);
        assertEquals(List.of("event MusicService.native {\"index\":1,\"pos\":2500,\"dur\":30000,\"playing\":true,\"ended\":false,\"error\":false}"), phone.pageLines());

        // toggle pauses at 2500, and the middle action switches to Play.
        phone.resolve("MusicService", "control", "{\"action\":\"toggle\"}");
        assertTrue(phone.pageLines().toString().contains("\"pos\":2500,\"dur\":30000,\"playing\":false"));
        assertEquals("Play", shadowOf(svc).getLastForegroundNotification().actions[1].title.toString());
        // seek to 5000 with play resumes playback, reading 5500 after 500 ms.
        phone.resolve("MusicService", "seek", "{\"pos\":5000,\"play\":true}");
        phone.waitMs(500);
        assertTrue(phone.pageLines().toString().contains("\"index\":1,\"pos\":5500,\"dur\":30000,\"playing\":true"));
        // prev at 5500 ms restarts the same item, so index 1 reads 500 after 500 ms. prev again,
        // only 500 ms in, moves to item 0.
        phone.resolve("MusicService", "control", "{\"action\":\"prev\"}");
        phone.waitMs(500);
        assertTrue(phone.pageLines().toString().contains("\"index\":1,\"pos\":500,"));
        phone.resolve("MusicService", "control", "{\"action\":\"prev\"}");
        phone.waitMs(500);
        assertTrue(phone.pageLines().contains("event MusicService.native {\"index\":0,\"pos\":500,\"dur\":30000,\"playing\":true,\"ended\":false,\"error\":false}"));
        // Two nexts move from item 0 to item 2 (c.mp3).
        phone.resolve("MusicService", "control", "{\"action\":\"next\"}");
        phone.resolve("MusicService", "control", "{\"action\":\"next\"}");
        // e.mp3 is set to fail 1000 ms in; d.mp3 has no special setup.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(30000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("http://127.0.0.1/e.mp3"), failing);
        phone.resolve("MusicService", "appendQueue", "{\"items\":[{\"url\":\"http://127.0.0.1/e.mp3\"},{\"url\":\"http://127.0.0.1/d.mp3\"}]}");
        // 62 s covers c.mp3 playing its 30 s, e.mp3 failing at 1 s and d.mp3 playing its 30 s.
        // Item 3 reports the error at 1000 ms and playback moves on, with item 4 reported ended at
        // 30000.
        phone.waitMs(62000);
        List<String> lines = phone.pageLines();
        assertTrue(lines.contains("event MusicService.native {\"index\":3,\"pos\":1000,\"dur\":30000,\"playing\":false,\"ended\":false,\"error\":true}"));
        assertTrue(lines.contains("event MusicService.native {\"index\":4,\"pos\":30000,\"dur\":30000,\"playing\":false,\"ended\":true,\"error\":false}"));

        // Keeps the Next action from the last notification, to send it after the service has
        // stopped.
        PendingIntent next = shadowOf(svc).getLastForegroundNotification().actions[2].actionIntent;
        phone.resolve("MusicService", "stop", "{}");
        // stop makes the service stop itself.
        assertTrue(shadowOf(svc).isStoppedBySelf());
        phone.runServices();
        // runServices processes any service start that the tap requests. The page gets action next
        // once it listens for action events.
        next.send();
        phone.runServices();
        phone.call("MusicService", "addListener", "{\"eventName\":\"action\"}");
        assertTrue(phone.pageLines().contains("event MusicService.action {\"action\":\"next\"}"));
        // An item without a url cannot be played, and the error begins with Could not start
        // playback.
        assertTrue(phone.call("MusicService", "playQueue", "{\"items\":[{\"title\":\"x\"}]}")
            .getJSONObject("error").getString("message").startsWith("Could not start playback: "));
    }

    @Test
    public void sharedPhotoIsParkedAnnouncedAndCopiedOnce() throws Exception {
        Phone phone = Phone.launched();
        // Two rows in another app's provider; uris holds their content URIs in row order.
        List<String> uris = phone.data("com.other.files", new JSONArray("[{\"_display_name\":\"cat.jpg\",\"mime_type\":\"image/jpeg\",\"content\":\"meow\"},"
            + "{\"_display_name\":\"notes.txt\",\"mime_type\":\"text/plain\",\"content\":\"x\"}]"));
        phone.pageLines();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_TEXT, "look")
            .putExtra(Intent.EXTRA_SUBJECT, "Cat").putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(uris.get(0)));
        // An image SEND is parked, and the page is told through a zalrefenShare window line.
        phone.newIntent(send);
        assertEquals(List.of("window zalrefenShare"), phone.pageLines());
        JSONObject got = take(phone);
        // take gives text from EXTRA_TEXT, title from EXTRA_SUBJECT, and name and mime from the
        // provider row.
        assertEquals("look Cat cat.jpg image/jpeg", got.getString("text") + " " + got.getString("title") + " " + got.getString("name") + " " + got.getString("mime"));
        // The file is copied under share_in with its display name and the provider's content.
        assertTrue(got.getString("path").endsWith("/share_in/cat.jpg"));
        assertEquals("meow", read(got.getString("path")));
        // A second take is empty, because each share is handed over once.
        assertEquals("{}", take(phone).toString());

        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            new ArrayList<>(List.of(android.net.Uri.parse(uris.get(1)), android.net.Uri.parse(uris.get(0)))));
        // A multiple share that includes a non-image, non-video item fails as a whole with this
        // problem.
        phone.newIntent(many);
        assertEquals("Only photos and videos can be posted", take(phone).getString("problem"));
        for (String own : new String[] { "content://com.zalrefen.app.fileprovider/share/a.jpg", "file:///sdcard/a.jpg" }) {
            phone.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(own)));
            assertEquals("That file can't be shared to Zalrefen", take(phone).getString("problem"));
        }
        phone.pageLines();
        // Relaunching from history must not reprocess the old share: no page line appears and
        // there is nothing to take.
        phone.newIntent(new Intent(send).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(List.of(), phone.pageLines());
        assertEquals("{}", take(phone).toString());
    }

    @Test
    public void stagedVideoIsHandedToStudio() throws Exception {
        Phone phone = Phone.launched();
        // Both calls fail before stageStart, since there is nothing to open or append to.
        assertEquals("No video prepared", phone.call("ShareInbox", "openStudio", "{}").getJSONObject("error").getString("message"));
        assertEquals("Nothing to add to", phone.call("ShareInbox", "stageAppend", "{\"data\":\"aGk=\"}").getJSONObject("error").getString("message"));
        File dir = new File(phone.app.getCacheDir(), "to_studio");
        dir.mkdirs();
        // This leftover file in to_studio must be gone after stageStart.
        new File(dir, "old.mp4").createNewFile();
        // stageStart clears the folder and creates the file with spaces replaced by underscores.
        phone.resolve("ShareInbox", "stageStart", "{\"name\":\"clip 1.mp4\"}");
        assertEquals(List.of("clip_1.mp4"), List.of(dir.list()));
        // Two data chunks are appended in order and together produce hello in the file. A
        // one-character chunk is refused with Couldn't prepare the video and leaves the file
        // unchanged.
        phone.resolve("ShareInbox", "stageAppend", "{\"data\":\"aGVs\"}");
        phone.resolve("ShareInbox", "stageAppend", "{\"data\":\"bG8=\"}");
        assertEquals("Couldn't prepare the video", phone.call("ShareInbox", "stageAppend", "{\"data\":\"A\"}").getJSONObject("error").getString("message"));
        assertEquals("hello", read(new File(dir, "clip_1.mp4").getPath()));
        assertEquals("{\"opened\":false}", phone.resolve("ShareInbox", "openStudio", "{}").toString());
        phone.app(new JSONObject("{\"label\":\"Studio\",\"package\":\"ke.co.primegramx.studio\",\"filters\":[{\"action\":\"android.intent.action.SEND\",\"type\":\"video/*\"}]}"));
        assertEquals("{\"opened\":true}", phone.resolve("ShareInbox", "openStudio", "{}").toString());
        Intent studio = phone.startedActivities().get(0);
        assertEquals("ke.co.primegramx.studio", studio.getPackage());
        // The video is shared through the file provider URI for to_studio, with read permission
        // granted to the receiver.
        assertEquals("content://com.zalrefen.app.fileprovider/to_studio/clip_1.mp4", studio.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((studio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
