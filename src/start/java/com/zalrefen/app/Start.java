/*
 * Runs one JUnit test under Robolectric from main and exits with 0 or 1 according to its result.
 * The test launches the app and reads standard input line by line, skipping blank lines and lines
 * that start with #. It echoes each line with "> " and hands it to run, which dispatches on the
 * first word to a Phone method. After every line it prints page lines, permission prompts, started
 * activities and opened screens, each with "< ". An exception or failed assertion on one line is
 * printed with "! ", and reading goes on.
 */
package com.zalrefen.app;

import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, under Robolectric, and drives it from standard input, one
 * line at a time, as its page and the phone would (README lists the lines). Everything the bridge
 * sends the page is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Running through JUnitCore lets the Robolectric runner set up the Android environment
        // before session runs. Failure traces go to standard error, so standard output holds only
        // the transcript.
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Phone phone = Phone.launched();
        // What the launch itself produced is printed before any input is read.
        print(phone);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                run(phone, line);
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e);
            }
            // Output is printed after a failed line too.
            print(phone);
        }
    }

    private static void print(Phone phone) throws Exception {
        for (String s : phone.pageLines()) System.out.println("< " + s);
        for (String p : phone.prompts()) System.out.println("< asks " + p);
        for (Intent i : phone.startedActivities()) System.out.println("< started " + i.toUri(0));
        // Screens are shown by the component's short class name followed by the intent's action.
        for (Intent i : phone.openedScreens()) System.out.println("< opened " + i.getComponent().getShortClassName() + " " + i.getAction());
    }

    private static void run(Phone phone, String line) throws Exception {
        // The first word picks the command, and the rest, trimmed, is its argument; an empty rest
        // is passed as "".
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "intent": {
                // "intent launch {...}" launches the app with the intent; any other second word
                // delivers it as a new intent. A missing JSON part builds an intent from {}.
                String[] how = rest.split(" ", 2);
                Intent i = intent(new JSONObject(how.length > 1 ? how[1] : "{}"));
                if ("launch".equals(how[0])) phone.launch(i);
                else phone.newIntent(i);
                break;
            }
            case "assistant":
                phone.openAssistant(intent(new JSONObject(rest.isEmpty() ? "{}" : rest)));
                break;
            case "home":
                phone.home();
                break;
            case "volume-up":
                // Prints whether the phone reports the volume key as consumed.
                System.out.println("< consumed " + phone.volumeUp());
                break;
            case "permission":
                // Any answer other than exactly grant denies. A false result means no permission
                // request was waiting.
                if (!phone.answerPermission("grant".equals(rest))) System.out.println("< no prompt open");
                break;
            case "push":
                phone.push(Phone.strings(new JSONObject(rest)));
                break;
            case "notifications":
                for (StatusBarNotification n : phone.notifications()) System.out.println("< " + Phone.describe(n));
                break;
            case "fire": {
                // "fire 3 Open" passes notification id 3 and the rest of the line as the target;
                // there is no reply text.
                String[] idTarget = rest.split(" ", 2);
                phone.fire(Integer.parseInt(idTarget[0]), idTarget[1], null);
                break;
            }
            case "reply": {
                // A reply fires the Reply target of the given notification with the text after the
                // id, or an empty text if there is none.
                String[] idText = rest.split(" ", 2);
                phone.fire(Integer.parseInt(idText[0]), "Reply", idText.length > 1 ? idText[1] : "");
                break;
            }
            case "services":
                for (String s : phone.runServices()) System.out.println("< " + s);
                break;
            case "wait":
                phone.waitMs(Long.parseLong(rest));
                break;
            case "app":
                phone.app(new JSONObject(rest));
                break;
            case "data": {
                // "data authority [rows]" adds each JSON row to that authority and prints the
                // content uri of each new row.
                String[] authRows = rest.split(" ", 2);
                for (String uri : phone.data(authRows[0], new JSONArray(authRows[1]))) System.out.println("< " + uri);
                break;
            }
            case "camera": {
                JSONObject c = new JSONObject(rest);
                phone.camera(c.getString("id"), c.optBoolean("flash"));
                break;
            }
            case "battery": {
                JSONObject b = new JSONObject(rest);
                // Scale defaults to 100 and status to 3 when the JSON leaves them out.
                phone.battery(b.getInt("level"), b.optInt("scale", 100), b.optInt("status", 3));
                break;
            }
            case "recogniser":
                phone.recogniser();
                break;
            case "speech": {
                // The first word is the event and the rest an optional payload. A false result
                // means no recogniser is listening.
                String[] ev = rest.split(" ", 2);
                if (!phone.speech(ev[0], ev.length > 1 ? ev[1] : null)) System.out.println("< no recogniser is listening");
                break;
            }
            case "tile":
                phone.tile();
                break;
            case "voice":
                phone.voice();
                break;
            case "screen":
                for (TextView t : phone.screen()) System.out.println("< " + t.getText());
                break;
            case "tap":
                phone.tap();
                break;
            case "web":
                phone.web(new File(rest));
                break;
            case "a11y":
                phone.accessibility(new JSONArray(rest));
                break;
            default: {
                // Any other first word must have the form Plugin.method, such as
                // AuroraDevice.battery. It is sent with the JSON rest, or {} if there is none. A
                // word without a dot is rejected as unknown.
                String[] pm = w[0].split("\\.", 2);
                if (pm.length != 2) throw new IllegalArgumentException("unknown line");
                phone.call(pm[0], pm[1], new JSONObject(rest.isEmpty() ? "{}" : rest));
            }
        }
    }

    /** {"action", "data", "type", "flags", "extras": {...}, "streams": [uri, ...]} as an Intent. */
    private static Intent intent(JSONObject o) throws Exception {
        // A missing action passes null, leaving the intent without an action.
        Intent i = new Intent(o.optString("action", null));
        if (o.has("data")) i.setData(Uri.parse(o.getString("data")));
        if (o.has("type")) i.setType(o.getString("type"));
        // optInt gives 0 for absent flags, which adds no flag.
        i.addFlags(o.optInt("flags"));
        JSONObject extras = o.optJSONObject("extras");
        // Booleans and Integers keep their types as extras. Every other JSON value, a long or a
        // nested object included, goes in as its string form.
        for (Iterator<String> k = extras == null ? null : extras.keys(); k != null && k.hasNext(); ) {
            String key = k.next();
            Object v = extras.get(key);
            if (v instanceof Boolean) i.putExtra(key, (Boolean) v);
            else if (v instanceof Integer) i.putExtra(key, (Integer) v);
            else i.putExtra(key, String.valueOf(v));
        }
        JSONArray streams = o.optJSONArray("streams");
        // Only a SEND_MULTIPLE intent takes every stream, as a list. Any other action gets the
        // first stream alone as a single EXTRA_STREAM, and an empty array adds nothing.
        if (streams != null && Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int k = 0; k < streams.length(); k++) uris.add(Uri.parse(streams.getString(k)));
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (streams != null && streams.length() > 0) {
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse(streams.getString(0)));
        }
        return i;
    }
}
