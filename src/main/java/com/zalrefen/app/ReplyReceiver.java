package com.zalrefen.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Handles inline-reply and suggested-reply taps from a notification, and the
 * Decline action of a call notification. The typed/tapped text is sent through
 * the quick-reply function on a goAsync background thread; the notification is
 * then replaced in place with a short "You: …" confirmation, or with a
 * longer-lived notice that the send failed.
 */
public class ReplyReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, Intent intent) {
    // A missing id defaults to 0.
    final int nid = intent.getIntExtra("nid", 0);
    // DECLINE action (only present on call notifications): just dismiss.
    if (intent.getBooleanExtra("decline", false)) {
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nid);
      return;
    }
    String text = intent.getStringExtra("text"); // chips carry text directly
    Bundle ri = RemoteInput.getResultsFromIntent(intent);
    // Typed inline text takes precedence. Chip taps carry no RemoteInput and keep their "text"
    // extra.
    if (ri != null && ri.getCharSequence("reply_text") != null) {
      text = ri.getCharSequence("reply_text").toString();
    }
    // A blank reply returns early and leaves the notification unchanged.
    if (text == null || text.trim().isEmpty()) return;
    final String msg = text.trim();
    final String kind = intent.getStringExtra("kind");
    final String to = intent.getStringExtra("to");
    final String group = intent.getStringExtra("group");
    final String title = intent.getStringExtra("title");
    final String originalBody = intent.getStringExtra("body");

    // goAsync keeps the broadcast alive while the network call runs off the main thread.
    // pr.finish() must run once the outcome is posted.
    final PendingResult pr = goAsync();
    new Thread(() -> {
      boolean ok = false;
      try {
        SharedPreferences p = NotifyConfigPlugin.prefs(context);
        String base = p.getString("url", null), anon = p.getString("key", null), token = p.getString("token", null);
        // Without a stored url and token nothing is sent, and the failure notice is shown.
        if (base != null && token != null) {
          HttpURLConnection c = (HttpURLConnection) new URL(base + "/functions/v1/quick-reply").openConnection();
          c.setRequestMethod("POST"); c.setDoOutput(true);
          c.setConnectTimeout(15000); c.setReadTimeout(20000);
          c.setRequestProperty("Content-Type", "application/json");
          if (anon != null) c.setRequestProperty("apikey", anon);
          JSONObject b = new JSONObject();
          b.put("token", token); b.put("to", to); b.put("group", group); b.put("text", msg);
          try (OutputStream os = c.getOutputStream()) { os.write(b.toString().getBytes("UTF-8")); }
          // Only HTTP 200 counts as sent. Any other status, a timeout or an exception shows the
          // failure text.
          ok = c.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
      } catch (Exception ignored) {}
      // A success notice clears after 2.5 seconds, a failure after 15 seconds.
      // Replace the original notification (same id) with the outcome.
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(nid,
          new NotificationCompat.Builder(context, "messages")
              .setSmallIcon(R.drawable.ic_stat_zalrefen)
              .setContentTitle(title)
              .setContentText(ok ? "You: " + msg : "Couldn't send \u2014 open Zalrefen to reply")
              .setOnlyAlertOnce(true)
              .setTimeoutAfter(ok ? 2500 : 15000)
              .setAutoCancel(true).build());
      pr.finish();
    }).start();
  }
}
