/*
 * Robolectric tests that drive the app through the Phone helper and check how data pushes become
 * notifications. They cover the stored reply target, the look and actions of message and call
 * notifications, and which pushes go to the PushNotifications plugin instead. They also check how
 * inline replies and suggestion chips reach a local QuickReplyServer. Most tests first send the
 * app home with inBackground, because a push that arrives while the app is in front is expected to
 * post no notification. The reply test finally checks what the server received and the failure
 * text shown when the stored token is wrong or the configuration is cleared.
 */
package com.zalrefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quickreply.QuickReplyServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * A message push from sender u7 with three suggestions. The tests expect only "Reply" and "On
     * my way" as actions, so neither the blank entry nor "Later" becomes a chip. The body "Hi!" is
     * also the starting text that text() waits to see change.
     */
    private static final Map<String, String> ANN = Map.of("type", "message", "title", "Ann", "body", "Hi!",
        "sender", "u7", "suggestions", "[\"On my way\",\" \",\"Later\"]");

    /**
     * Pushes only become notifications once the app has gone home; while the app is in front they
     * are handed to the page instead.
     */
    private static Phone inBackground() throws Exception {
        Phone phone = Phone.launched();
        phone.home();
        return phone;
    }

    /**
     * Replies update the notification asynchronously, so this polls up to 500 times, settling the
     * phone between reads, until the text differs from "Hi!". If it never changes, the result is
     * "Hi!", which is how an ignored reply is detected.
     */
    private static String text(Phone phone, int id) throws Exception {
        for (int i = 0; i < 500; i++) {
            CharSequence t = phone.notification(id).getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!"Hi!".equals(String.valueOf(t))) return String.valueOf(t);
            phone.settle();
        }
        return "Hi!";
    }

    /**
     * Returns the action titles in the order they were added, so assertions also check button
     * order.
     */
    private static List<String> actions(Notification n) {
        return Arrays.stream(n.actions).map(a -> a.title.toString()).toList();
    }

    @Test
    public void notifyConfigStoresKeepsAndClearsTheTarget() throws Exception {
        Phone phone = Phone.launched();
        SharedPreferences p = NotifyConfigPlugin.prefs(phone.app);
        phone.resolve("NotifyConfig", "set", "{\"token\":\"t1\",\"url\":\"http://127.0.0.1:1\",\"key\":\"k1\"}");
        phone.resolve("NotifyConfig", "set", "{\"token\":\"t2\"}");
        assertEquals("t2 http://127.0.0.1:1 k1", p.getString("token", null) + " " + p.getString("url", null) + " " + p.getString("key", null));
        phone.resolve("NotifyConfig", "clear", "{}");
        assertEquals(0, p.getAll().size());
    }

    @Test
    public void messagePushShowsTheGlassNotificationWithReplyAndChips() throws Exception {
        Phone phone = inBackground();
        phone.push(ANN);
        // A message notification's id is the hash of its title; a call's id is the hash of its
        // tag.
        Notification n = phone.notification("Ann".hashCode()).getNotification();
        assertEquals("messages", n.getChannelId());
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("messages").getImportance());
        assertEquals(List.of("Reply", "On my way"), actions(n));
        assertEquals("reply_text", n.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(R.layout.notif_glass, n.contentView.getLayoutId());
        // Inflates the custom glass layout into a throwaway parent so its label, title and body
        // views can be read.
        View glass = n.contentView.apply(phone.app, new FrameLayout(phone.app));
        assertEquals("ZALREFEN Ann Hi!", ((TextView) glass.findViewById(R.id.n_label)).getText() + " "
            + ((TextView) glass.findViewById(R.id.n_title)).getText() + " " + ((TextView) glass.findViewById(R.id.n_body)).getText());
    }

    @Test
    public void callPushRingsOnTheCallsChannelWithAnswerAndDecline() throws Exception {
        Phone phone = inBackground();
        phone.push(Map.of("type", "call", "title", "Ben", "body", "Video call", "tag", "call-9"));
        int id = "call-9".hashCode();
        Notification n = phone.notification(id).getNotification();
        assertEquals("calls", n.getChannelId());
        // The ringing notification times out after 45000 ms, which is 45 seconds.
        assertEquals(45000, n.getTimeoutAfter());
        assertEquals(List.of("Answer", "Decline"), actions(n));
        View glass = n.contentView.apply(phone.app, new FrameLayout(phone.app));
        assertEquals("INCOMING CALL", ((TextView) glass.findViewById(R.id.n_label)).getText().toString());
        // The Answer button opens MainActivity with call_action "answer", while Decline must
        // remove the notification.
        Intent answer = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("answer", answer.getStringExtra("call_action"));
        phone.fire(id, "Decline", null);
        assertNull(phone.notification(id));
    }

    @Test
    public void otherPushesOrTheAppInFrontGoToThePushPlugin() throws Exception {
        Phone phone = Phone.launched();
        phone.call("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        phone.pageLines();
        phone.push(ANN);
        phone.push(Map.of("type", "news", "title", "T", "body", "B"));
        phone.home();
        // This push arrives in the background but has no body, so it still goes to the plugin.
        // That gives three plugin events in all and no notification.
        phone.push(Map.of("type", "message", "title", "No body"));
        assertEquals(0, phone.notifications().length);
        assertEquals(3, phone.pageLines().stream().filter(l -> l.startsWith("event PushNotifications.pushNotificationReceived")).count());
    }

    @Test
    public void inlineReplyAndChipsPostToTheQuickReplyFunction() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through port(). The server
        // expects token t1 and key k1.
        try (QuickReplyServer server = new QuickReplyServer(0, "t1", "k1")) {
            Phone phone = new Phone();
            phone.launch(new Intent(Intent.ACTION_MAIN));
            phone.resolve("NotifyConfig", "set", "{\"token\":\"t1\",\"url\":\"http://127.0.0.1:" + server.port() + "\",\"key\":\"k1\"}");
            phone.home();
            phone.push(ANN);
            int id = "Ann".hashCode();
            // A blank reply is ignored: the text stays "Hi!" and nothing reaches the server.
            phone.fire(id, "Reply", " ");
            assertEquals("Hi!", text(phone, id));
            phone.fire(id, "Reply", "See you soon");
            assertEquals("You: See you soon", text(phone, id));
            // Re-pushing resets the text to "Hi!", so text() can see the chip's change.
            phone.push(ANN);
            phone.fire(id, "On my way", null);
            assertEquals("You: On my way", text(phone, id));
            // Group replies must carry the group id, so this one reaches the server as "u8 g1 Ok".
            phone.push(Map.of("type", "group", "title", "Team", "body", "Hi!", "sender", "u8", "group", "g1"));
            phone.fire("Team".hashCode(), "Reply", "Ok");
            assertEquals("You: Ok", text(phone, "Team".hashCode()));
            // Direct replies carry a null group, and only the three successful replies are
            // recorded.
            assertEquals("u7 null See you soon|u7 null On my way|u8 g1 Ok", String.join("|", server.replies.stream()
                .map(r -> r.to + " " + r.group + " " + r.text).toList()));

            // A token the server does not accept makes the reply fail, and the notification shows
            // the fallback text.
            NotifyConfigPlugin.prefs(phone.app).edit().putString("token", "stolen").apply();
            phone.push(ANN);
            phone.fire(id, "Reply", "See you soon");
            assertEquals("Couldn't send \u2014 open Zalrefen to reply", text(phone, id));
            NotifyConfigPlugin.prefs(phone.app).edit().clear().apply();
            phone.push(ANN);
            phone.fire(id, "On my way", null);
            assertEquals("Couldn't send \u2014 open Zalrefen to reply", text(phone, id));
            assertEquals(3, server.replies.size());
        }
    }
}
