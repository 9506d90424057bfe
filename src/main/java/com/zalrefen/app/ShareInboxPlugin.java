package com.zalrefen.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Share target and handoff to Zalrefen Studio.
 *
 * offer(intent) parks an incoming SEND / SEND_MULTIPLE intent until the page
 * claims it with take(), which returns the shared text and subject and copies
 * the first shared photo or video into the app cache.
 *
 * stageStart / stageAppend write a video into the cache one base64 chunk per
 * call; openStudio then hands the staged file to Zalrefen Studio.
 */
@CapacitorPlugin(name = "ShareInbox")
public class ShareInboxPlugin extends Plugin {

  /**
   * The limit is 500 MiB, which is 524,288,000 bytes.
   */
  private static final long MAX_BYTES = 500L * 1024 * 1024; // cap on copied shares
  /** The file most recently staged for a handoff, so appends have a target. */
  private File staged;
  private static final String STUDIO = "ke.co.primegramx.studio";

  /**
   * The parked share is only read or written through the synchronized offer and claim methods.
   */
  private static Intent pending;

  /** Begin a handoff: empty the staging dir and create a fresh file. */
  @PluginMethod
  public void stageStart(PluginCall call) {
    try {
      // Emptying the directory first deletes any earlier handoff file.
      File dir = emptied("to_studio"); // keep at most one handoff's worth of media
      staged = new File(dir, safe(call.getString("name", "video.mp4")));
      // Right after the directory is emptied the file should be new. If it already exists, the
      // call is rejected.
      if (!staged.createNewFile()) throw new Exception("exists");
      call.resolve();
    } catch (Exception e) { call.reject("Couldn't prepare the video"); }
  }

  /** Append one base64 chunk to the staged file. */
  @PluginMethod
  public void stageAppend(PluginCall call) {
    String b64 = call.getString("data");
    if (staged == null || b64 == null) { call.reject("Nothing to add to"); return; }
    // Opened in append mode, so chunks must arrive in order. Each chunk is decoded separately, so
    // it must be complete base64. Bad base64 throws and the call is rejected.
    try (OutputStream os = new FileOutputStream(staged, true)) {
      byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
      os.write(bytes); call.resolve();
    } catch (Exception e) { call.reject("Couldn't prepare the video"); }
  }

  /** Open Zalrefen Studio on the staged file and report whether it opened. */
  @PluginMethod
  public void openStudio(PluginCall call) {
    if (staged == null || !staged.isFile()) { call.reject("No video prepared"); return; }
    // The authority must match the FileProvider declared for this package.
    Uri uri = androidx.core.content.FileProvider.getUriForFile(
        getContext(), getContext().getPackageName() + ".fileprovider", staged);
    Intent send = new Intent(Intent.ACTION_SEND)
        .setType("video/*").setPackage(STUDIO)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // ClipData carries the URI so that FLAG_GRANT_READ_URI_PERMISSION applies to it.
    send.setClipData(android.content.ClipData.newRawUri("video", uri));
    JSObject out = new JSObject();
    try { getContext().startActivity(send); out.put("opened", true); }
    catch (android.content.ActivityNotFoundException e) { out.put("opened", false); } // Studio not installed
    call.resolve(out);
  }

  /** Empty a cache subdir and return it (created if absent). */
  private File emptied(String sub) {
    File dir = new File(getContext().getCacheDir(), sub);
    if (!dir.exists()) dir.mkdirs();
    File[] old = dir.listFiles();
    if (old != null) for (File f : old) f.delete();
    return dir;
  }

  /** Claim the parked share: its text, subject and a cached copy of the first photo or video. */
  @PluginMethod
  public void take(PluginCall call) {
    // claim() clears the parked intent, so a share is delivered once. Later calls resolve an empty
    // object.
    Intent intent = claim();
    if (intent == null) { call.resolve(new JSObject()); return; }
    new Thread(() -> {
      JSObject out = new JSObject();
      CharSequence sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
      if (sharedText != null) out.put("text", sharedText.toString());
      String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
      if (subject != null) out.put("title", subject);
      Uri src = null;
      if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
        ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (many != null && !many.isEmpty()) src = many.get(0); // only the first is used
      } else {
        src = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      }
      if (src != null) {
        try {
          String mime = intent.getType();
          // Only content URIs from other apps' providers.
          String authority = src.getAuthority();
          // Accepts only content URIs whose authority is not this app's own, so files from the
          // app's own providers or file paths cannot be copied in.
          if (!"content".equals(src.getScheme()) || authority == null
              || authority.startsWith(getContext().getPackageName())) {
            throw new Exception("That file can't be shared to Zalrefen");
          }
          ContentResolver cr = getContext().getContentResolver();
          String type = cr.getType(src);
          if (type != null) mime = type; // trust the source, not the intent
          if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/")))
            throw new Exception("Only photos and videos can be posted");

          // This fallback name is used when the provider gives no display name.
          String name = mime.startsWith("video/") ? "shared.mp4" : "shared.jpg";
          try (Cursor c = cr.query(src, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
          }
          // Emptying the directory removes the previous copied share, so a path returned earlier
          // stops being valid.
          File dir = emptied("share_in"); // one active copied share at a time
          File copy = new File(dir, safe(name));
          long copied = 0L;
          try (InputStream in = cr.openInputStream(src); OutputStream os = new FileOutputStream(copy)) {
            if (in == null) throw new Exception("Couldn't open that file");
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) > 0) {
              // The count is checked before each write. A file of exactly MAX_BYTES passes; one
              // more byte deletes the partial copy.
              copied += n; if (copied > MAX_BYTES) { copy.delete(); throw new Exception("That file is too big to share"); }
              os.write(buf, 0, n);
            }
          }
          out.put("path", copy.getAbsolutePath());
          out.put("name", name);
          out.put("mime", mime);
        } catch (Exception e) {
          // The messages thrown above are shown as they are, so they are written as user-facing
          // text.
          out.put("problem", e.getMessage() != null ? e.getMessage() : "Couldn't open that file");
        }
      }
      call.resolve(out);
    }).start();
  }

  /** Park a share intent so the page can claim it once the WebView is live. */
  public static synchronized boolean offer(Intent intent) {
    if (intent == null) return false;
    String action = intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return false;
    // A launcher/history re-delivery must not replay an old share on every start.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;
    // A copy of the intent is stored, not the caller's object.
    pending = new Intent(intent);
    return true;
  }

  private static synchronized Intent claim() { Intent i = pending; pending = null; return i; }

  private static String safe(String name) {
    // Anything outside letters, digits, dot, underscore and hyphen becomes "_", so no path
    // separators remain. For example, "../a b.mp4" becomes ".._a_b.mp4".
    String s = name.replaceAll("[^A-Za-z0-9._-]", "_");
    // Keeping the last 80 characters preserves the extension.
    if (s.length() > 80) s = s.substring(s.length() - 80);
    // A leading dot or an empty result gets the prefix "file", so ".._a_b.mp4" becomes
    // "file.._a_b.mp4" and "" becomes "file".
    return s.startsWith(".") || s.isEmpty() ? "file" + s : s;
  }
}
