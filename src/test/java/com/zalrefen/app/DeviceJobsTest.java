/*
 * Checks the AuroraDevice jobs against a Robolectric phone whose apps, contacts, cameras and
 * battery each test sets up. The jobs covered are opening apps, calls, messages, maps, alarms,
 * timers, settings, sharing files, finding contacts, torch, volume and battery. Helpers install a
 * fake app with intent filters, reduce a reply to ok or its message, and require that exactly one
 * activity was started. Most jobs are checked twice: before the needed app exists, for the refusal
 * message, and after installing it, for the intent it starts.
 */
package com.zalrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.AlarmClock;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Each filter string is "action [scheme or type]". A second word containing a slash is a MIME
     * type, otherwise a scheme. So "android.intent.action.SEND image/png" filters by type, and
     * "android.intent.action.CALL tel" by scheme.
     */
    private static void install(Phone phone, String label, String pkg, String... actionSchemeType) throws Exception {
        JSONArray filters = new JSONArray();
        for (String f : actionSchemeType) {
            String[] p = f.split(" ");
            JSONObject o = new JSONObject().put("action", p[0]);
            if (p.length > 1 && p[1].contains("/")) o.put("type", p[1]);
            else if (p.length > 1) o.put("scheme", p[1]);
            filters.put(o);
        }
        phone.app(new JSONObject().put("label", label).put("package", pkg).put("filters", filters));
    }

    /**
     * Gives "ok" when the reply's ok is true, else the reply's message; a reply with neither field
     * throws from JSONObject.
     */
    private static String said(Phone phone, String method, String options) throws Exception {
        JSONObject r = phone.resolve("AuroraDevice", method, options);
        return r.getBoolean("ok") ? "ok" : r.getString("message");
    }

    /**
     * Called after each job, so a job that starts no activity, or more than one, fails here with
     * the list in the message.
     */
    private static Intent onlyStarted(Phone phone) throws Exception {
        List<Intent> started = phone.startedActivities();
        assertEquals(started.toString(), 1, started.size());
        return started.get(0);
    }

    /**
     * "maps" appears in two labels, and the reply picks Mapsly and starts its package. An empty
     * name asks "Which app?", and an unknown name is echoed back as given.
     */
    @Test
    public void openAppLaunchesTheBestLabelMatch() throws Exception {
        Phone phone = Phone.launched();
        install(phone, "Google Maps", "com.google.android.apps.maps");
        install(phone, "Mapsly", "com.mapsly");
        install(phone, "Notes", "com.notes");
        JSONObject r = phone.resolve("AuroraDevice", "openApp", "{\"name\":\"maps\"}");
        assertEquals("{\"ok\":true,\"label\":\"Mapsly\"}", r.toString());
        assertEquals("com.mapsly", onlyStarted(phone).getComponent().getPackageName());
        assertEquals("Which app?", said(phone, "openApp", "{\"name\":\"\"}"));
        assertEquals("I couldn't find an app called Calendar.", said(phone, "openApp", "{\"name\":\"Calendar\"}"));
    }

    @Test
    public void openZalrefenHandsThePathToTheAppAndClosesTheAssistant() throws Exception {
        Phone phone = Phone.launched();
        phone.openAssistant(new Intent(MainActivity.ACTION_AURORA_ASSIST));
        phone.resolve("AuroraDevice", "openZalrefen", "{\"path\":\"inbox\"}");
        assertTrue(phone.assistant.get().isFinishing());
        assertEquals("/", phone.resolve("AuroraDevice", "consumeAssist", "{}").getString("path"));
        phone.openAssistant(new Intent(MainActivity.ACTION_AURORA_ASSIST));
        phone.resolve("AuroraDevice", "closeAssistant", "{}");
        assertTrue(phone.assistant.get().isFinishing());
    }

    @Test
    public void callAsksThenCallsOrFallsBackToTheDialer() throws Exception {
        Phone phone = Phone.launched();
        install(phone, "Phone", "com.dialer", "android.intent.action.CALL tel", "android.intent.action.DIAL tel");
        assertEquals("No number.", said(phone, "call", "{}"));
        phone.call("AuroraDevice", "call", "{\"number\":\"+254 712 345 678\"}");
        phone.answerPermission(false);
        Intent dial = onlyStarted(phone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+254 712 345 678", dial.getData().getSchemeSpecificPart());
        shadowOf(phone.app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals("ok", said(phone, "call", "{\"number\":\"0712\"}"));
        assertEquals(Intent.ACTION_CALL, onlyStarted(phone).getAction());
    }

    @Test
    public void messagesGoToSmsOrWhatsAppWithTheSimCountry() throws Exception {
        Phone phone = Phone.launched();
        // Before any messages app is installed, sms is refused.
        assertEquals("I couldn't open messages.", said(phone, "sms", "{\"number\":\"0712\"}"));
        install(phone, "Messages", "com.sms", "android.intent.action.SENDTO smsto");
        // The number is URI-encoded: "+254 712" becomes smsto:%2B254%20712, and the body goes in
        // sms_body.
        assertEquals("ok", said(phone, "sms", "{\"number\":\"+254 712\",\"body\":\"hi\"}"));
        Intent sms = onlyStarted(phone);
        assertEquals("smsto:%2B254%20712", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // With SIM country ke, the local 0712 345 678 becomes 254712345678 in the phone query
        // parameter, while "12 34" is refused. The com.whatsapp.w4b package is used when it is the
        // one installed, and send true still reports sent false.
        shadowOf(phone.app.getSystemService(TelephonyManager.class)).setSimCountryIso("ke");
        assertEquals("WhatsApp isn't installed.", said(phone, "whatsapp", "{\"number\":\"0712 345 678\"}"));
        assertEquals("That number doesn't look right for WhatsApp.", said(phone, "whatsapp", "{\"number\":\"12 34\"}"));
        install(phone, "WhatsApp Business", "com.whatsapp.w4b", "android.intent.action.VIEW https");
        JSONObject r = phone.resolve("AuroraDevice", "whatsapp", "{\"number\":\"0712 345 678\",\"body\":\"hi\",\"send\":true}");
        assertEquals("{\"ok\":true,\"sent\":false}", r.toString());
        Intent wa = onlyStarted(phone);
        assertEquals("com.whatsapp.w4b", wa.getPackage());
        assertEquals("254712345678", Uri.parse(wa.getDataString()).getQueryParameter("phone"));
    }

    @Test
    public void mapsAlarmsTimersAndSettingsOpenTheirApps() throws Exception {
        Phone phone = Phone.launched();
        assertEquals("I couldn't open maps.", said(phone, "navigateTo", "{\"query\":\"Nairobi\"}"));
        install(phone, "Maps", "com.maps", "android.intent.action.VIEW geo");
        assertEquals("ok", said(phone, "navigateTo", "{\"query\":\"Nairobi\"}"));
        assertEquals("geo:0,0?q=Nairobi", onlyStarted(phone).getDataString());

        install(phone, "Clock", "com.clock", AlarmClock.ACTION_SET_ALARM, AlarmClock.ACTION_SET_TIMER);
        assertEquals("ok", said(phone, "alarm", "{\"hour\":6,\"minutes\":30,\"label\":\"Run\"}"));
        Intent alarm = onlyStarted(phone);
        assertEquals(6, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Run", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(alarm.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        assertEquals("ok", said(phone, "timer", "{\"seconds\":90}"));
        assertEquals(90, onlyStarted(phone).getIntExtra(AlarmClock.EXTRA_LENGTH, -1));

        assertEquals("I couldn't open settings.", said(phone, "settings", "{\"page\":\"wifi\"}"));
        install(phone, "Settings", "com.android.settings", "android.settings.WIFI_SETTINGS", "android.settings.SETTINGS",
            "android.settings.MANAGE_DEFAULT_APPS_SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS");
        assertEquals("ok", said(phone, "settings", "{\"page\":\"wifi\"}"));
        assertEquals("android.settings.WIFI_SETTINGS", onlyStarted(phone).getAction());
        assertEquals("ok", said(phone, "settings", "{\"page\":\"moon\"}"));
        assertEquals("android.settings.SETTINGS", onlyStarted(phone).getAction());
        assertEquals("ok", said(phone, "openAssistantSettings", "{}"));
        assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS", onlyStarted(phone).getAction());
        assertEquals("ok", said(phone, "openA11ySettings", "{}"));
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", onlyStarted(phone).getAction());
    }

    @Test
    public void shareFileWritesTheDataAndSharesItThroughTheFileProvider() throws Exception {
        Phone phone = Phone.launched();
        String data = "{\"data\":\"aGVsbG8=\",\"name\":\"my photo/1.png\",\"text\":\"look\",\"app\":\"whatsapp\"}";
        assertEquals("{\"ok\":true,\"app\":\"chooser\"}", phone.resolve("AuroraDevice", "shareFile", data).toString());
        Intent chooser = onlyStarted(phone);
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        install(phone, "WhatsApp", "com.whatsapp", "android.intent.action.SEND image/png");
        assertEquals("{\"ok\":true,\"app\":\"whatsapp\"}", phone.resolve("AuroraDevice", "shareFile", data).toString());
        Intent share = onlyStarted(phone);
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("look", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.zalrefen.app.fileprovider/share/my_photo_1.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hello", new String(Files.readAllBytes(new File(phone.app.getCacheDir(), "share/my_photo_1.png").toPath())));
        String refused = "{\"ok\":false,\"message\":\"Couldn't share that file.\"}";
        // Neither data nor url, and the loopback http url, get the same refusal.
        assertEquals(refused, phone.resolve("AuroraDevice", "shareFile", "{}").toString());
        assertEquals(refused, phone.resolve("AuroraDevice", "shareFile", "{\"url\":\"http://127.0.0.1/a.png\"}").toString());

        // phone.web points fetched https urls at this temp folder. pic.png is saved as
        // share/zalrefen, and the missing none.png is refused.
        File web = Files.createTempDirectory("web").toFile();
        Files.write(new File(web, "pic.png").toPath(), "png".getBytes());
        phone.web(web);
        assertEquals("{\"ok\":true,\"app\":\"chooser\"}", phone.resolve("AuroraDevice", "shareFile", "{\"url\":\"https://example.org/pic.png\"}").toString());
        assertEquals("png", new String(Files.readAllBytes(new File(phone.app.getCacheDir(), "share/zalrefen").toPath())));
        assertEquals(refused, phone.resolve("AuroraDevice", "shareFile", "{\"url\":\"https://example.org/none.png\"}").toString());
    }

    @Test
    public void findContactAsksThenRanksTheNames() throws Exception {
        Phone phone = Phone.launched();
        phone.data("com.android.contacts", new JSONArray("[{\"display_name\":\"Joanne\",\"data1\":\"0700\"},"
            + "{\"display_name\":\"Anna Lee\",\"data1\":\"0711\"},{\"display_name\":\"Ann\",\"data1\":\"0722\"}]"));
        phone.call("AuroraDevice", "findContact", "{\"name\":\"ann\"}");
        phone.pageLines();
        phone.answerPermission(false);
        assertEquals(List.of("reply AuroraDevice.findContact {\"found\":false,\"denied\":true}"), phone.pageLines());
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("{\"found\":true,\"name\":\"Ann\",\"number\":\"0722\"}",
            phone.resolve("AuroraDevice", "findContact", "{\"name\":\"ann\"}").toString());
        assertEquals("{\"found\":false}", phone.resolve("AuroraDevice", "findContact", "{\"name\":\" \"}").toString());
    }

    @Test
    public void torchVolumeAndBattery() throws Exception {
        Phone phone = Phone.launched();
        assertEquals("This phone has no flashlight.", said(phone, "flashlight", "{\"on\":true}"));
        phone.camera("0", false);
        phone.camera("1", true);
        assertEquals("ok", said(phone, "flashlight", "{\"on\":true}"));
        assertTrue(shadowOf(phone.app.getSystemService(CameraManager.class)).getTorchMode("1"));

        AudioManager am = phone.app.getSystemService(AudioManager.class);
        int music = AudioManager.STREAM_MUSIC;
        said(phone, "volume", "{\"action\":\"set\",\"level\":50}");
        assertEquals(Math.round(am.getStreamMaxVolume(music) * 0.5f), am.getStreamVolume(music));
        said(phone, "volume", "{\"action\":\"louder\"}");
        assertEquals(Math.round(am.getStreamMaxVolume(music) * 0.5f) + 1, am.getStreamVolume(music));
        said(phone, "volume", "{\"action\":\"down\"}");
        said(phone, "volume", "{\"action\":\"down\"}");
        assertEquals(Math.round(am.getStreamMaxVolume(music) * 0.5f) - 1, am.getStreamVolume(music));
        said(phone, "volume", "{\"action\":\"max\"}");
        assertEquals(am.getStreamMaxVolume(music), am.getStreamVolume(music));

        phone.battery(37, 50, 2);
        assertEquals("{\"level\":74,\"charging\":true}", phone.resolve("AuroraDevice", "battery", "{}").toString());
    }
}
