/*
 * Exposes phone actions to the web layer as a Capacitor plugin. Most methods read their arguments
 * from the PluginCall, build an Android intent, start it through launch(), and answer through
 * done(). done() resolves the promise with { ok, message } even on failure, so callers check ok
 * rather than catching. Calls that need a runtime permission (phone calls, contacts, microphone)
 * request it by alias and resume in a @PermissionCallback method that repeats the work. Speech
 * recognition keeps one SpeechRecognizer in the shared ears field and streams progress as
 * auroraListen events. Screen control and WhatsApp auto-send go through the static
 * AuroraAccessibilityService.instance.
 */
package com.zalrefen.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Native device actions for Aurora, mostly done with plain Android intents.
 */
@CapacitorPlugin(
    name = "AuroraDevice",
    permissions = {
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS }),
        @Permission(alias = "call", strings = { Manifest.permission.CALL_PHONE }),
        @Permission(alias = "mic", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class AuroraDevicePlugin extends Plugin {

    // Finds the launcher app whose label best matches the spoken name, comparing both sides after
    // norm(). Example for the name "maps": the label "Maps" scores 100, "Maps Lite" scores 80 and
    // "City Maps" scores 60. For the name "camera app", the label "Camera" scores 40, because the
    // name contains the label and the label has at least 4 characters.
    @PluginMethod
    public void openApp(PluginCall call) {
        // norm() keeps only ASCII letters and digits, so a name made only of other characters
        // becomes empty here and gets "Which app?".
        String wanted = norm(call.getString("name", ""));
        if (wanted.isEmpty()) {
            done(call, false, "Which app?");
            return;
        }
        PackageManager pm = ctx().getPackageManager();
        ResolveInfo best = null;
        String bestLabel = "";
        int bestScore = 0;
        // Only activities in the launcher category are scanned, so apps with no home-screen icon
        // can never match.
        Intent probe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(probe, 0);
        for (ResolveInfo app : apps) {
            CharSequence label = app.loadLabel(pm);
            String have = norm(String.valueOf(label));
            int score = 0;
            if (have.equals(wanted)) score = 100;
            else if (have.startsWith(wanted)) score = 80;
            else if (have.contains(wanted)) score = 60;
            else if (wanted.contains(have) && have.length() >= 4) score = 40;
            // Strict greater-than keeps the first app seen at the top score, so ties go to
            // whichever app the package manager listed first.
            if (score > bestScore) {
                bestScore = score;
                best = app;
                bestLabel = String.valueOf(label);
            }
        }
        if (best == null) {
            // The reply quotes the raw requested name, not its normalised form.
            done(call, false, "I couldn't find an app called " + call.getString("name", "that") + ".");
            return;
        }
        // The launch intent is looked up by package name, not taken from the matched activity, and
        // it can be null. Both a null intent and a failed start give the same spoken failure.
        Intent open = pm.getLaunchIntentForPackage(best.activityInfo.packageName);
        if (open == null || !launch(open)) {
            done(call, false, "I couldn't open " + bestLabel + ".");
            return;
        }
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("label", bestLabel);
        call.resolve(out);
    }

    // Brings the app's main activity forward at the given route, then closes the activity hosting
    // this plugin. A path that does not start with "/" is replaced by "/", so only absolute routes
    // reach MainActivity through the aurora_path extra.
    @PluginMethod
    public void openZalrefen(PluginCall call) {
        String route = call.getString("path", "/");
        // Dismiss the lock screen first.
        unlockIfLocked();
        Intent open = new Intent(getContext(), MainActivity.class);
        open.putExtra("aurora_path", route.startsWith("/") ? route : "/");
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and clears the activities above
        // it. NEW_TASK is needed because startActivity is called on the plugin context.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(open);
        // finish() runs right after startActivity, so the current activity closes while the main
        // one opens.
        if (getActivity() != null) getActivity().finish();
        call.resolve();
    }

    // With keepAlive the whole task is sent to the background and stays alive; otherwise the
    // activity is finished. Either way the call resolves with no data, even when no activity is
    // attached.
    @PluginMethod
    public void closeAssistant(PluginCall call) {
        if (getActivity() != null) {
            if (call.getBoolean("keepAlive", false)) getActivity().moveTaskToBack(true);
            else getActivity().finish();
        }
        call.resolve();
    }

    // Starts a phone call to the given number. Without CALL_PHONE, the permission is requested
    // first, and the rest continues in callPerm() with the same PluginCall.
    @PluginMethod
    public void call(PluginCall call) {
        String number = call.getString("number", "");
        if (number.isEmpty()) { done(call, false, "No number."); return; }
        // A direct call needs CALL_PHONE; ask for it, and fall back to the dialer if it is refused.
        if (getPermissionState("call") != PermissionState.GRANTED) {
            requestPermissionForAlias("call", call, "callPerm");
            return;
        }
        doCall(call, true);
    }

    // Runs after the permission prompt. A grant places the call directly; a refusal opens the
    // dialer with the number filled in, because ACTION_DIAL needs no permission.
    @PermissionCallback
    private void callPerm(PluginCall call) {
        doCall(call, getPermissionState("call") == PermissionState.GRANTED);
    }

    // Reads the number again from the call, because this runs both directly and after the
    // permission callback. Uri.fromParts escapes the number, so characters such as '#' stay part
    // of the tel URI.
    private void doCall(PluginCall call, boolean direct) {
        String number = call.getString("number", "");
        Intent i = new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        boolean ok = launch(i);
        done(call, ok, ok ? null : "I couldn't start the call.");
    }

    // Opens the messaging app's composer addressed to the number, with the body placed in the
    // sms_body extra. Nothing is sent automatically; the user still presses send.
    @PluginMethod
    public void sms(PluginCall call) {
        String number = call.getString("number", "");
        String body = call.getString("body", "");
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        i.putExtra("sms_body", body);
        boolean ok = launch(i);
        done(call, ok, ok ? null : "I couldn't open messages.");
    }

    // Opens a WhatsApp chat with the number and a pre-filled message through the public send link.
    // When asked, and only when the accessibility service is enabled, it presses send after a
    // delay.
    @PluginMethod
    public void whatsapp(PluginCall call) {
        String raw = call.getString("number", "");
        String body = call.getString("body", "");
        // Prefer the SIM's country so "0712..." resolves without a leading +.
        String iso = "KE";
        // getSimCountryIso can return an empty string or throw on some devices. In both cases the
        // default country code stays in place for parsing.
        try {
            TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimCountryIso() != null && !tm.getSimCountryIso().isEmpty()) {
                iso = tm.getSimCountryIso().toUpperCase(Locale.ROOT);
            }
        } catch (RuntimeException e) { /* keep the default country */ }
        // formatNumberToE164 returns null when the number cannot be parsed for that country, and
        // then the raw input is used. Either way every non-digit, including the leading '+', is
        // stripped, because the link wants bare digits. An input such as "12-34" leaves 4 digits
        // and is refused.
        String e164 = PhoneNumberUtils.formatNumberToE164(raw, iso);
        String digits = (e164 != null ? e164 : raw).replaceAll("[^0-9]", "");
        if (digits.length() < 7) { done(call, false, "That number doesn't look right for WhatsApp."); return; }

        Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=" + digits + "&text=" + Uri.encode(body));
        // Each package is tried in order, the standard app before the business app. The first one
        // that starts wins.
        String[] pkgs = { "com.whatsapp", "com.whatsapp.w4b" };
        boolean opened = false;
        for (String pkg : pkgs) {
            if (launch(new Intent(Intent.ACTION_VIEW, uri).setPackage(pkg))) { opened = true; break; }
        }
        if (!opened) { done(call, false, "WhatsApp isn't installed."); return; }

        // With the accessibility service on, press WhatsApp's send button once the chat has opened.
        boolean send = call.getBoolean("send", false) && AuroraAccessibilityService.enabled();
        if (send) {
            // The tap runs 3.5 seconds later on the main looper, giving the chat time to open. It
            // reads the service instance again at that moment, because the service can disconnect
            // during the wait.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                AuroraAccessibilityService svc = AuroraAccessibilityService.instance;
                if (svc != null) svc.tap("send");
            }, 3500L);
        }
        JSObject out = new JSObject();
        out.put("ok", true);
        // "sent" only reports that the send tap was scheduled. The tap's own result is never
        // checked or reported.
        out.put("sent", send);
        call.resolve(out);
    }

    // Writes a file into cache/share and offers it through a share intent. The file comes from
    // inline Base64 data, or else is downloaded from an https URL. Every outcome resolves the
    // call, with ok false on any failure, and the resolve happens on the worker thread.
    @PluginMethod
    public void shareFile(PluginCall call) {
        String data = call.getString("data", null);
        String url = call.getString("url", null);
        // Any character outside letters, digits, '.', '_' and '-' becomes '_', so "my photo.png"
        // is saved as "my_photo.png" and the name cannot hold a path separator. Sharing the same
        // name again overwrites the earlier file.
        String name = call.getString("name", "zalrefen").replaceAll("[^A-Za-z0-9._-]", "_");
        String mime = call.getString("mime", "image/png");
        String text = call.getString("text", "");
        String app = call.getString("app", "any");
        // Writing or downloading the file must stay off the main thread.
        new Thread(() -> {
            try {
                File dir = new File(ctx().getCacheDir(), "share");
                if (!dir.exists()) dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream os = new FileOutputStream(file)) {
                    // Inline data wins over url when both are given. Invalid Base64 throws
                    // IllegalArgumentException, which the outer catch turns into ok false.
                    if (data != null) {
                        os.write(Base64.decode(data, Base64.DEFAULT));
                    } else {
                        // Only https URLs are fetched; a missing or non-https URL fails the share.
                        if (url == null || !url.startsWith("https://")) throw new IOException("nothing to share");
                        URLConnection conn = new URL(url).openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(60000);
                        try (InputStream in = conn.getInputStream()) {
                            byte[] buf = new byte[65536];
                            long total = 0L;
                            int read;
                            // Reading stops when read() returns 0 or -1. The size check runs after
                            // each 64 KB write, so the file can pass 100 MB by up to one buffer
                            // before the download is refused.
                            while ((read = in.read(buf)) > 0) {
                                os.write(buf, 0, read);
                                total += read;
                                // Refuse anything over 100 MB.
                                if (total > 104857600L) throw new IOException("too large");
                            }
                        }
                    }
                }
                // The authority must match the FileProvider declared for the app, and the file
                // must lie under a path that provider exposes. Otherwise getUriForFile throws and
                // the share fails.
                Uri uri = FileProvider.getUriForFile(ctx(), "com.zalrefen.app.fileprovider", file);
                Intent share = new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TEXT, text)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                boolean direct = false;
                if ("whatsapp".equals(app)) {
                    String[] pkgs = { "com.whatsapp", "com.whatsapp.w4b" };
                    for (String pkg : pkgs) {
                        try {
                            // Each attempt copies the base intent, so the package and flag set for
                            // one try never carry over into the chooser. These starts bypass
                            // launch(), so there is no keyguard dismissal here, and only
                            // ActivityNotFoundException moves on to the next package.
                            ctx().startActivity(new Intent(share).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            direct = true;
                            break;
                        } catch (ActivityNotFoundException e) {
                            // try the next package
                        }
                    }
                }
                // When WhatsApp was not asked for, or neither package is installed, the system
                // chooser shows with the same stream and text.
                if (!direct) {
                    Intent chooser = Intent.createChooser(share, "Share with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx().startActivity(chooser);
                }
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("app", direct ? "whatsapp" : "chooser");
                call.resolve(out);
            } catch (Exception e) {
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("message", "Couldn't share that file.");
                call.resolve(out);
            }
        }).start();
    }

    // An empty query is still passed on. Both URIs carry the query URL-encoded, so spaces and '&'
    // stay inside the search text.
    @PluginMethod
    public void navigateTo(PluginCall call) {
        String q = call.getString("query", "");
        // Try turn-by-turn navigation first, then fall back to a plain geo:0,0?q= search.
        Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(q)));
        boolean ok = launch(nav);
        if (!ok) ok = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(q))));
        done(call, ok, ok ? null : "I couldn't open maps.");
    }

    // Sets an alarm through the clock app without showing its screen. The defaults are 07:00 and
    // the label "Aurora alarm" when hour, minutes or label are missing.
    @PluginMethod
    public void alarm(PluginCall call) {
        Intent a = new Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, call.getInt("hour", 7))
            .putExtra(AlarmClock.EXTRA_MINUTES, call.getInt("minutes", 0))
            .putExtra(AlarmClock.EXTRA_MESSAGE, call.getString("label", "Aurora alarm"))
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        boolean ok = launch(a);
        done(call, ok, ok ? null : "I couldn't set the alarm.");
    }

    // Starts a countdown timer whose length is in seconds, 60 by default, without showing the
    // clock app.
    @PluginMethod
    public void timer(PluginCall call) {
        Intent t = new Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, call.getInt("seconds", 60))
            .putExtra(AlarmClock.EXTRA_MESSAGE, call.getString("label", "Aurora timer"))
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        boolean ok = launch(t);
        done(call, ok, ok ? null : "I couldn't set the timer.");
    }

    // Runs after the contacts prompt. A grant continues the lookup; a refusal resolves with found
    // false and denied true, so the page can tell a refusal apart from no match.
    @PermissionCallback
    private void contactsPerm(PluginCall call) {
        boolean granted = getPermissionState("contacts") == PermissionState.GRANTED;
        if (granted) { doFind(call); return; }
        JSObject out = new JSObject();
        out.put("found", false);
        out.put("denied", true);
        call.resolve(out);
    }

    // Looks up a phone number for a contact name once READ_CONTACTS is granted, asking for it
    // first when needed.
    @PluginMethod
    public void findContact(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "contactsPerm");
            return;
        }
        doFind(call);
    }

    // Queries phone rows whose display name contains the text, sorted by name, and scores each row
    // against norm(name). An exact match scores 3, a prefix scores 2 and anything else scores 1.
    // For "ann" over the rows Ann, Annabel and Joanne, the row Ann wins with 3.
    private void doFind(PluginCall call) {
        String name = call.getString("name", "").trim();
        JSObject out = new JSObject();
        out.put("found", false);
        if (name.isEmpty()) { call.resolve(out); return; }
        ContentResolver cr = ctx().getContentResolver();
        // bestScore starts at -1, so the first row always becomes the candidate. Later rows
        // replace it only with a strictly higher score.
        String best = null; String num = null; int bestScore = -1;
        try (Cursor c = cr.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            new String[]{ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                          ContactsContract.CommonDataKinds.Phone.NUMBER },
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
            new String[]{ "%" + name + "%" },
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            String q = norm(name);
            // A contact with several numbers gives several rows. The first of its rows in sort
            // order supplies the number.
            while (c != null && c.moveToNext()) {
                String n = c.getString(0);
                String p = c.getString(1);
                int score = 1;
                if (norm(n).equals(q)) score = 3;
                else if (norm(n).startsWith(q)) score = 2;
                if (score > bestScore) { bestScore = score; best = n; num = p; }
            }
            if (num != null) {
                out.put("found", true);
                out.put("name", best);
                out.put("number", num);
            }
        } catch (Exception e) { /* reported as not found */ }
        call.resolve(out);
    }

    // Turns the torch of the first camera that reports a flash on or off, with on as the default.
    // Boolean.TRUE.equals treats a missing value as false, not as a null crash.
    @PluginMethod
    public void flashlight(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        try {
            CameraManager cm = (CameraManager) ctx().getSystemService(Context.CAMERA_SERVICE);
            // The loop stops at the first flash-capable camera, so a device with several flashes
            // only ever uses that one.
            for (String id : cm.getCameraIdList()) {
                Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cm.setTorchMode(id, on);
                    done(call, true, null);
                    return;
                }
            }
            done(call, false, "This phone has no flashlight.");
        } catch (Exception e) {
            done(call, false, "I couldn't use the flashlight.");
        }
    }

    // Changes the media stream volume and shows the system volume slider. An unknown or missing
    // action falls through to "up".
    @PluginMethod
    public void volume(PluginCall call) {
        AudioManager am = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
        String action = call.getString("action", "up");
        int stream = AudioManager.STREAM_MUSIC;
        int max = am.getStreamMaxVolume(stream);
        try {
            switch (action) {
                case "mute": am.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI); break;
                case "unmute": am.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI); break;
                case "max": am.setStreamVolume(stream, max, AudioManager.FLAG_SHOW_UI); break;
                case "set": {
                    int level = call.getInt("level", 50);
                    // level is a percentage clamped to 0..100 and scaled to the stream's own
                    // steps. With max 15 and level 50, 15*50/100 = 7.5 rounds to 8; level 150
                    // clamps to 100 and gives 15.
                    level = Math.max(0, Math.min(100, level));
                    am.setStreamVolume(stream, Math.round(max * level / 100f), AudioManager.FLAG_SHOW_UI);
                    break;
                }
                case "down": am.adjustStreamVolume(stream, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); break;
                case "up":
                default: am.adjustStreamVolume(stream, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); break;
            }
            done(call, true, null);
        } catch (Exception e) {
            done(call, false, "I couldn't change the volume.");
        }
    }

    // Opens the settings page named by page. An unknown or empty name opens the main settings
    // screen.
    @PluginMethod
    public void settings(PluginCall call) {
        String page = call.getString("page", "");
        String action = switch (page) {
            case "wifi" -> Settings.ACTION_WIFI_SETTINGS;
            case "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS;
            case "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS;
            case "display" -> Settings.ACTION_DISPLAY_SETTINGS;
            case "sound" -> Settings.ACTION_SOUND_SETTINGS;
            case "apps" -> Settings.ACTION_APPLICATION_SETTINGS;
            case "battery" -> Settings.ACTION_BATTERY_SAVER_SETTINGS;
            case "airplane" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS;
            case "accessibility" -> Settings.ACTION_ACCESSIBILITY_SETTINGS;
            default -> Settings.ACTION_SETTINGS;
        };
        boolean ok = launch(new Intent(action));
        done(call, ok, ok ? null : "I couldn't open settings.");
    }

    @PluginMethod
    public void battery(PluginCall call) {
        // With a null receiver, registerReceiver only returns the last sticky battery broadcast
        // and registers nothing, so no unregister is needed.
        Intent batt = ctx().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        JSObject out = new JSObject();
        if (batt != null) {
            int level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // The level is converted to a percentage of scale, e.g. level 45 with scale 50 gives
            // 90. A scale of 0 or less returns the raw level. With no broadcast the object stays
            // empty, so level and charging are both missing.
            out.put("level", scale > 0 ? Math.round(level * 100f / scale) : level);
            // A full battery counts as charging, because the phone is still on power.
            out.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        call.resolve(out);
    }

    // The plugin's context may not be an Activity, which is why launch() and the share code add
    // FLAG_ACTIVITY_NEW_TASK.
    private Context ctx() { return getContext(); }

    /**
     * Start an external activity from the plugin, always in a new task and
     * after trying to dismiss the keyguard.
     *
     * Returns whether startActivity() itself succeeded — not whether the
     * target app did something useful with the intent.
     */
    private boolean launch(Intent i) {
        // The dismissal request does not wait for the user, so the activity starts straight after
        // the request, even while the keyguard is still up.
        unlockIfLocked();
        try {
            // This changes the caller's intent object itself; the flag stays on it after the call.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx().startActivity(i);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // A SecurityException covers cases such as ACTION_CALL without permission; it is
            // reported as false instead of crashing.
            return false;
        }
    }

    /** Best-effort; never throws, and does nothing on a phone that is unlocked. */
    private void unlockIfLocked() {
        try {
            KeyguardManager km = (KeyguardManager) ctx().getSystemService(Context.KEYGUARD_SERVICE);
            // requestDismissKeyguard exists only from API 26 and needs an Activity, so without
            // one, or on older systems, nothing happens.
            if (km != null && km.isKeyguardLocked() && getActivity() != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                km.requestDismissKeyguard(getActivity(), null);
            }
        } catch (RuntimeException ignored) {
        }
    }

    // Builds the standard reply. message is added only when spoken is non-null, so successful
    // calls usually return just { ok: true }.
    private void done(PluginCall call, boolean ok, String spoken) {
        JSObject out = new JSObject();
        out.put("ok", ok);
        if (spoken != null) out.put("message", spoken);
        call.resolve(out);
    }

    /** Lowercase + strip everything but letters/digits, so "Mum's Phone" and
     *  "mums phone" compare equal and the contact picker ranks sensibly. */
    private static String norm(String s) {
        // Characters outside ASCII letters and digits are removed rather than transliterated, so
        // "Zoë" becomes "zo".
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    // ---------------------------------------------------------------------
    // On-device speech recognition. Progress and results are delivered as
    // "auroraListen" events rather than through the call's promise.
    // ---------------------------------------------------------------------

    private SpeechRecognizer ears;
    // Time in milliseconds of the last level event. It is shared by every session and throttles
    // onRmsChanged.
    private long lastLevel = 0;

    // Every speech event has a type, and optionally one value under key, e.g. { type: "final",
    // text: "hello" } or { type: "ready" }.
    private void emitListen(String type, String key, Object val) {
        JSObject o = new JSObject();
        o.put("type", type);
        if (key != null) o.put(key, val);
        notifyListeners("auroraListen", o);
    }

    // Turns recognizer error codes into stable names for the page. Both network codes give
    // "network", and any unlisted code becomes "error-" plus its number, such as "error-42".
    private static String errName(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_AUDIO: return "audio-capture";
            case SpeechRecognizer.ERROR_NO_MATCH: return "no-match";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "speech-timeout";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
            case SpeechRecognizer.ERROR_CLIENT: return "client";
            case SpeechRecognizer.ERROR_SERVER: return "server";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "not-allowed";
            default: return "error-" + code;
        }
    }

    // cancel() comes before destroy() so no further results are delivered. Setting ears to null
    // makes any late callback of the old recognizer fail its ears == mine check.
    private void dropEars() {
        if (ears != null) {
            try { ears.cancel(); ears.destroy(); } catch (RuntimeException ignored) {}
            ears = null;
        }
    }

    // Releases the recognizer before the plugin is torn down, so it is not left holding the
    // microphone.
    @Override
    public void handleOnDestroy() {
        dropEars();
        super.handleOnDestroy();
    }

    // Runs after the microphone prompt and restarts listenStart() with the same call when access
    // was granted. A refusal rejects with "not-allowed".
    @PermissionCallback
    private void micPerm(PluginCall call) {
        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            listenStart(call);
        } else {
            call.reject("not-allowed");
        }
    }

    // Starts one speech recognition turn and resolves once listening has begun. Failures reject
    // with short codes: no-activity, no-service, not-allowed, or start-failed with the exception
    // message. Any session already running is dropped first.
    @PluginMethod
    public void listenStart(PluginCall call) {
        // lang is passed unchanged to the recognizer as EXTRA_LANGUAGE, with "en-US" as the
        // default.
        String lang = call.getString("lang", "en-US");

        // The recognizer needs an Activity context.
        if (getActivity() == null) { call.reject("no-activity"); return; }

        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // RECORD_AUDIO is a runtime grant: ask for it and resume in micPerm().
            requestPermissionForAlias("mic", call, "micPerm");
            return;
        }

        // Pause the always-listening service before taking the mic.
        AuroraWakeService.pauseNow();

        // SpeechRecognizer methods must be called on the main thread, so creating, starting and
        // dropping all happen inside this block.
        getActivity().runOnUiThread(() -> {
            try {
                dropEars();
                if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                    call.reject("no-service");
                    return;
                }
                // The permission is checked again here because it may have changed before this
                // block runs on the UI thread.
                if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    call.reject("not-allowed");
                    return;
                }
                // Every callback checks that `ears` is still this recognizer, so
                // late events from a session that was already dropped are ignored.
                final SpeechRecognizer mine = SpeechRecognizer.createSpeechRecognizer(getActivity());
                ears = mine;
                mine.setRecognitionListener(new RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle p) { if (ears == mine) emitListen("ready", null, null); }
                    @Override public void onBeginningOfSpeech() { if (ears == mine) emitListen("begin", null, null); }
                    @Override public void onRmsChanged(float rms) {
                        // At most one level event per 90 ms keeps the bridge quiet.
                        long now = System.currentTimeMillis();
                        if (ears != mine || now - lastLevel <= 90) return;
                        lastLevel = now;
                        // rms is mapped linearly onto 0..1 and clamped at both ends: -2 or lower
                        // gives 0, 4 gives 0.5, and 10 or higher gives 1.
                        emitListen("level", "value", Math.max(0f, Math.min(1f, (rms + 2f) / 12f)));
                    }
                    @Override public void onPartialResults(Bundle p) {
                        // Only a non-empty top guess is sent as partial; empty partial results are
                        // dropped.
                        ArrayList<String> r = p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (ears == mine && r != null && !r.isEmpty() && r.get(0) != null && !r.get(0).isEmpty())
                            emitListen("partial", "text", r.get(0));
                    }
                    @Override public void onResults(Bundle b) {
                        if (ears != mine) return;
                        ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // final is always sent on a result, with "" when the recognizer returned
                        // no text, so the page can end the turn.
                        emitListen("final", "text",
                            (r == null || r.isEmpty() || r.get(0) == null) ? "" : r.get(0));
                    }
                    @Override public void onError(int code) {
                        if (ears != mine) return;
                        emitListen("error", "code", errName(code));
                    }
                    @Override public void onEndOfSpeech() {}
                    @Override public void onBufferReceived(byte[] buf) {}
                    @Override public void onEvent(int t, Bundle p) {}
                });

                // Free-form model, a single best result, and partial results turned on, so the
                // page can show text while the user speaks.
                Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                i.putExtra("calling_package", getContext().getPackageName());
                // Short silence windows so the turn ends soon after the speaker stops.
                i.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 850L);
                i.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 700L);

                // The call resolves once startListening returns; results arrive later as
                // auroraListen events.
                ears.startListening(i);
                call.resolve();
            } catch (RuntimeException e) {
                call.reject("start-failed: " + e.getMessage());
            }
        });
    }

    // Resolves at once. The stop itself is posted to the UI thread and happens later, with
    // operation code 0.
    @PluginMethod
    public void listenStop(PluginCall call) {
        // stopListening() ends the turn but still delivers results; listenCancel() discards them.
        if (getActivity() != null) getActivity().runOnUiThread(new DevicePluginTask(this, 0));
        call.resolve();
    }

    // Static entry that stops the plugin's current recognizer if there is one. A RuntimeException
    // from a recognizer that is already gone is ignored.
    public static void listenStopFor(AuroraDevicePlugin plugin) {
        if (plugin.ears != null) { try { plugin.ears.stopListening(); } catch (RuntimeException ignored) {} }
    }

    // Static entry that releases the plugin's recognizer through dropEars().
    public static void releaseEarsOf(AuroraDevicePlugin plugin) {
        plugin.dropEars();
    }

    // Resolves at once, like listenStop, and posts operation code 1 to the UI thread.
    @PluginMethod
    public void listenCancel(PluginCall call) {
        if (getActivity() != null) getActivity().runOnUiThread(new DevicePluginTask(this, 1));
        call.resolve();
    }

    // Tells the current AssistantActivity on its UI thread that the page is ready. When no such
    // activity exists, the call still resolves.
    @PluginMethod
    public void assistantReady(PluginCall call) {
        AssistantActivity a = AssistantActivity.current;
        if (a != null) a.runOnUiThread(a::webReady);
        call.resolve();
    }

    // Hands over pending assistant state once. Each static value is cleared right after it is
    // read, so a second call returns pending false with no path or wake.
    @PluginMethod
    public void consumeAssist(PluginCall call) {
        JSObject out = new JSObject();
        out.put("pending", MainActivity.assistPending);
        MainActivity.assistPending = false;
        if (MainActivity.pendingPath != null) {
            out.put("path", MainActivity.pendingPath);
            MainActivity.pendingPath = null;
        }
        if (AuroraWakeService.pendingWake != null) {
            out.put("wake", AuroraWakeService.pendingWake);
            AuroraWakeService.pendingWake = null;
        }
        call.resolve(out);
    }

    // Asks the launcher to pin the assistant shortcut. Below API 26, or when the launcher cannot
    // pin, it replies with instructions to add the shortcut by hand.
    @PluginMethod
    public void pinShortcut(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            done(call, false, "Long-press the Zalrefen icon and drag out Ask Aurora.");
            return;
        }
        ShortcutManager sm = ctx().getSystemService(ShortcutManager.class);
        if (sm == null || !sm.isRequestPinShortcutSupported()) {
            done(call, false, "Your launcher doesn't allow adding shortcuts. Long-press the Zalrefen icon instead.");
            return;
        }
        Intent open = new Intent(ctx(), AssistantActivity.class)
            .setAction("com.zalrefen.app.AURORA_ASSIST");
        // The fixed id "ask_aurora" means repeated requests refer to the same shortcut, not to new
        // copies.
        ShortcutInfo info = new ShortcutInfo.Builder(ctx(), "ask_aurora")
            .setShortLabel(ctx().getString(R.string.aurora_shortcut_short))
            .setLongLabel(ctx().getString(R.string.aurora_shortcut_long))
            .setIcon(Icon.createWithResource(ctx(), R.drawable.aurora_orb))
            .setIntent(open)
            .build();
        // requestPinShortcut only reports whether the request reached the launcher; the user can
        // still decline the prompt afterwards.
        boolean accepted = sm.requestPinShortcut(info, null);
        done(call, accepted, null);
    }

    // Returns both the stored always-listen setting and whether the wake service is running, since
    // the two can differ.
    @PluginMethod
    public void getAlwaysListen(PluginCall call) {
        JSObject out = new JSObject();
        out.put("on", AuroraWakeService.enabled(ctx()));
        out.put("running", AuroraWakeService.running);
        call.resolve(out);
    }

    // Turns always-listen on or off; a missing on value counts as off.
    @PluginMethod
    public void setAlwaysListen(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        try {
            AuroraWakeService.setEnabled(ctx(), on);
            done(call, true, null);
        } catch (RuntimeException e) {
            // Android refused to start the service; report why.
            done(call, false, "Android didn't allow it: " + e.getMessage());
        }
    }

    // || tries the default-apps page only when the voice input settings page fails to open; ok
    // reflects whichever ran last.
    @PluginMethod
    public void openAssistantSettings(PluginCall call) {
        done(call, launch(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS))
            || launch(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)), null);
    }

    // ---------------------------------------------------------------------
    // Accessibility control. These act only through the user-enabled
    // AuroraAccessibilityService and can do nothing before it is switched on.
    // ---------------------------------------------------------------------

    @PluginMethod
    public void a11yStatus(PluginCall call) {
        // enabled reports the service's state at this moment; the user can switch it off at any
        // time.
        JSObject out = new JSObject();
        out.put("enabled", AuroraAccessibilityService.enabled());
        call.resolve(out);
    }

    @PluginMethod
    public void openA11ySettings(PluginCall call) {
        done(call, launch(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)), null);
    }

    // Runs one screen action through the accessibility service: read, tap, scroll, type, or any
    // other kind passed on to global(). Without a connected service it resolves with needsSetup
    // true.
    @PluginMethod
    public void a11y(PluginCall call) {
        AuroraAccessibilityService svc = AuroraAccessibilityService.instance;
        if (svc == null) {
            JSObject out = new JSObject();
            out.put("ok", false);
            out.put("needsSetup", true);
            out.put("message", "Switch on Aurora in Accessibility settings first.");
            call.resolve(out);
            return;
        }

        String kind = call.getString("kind", "");
        String text = call.getString("text", "");
        String direction = call.getString("direction", "down");

        // With afterMs, confirm now and act after the delay; `read` returns
        // data and is never delayed.
        int wait = call.getInt("afterMs", 0);
        // A delayed action resolves ok true straight away. Its real result is never reported, and
        // it runs only if the service is still connected then.
        if (wait > 0 && !"read".equals(kind)) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> runAccessibilityAction(kind, text, direction), wait);
            done(call, true, null);
            return;
        }

        boolean ok;
        String miss = null;
        switch (kind) {
            case "read": {
                String shown = svc.readScreen();
                JSObject out = new JSObject();
                // read succeeds only when some screen text came back; an empty screen reads as ok
                // false.
                out.put("ok", !shown.isEmpty());
                out.put("text", shown);
                call.resolve(out);
                return;
            }
            case "tap":
                ok = svc.tap(text);
                if (!ok) miss = "I couldn't find " + text + " on the screen.";
                break;
            case "scroll":
                // Any direction other than "down" scrolls the other way.
                ok = svc.scroll("down".equals(direction));
                break;
            case "type":
                ok = svc.typeText(text);
                break;
            default:
                ok = svc.global(kind);
        }
        // A failed tap names the missing text; every other failure gets the generic message.
        done(call, ok, ok ? null : (miss != null ? miss : "I couldn't do that here."));
    }

    /** Runs a delayed phone-control action, if the service is still connected. */
    private static void runAccessibilityAction(String kind, String text, String dir) {
        // The instance is read again when the delay ends, because the service may have
        // disconnected meanwhile. The results of the actions are ignored.
        AuroraAccessibilityService svc = AuroraAccessibilityService.instance;
        if (svc == null) return;
        switch (kind) {
            case "tap": svc.tap(text); break;
            case "scroll": svc.scroll("down".equals(dir)); break;
            case "type": svc.typeText(text); break;
            default: svc.global(kind);
        }
    }

    public static void onAddTileResult(Integer result) {
        // The system owns the prompt and its answer; the page was already told it was asked.
    }

    /**
     * Put the Aurora tile in Quick Settings with the system's own confirmation
     * (API 33+); below that the user adds it by hand and `false` reports exactly that.
     */
    @PluginMethod
    public void addTile(PluginCall call) {
        // requestAddTileService exists only from API 33, so older systems and a missing
        // StatusBarManager get the manual instructions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            StatusBarManager sbm = ctx().getSystemService(StatusBarManager.class);
            if (sbm != null) {
                ComponentName tile = new ComponentName(ctx(), AuroraTileService.class);
                // The system shows its own prompt, and the user's answer goes to
                // DeviceIntegerConsumer on the main executor.
                sbm.requestAddTileService(tile, "Aurora",
                    Icon.createWithResource(ctx(), R.drawable.ic_aurora_tile),
                    ctx().getMainExecutor(),
                    new DeviceIntegerConsumer());
                // ok true only means the prompt was requested, not that the tile was added.
                done(call, true, null);
                return;
            }
        }
        done(call, false,
            "Pull down quick settings, tap the pencil (edit) button and drag the Aurora tile in.");
    }
}
