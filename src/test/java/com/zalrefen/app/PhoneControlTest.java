/*
 * Robolectric tests of the AuroraDevice plugin's accessibility calls, run against a fake window
 * that phone.accessibility builds from JSON nodes. Without the service the plugin asks for setup.
 * With the service connected, reads, taps, typing, scrolling and global actions are checked
 * through the actions that Robolectric records on each node. The tests also check delayed actions
 * and the WhatsApp auto-send tap.
 */
package com.zalrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneControlTest {
    /**
     * The node order sets the child indices used by done(): 0 is the clickable "Send", 1 is plain
     * text, 2 is the focused editable field and 3 is the scrollable node.
     */
    private static final String WINDOW = "[{\"text\":\"Send\",\"clickable\":true},{\"text\":\"Hello there\"},"
        + "{\"editable\":true,\"focused\":true},{\"scrollable\":true}]";

    /**
     * Lists the action ids that Robolectric recorded on the given child of the fake root.
     */
    private static List<Integer> done(AccessibilityNodeInfo root, int child) {
        return shadowOf(root.getChild(child)).getPerformedActions();
    }

    @Test
    public void withoutTheServicePhoneControlAsksForSetup() throws Exception {
        Phone phone = Phone.launched();
        assertEquals("{\"enabled\":false}", phone.resolve("AuroraDevice", "a11yStatus", "{}").toString());
        JSONObject r = phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"read\"}");
        assertEquals("{\"ok\":false,\"needsSetup\":true,\"message\":\"Switch on Aurora in Accessibility settings first.\"}", r.toString());
    }

    @Test
    public void connectedServiceReadsTapsTypesScrollsAndActsGlobally() throws Exception {
        Phone phone = Phone.launched();
        AccessibilityNodeInfo root = phone.accessibility(new JSONArray(WINDOW));
        assertEquals("{\"enabled\":true}", phone.resolve("AuroraDevice", "a11yStatus", "{}").toString());
        // A read joins the node texts with a newline and skips nodes that have no text.
        assertEquals("{\"ok\":true,\"text\":\"Send\\nHello there\"}", phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"read\"}").toString());

        // Matching is case-insensitive, so "send" taps the node labelled "Send".
        assertTrue(phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"tap\",\"text\":\"send\"}").getBoolean("ok"));
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), done(root, 0));
        assertEquals("I couldn't find Cancel on the screen.",
            phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"tap\",\"text\":\"Cancel\"}").getString("message"));
        // The text goes to the focused editable node as the set-text argument of its first action.
        phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"type\",\"text\":\"On my way\"}");
        assertEquals("On my way", shadowOf(root.getChild(2)).getPerformedActionsWithArgs().get(0).second
            .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        // With no direction a scroll goes forward, and "up" goes backward; both act on the
        // scrollable node.
        phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"scroll\"}");
        phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"scroll\",\"direction\":\"up\"}");
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD), done(root, 3));

        for (String kind : new String[] { "back", "home", "recents", "notifications" }) {
            assertTrue(phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"" + kind + "\"}").getBoolean("ok"));
        }
        assertEquals("I couldn't do that here.", phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"fly\"}").getString("message"));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
            AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
            shadowOf(AuroraAccessibilityService.instance).getGlobalActionsPerformed());
    }

    @Test
    public void afterMsConfirmsAtOnceAndActsLaterButReadNeverWaits() throws Exception {
        Phone phone = Phone.launched();
        AccessibilityNodeInfo root = phone.accessibility(new JSONArray(WINDOW));
        // When afterMs is given, a tap is confirmed at once, before the node is looked up. That is
        // why even the missing "Bogus" gets {"ok":true}.
        assertEquals("{\"ok\":true}", phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"tap\",\"text\":\"Bogus\",\"afterMs\":500}").toString());
        phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"tap\",\"text\":\"Send\",\"afterMs\":500}");
        assertEquals(List.of(), done(root, 0));
        // A read ignores afterMs and returns the text right away.
        assertTrue(phone.resolve("AuroraDevice", "a11y", "{\"kind\":\"read\",\"afterMs\":500}").has("text"));
        phone.waitMs(500);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), done(root, 0));
    }

    @Test
    public void whatsAppSendTapsSendOnlyWithTheServiceConnected() throws Exception {
        Phone phone = Phone.launched();
        // Registers a WhatsApp app that handles https VIEW intents, so the whatsapp call has an
        // app to open.
        phone.app(new JSONObject("{\"label\":\"WhatsApp\",\"package\":\"com.whatsapp\",\"filters\":[{\"action\":\"android.intent.action.VIEW\",\"scheme\":\"https\"}]}"));
        String send = "{\"number\":\"+254712345678\",\"body\":\"hi\",\"send\":true}";
        // With no accessibility service connected, the link still opens but nothing is sent.
        assertEquals("{\"ok\":true,\"sent\":false}", phone.resolve("AuroraDevice", "whatsapp", send).toString());
        AccessibilityNodeInfo root = phone.accessibility(new JSONArray(WINDOW));
        assertEquals("{\"ok\":true,\"sent\":true}", phone.resolve("AuroraDevice", "whatsapp", send).toString());
        // The automatic Send tap happens between 3400 and 3500 ms after the call.
        phone.waitMs(3400);
        assertEquals(List.of(), done(root, 0));
        phone.waitMs(100);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), done(root, 0));
    }
}
