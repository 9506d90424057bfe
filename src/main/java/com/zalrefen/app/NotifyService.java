/*
 * Posts its own notifications for push payloads of type message, group or call that carry both a
 * title and a body while the app is in the background, and hands every other payload to the
 * superclass. Message notifications go on the "messages" channel with an inline Reply action and
 * up to two one-tap suggestion actions, each a broadcast to ReplyReceiver built by replyIntent.
 * Call notifications go on a "calls" channel, where Answer opens MainActivity and Decline
 * broadcasts to ReplyReceiver. Each notification takes its id from idFor, so a later payload with
 * the same tag, or the same title when there is no tag, replaces the earlier one.
 */
package com.zalrefen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;

/**
 * FCM entry point. While the app is in the background, messages, group messages
 * and calls that carry a title and body are shown as our themed "glass"
 * notification (inline reply + suggested-reply chips, or Answer / Decline for
 * calls). Everything else, and anything arriving while the app is in the
 * foreground, is left to the normal handling.
 */
public class NotifyService extends MessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> d = message.getData();
    String type = d.get("type");
    // A payload missing either field is not shown here, even if its type matches.
    boolean hasAlert = d.get("body") != null && d.get("title") != null;
    // Not one of ours → normal pipeline.
    if (!hasAlert || !("message".equals(type) || "group".equals(type) || "call".equals(type))) {
      super.onMessageReceived(message);
      return;
    }
    // Foreground → let the app / normal pipeline handle it.
    if (MainActivity.isForeground()) { super.onMessageReceived(message); return; }
    // This is reached only when the type is one of the three accepted ones and the app is not in
    // the foreground.
    if ("call".equals(type)) showCall(this, d);
    else show(this, d);
  }

  /**
   * Channels exist only from API 26. The early return when "messages" already exists means changes
   * to its name, importance or description here never reach a device that already has it.
   */
  public static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm.getNotificationChannel("messages") == null) {
        NotificationChannel c = new NotificationChannel(
            "messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Direct messages and group messages");
        nm.createNotificationChannel(c);
      }
    }
  }

  /** The themed layout used in every notification row (label, title, body). */
  public static RemoteViews glass(Context ctx, String label, String title, String body) {
    RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.notif_glass);
    v.setTextViewText(R.id.n_label, label);
    // A null title falls back to the app name and a null body to an empty string, so the layout
    // never shows stale text.
    v.setTextViewText(R.id.n_title, title != null ? title : "Zalrefen");
    v.setTextViewText(R.id.n_body, body != null ? body : "");
    return v;
  }

  public static int idFor(Map<String, String> d) {
    // On the paths shown, this runs only after onMessageReceived has checked that title is
    // present, so the fallback value is never null there.
    return ((d.get("tag") != null) ? d.get("tag") : d.get("title")).hashCode();
  }

  /**
   * The action string and request code both include nid and reqOffset. Intent matching ignores
   * extras, so two chips with the same action and code would share one PendingIntent, and
   * FLAG_UPDATE_CURRENT would overwrite the first chip's text. For example, nid 1234 with offset 2
   * gives action "…REPLY.2.1234" and request code 1236.
   */
  public static PendingIntent replyIntent(Context ctx, Map<String, String> d, int nid,
                                   String quickText, boolean wantsInput, int reqOffset) {
    Intent ri = new Intent(ctx, ReplyReceiver.class);
    ri.setAction("com.zalrefen.app.REPLY." + reqOffset + "." + nid);
    ri.putExtra("nid", nid);
    // Every type other than "group" is sent as "dm".
    ri.putExtra("kind", "group".equals(d.get("type")) ? "group" : "dm");
    ri.putExtra("to", d.get("sender"));
    ri.putExtra("group", d.get("group"));
    ri.putExtra("title", d.get("title"));
    ri.putExtra("body", d.get("body"));
    if (quickText != null) ri.putExtra("text", quickText);
    // The inline reply must be mutable so the system can add the typed text. FLAG_MUTABLE exists
    // only from API 31, and below that PendingIntents are mutable by default. Chips carry fixed
    // text, so they stay immutable.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (wantsInput
            ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
            : PendingIntent.FLAG_IMMUTABLE);
    return PendingIntent.getBroadcast(ctx, nid + reqOffset, ri, flags);
  }

  public static void show(Context ctx, Map<String, String> d) {
    // The channel must exist before notify on API 26 and later.
    ensureChannel(ctx);
    int nid = idFor(d);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "messages")
        .setSmallIcon(R.drawable.ic_stat_zalrefen)
        .setContentTitle(d.get("title"))
        .setContentText(d.get("body"))
        // Our glass layout inside the system's decorated notification frame.
        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
        .setCustomContentView(glass(ctx, "ZALREFEN", d.get("title"), d.get("body")))
        .setCustomBigContentView(glass(ctx, "ZALREFEN", d.get("title"), d.get("body")))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true);

    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    Intent open = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    b.setContentIntent(PendingIntent.getActivity(ctx, nid, open, flags));

    // Inline reply — type without opening the app.
    RemoteInput ri = new RemoteInput.Builder("reply_text").setLabel("Reply…").build();
    // The Reply action uses offset 0, and the chips use offsets 1 and 2.
    b.addAction(new NotificationCompat.Action.Builder(0, "Reply",
        replyIntent(ctx, d, nid, null, true, 0)).addRemoteInput(ri)
        .setAllowGeneratedReplies(true)
        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).build());

    // Suggested-reply chips as one-tap actions (at most two).
    try {
      // When suggestions are missing, no chips are added. Malformed JSON is caught below, and the
      // notification still posts with Reply alone.
      JSONArray sugg = new JSONArray(d.get("suggestions") != null ? d.get("suggestions") : "[]");
      // Blank entries still use up a slot: ["", "ok", "yes"] yields only "ok", at offset 2.
      for (int i = 0; i < Math.min(2, sugg.length()); i++) {
        String text = sugg.optString(i, "").trim();
        if (text.isEmpty()) continue;
        b.addAction(new NotificationCompat.Action.Builder(0, text,
            replyIntent(ctx, d, nid, text, false, i + 1)).build());
      }
    } catch (Exception ignored) {}

    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(nid, b.build());
  }

  /** Incoming call → "glass" ringing notification with Answer / Decline on its
   *  own "calls" channel, public on the lock screen. */
  public static void showCall(Context ctx, Map<String, String> d) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm.getNotificationChannel("calls") == null) {
        NotificationChannel c = new NotificationChannel(
            "calls", "Calls", NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Incoming voice & video calls");
        c.enableVibration(true);
        nm.createNotificationChannel(c);
      }
    }
    int nid = idFor(d);
    // The content and Answer intents target the same activity, and only an extra tells them apart.
    // Giving Answer request code nid+7 instead of nid stops FLAG_UPDATE_CURRENT from adding
    // call_action=answer to plain taps on the notification body.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    // Tapping the notification body opens the app.
    PendingIntent contentPi = PendingIntent.getActivity(ctx, nid,
        new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        flags);

    // The notification is removed after 45000 ms, and auto-cancel clears it when tapped.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "calls")
        .setSmallIcon(R.drawable.ic_stat_zalrefen)
        .setContentTitle(d.get("title"))
        .setContentText(d.get("body"))
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setContentIntent(contentPi)
        .setTimeoutAfter(45000) // call stops ringing if never answered
        .setAutoCancel(true)
        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
        .setCustomContentView(glass(ctx, "INCOMING CALL", d.get("title"), d.get("body")))
        .setCustomBigContentView(glass(ctx, "INCOMING CALL", d.get("title"), d.get("body")));

    // Answer → open the app with call_action=answer.
    b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_answer, "Answer",
        PendingIntent.getActivity(ctx, nid + 7, new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("call_action", "answer"), flags)).build());
    // Decline → ReplyReceiver cancels the notification.
    Intent decline = new Intent(ctx, ReplyReceiver.class)
        .setAction("com.zalrefen.app.DECLINE." + nid).putExtra("nid", nid).putExtra("decline", true);
    // ReplyReceiver checks the decline extra before anything else and cancels notification nid.
    // Request code nid+8 keeps Decline apart from the other two PendingIntents.
    b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_call_decline, "Decline",
        PendingIntent.getBroadcast(ctx, nid + 8, decline, flags)).build());

    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(nid, b.build());
  }
}
