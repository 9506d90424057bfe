/*
 * Lets the web layer check or request media permission, list the device's photos and videos a page
 * at a time, and copy one picked item into the app cache. The permission group is chosen by OS
 * level through one helper, so the check and the callback always look at the same group. Listing
 * queries the MediaStore Files table by media type, newest first, and turns each row into an image
 * or video content URI with an inline JPEG thumbnail. Listing and copying each run on a new
 * background thread and resolve or reject the call from there.
 */
package com.zalrefen.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads photos and videos straight off the phone's storage.
 *
 * Goes through MediaStore directly, read-only; files are only opened
 * when one is picked.
 */
@CapacitorPlugin(
    name = "Gallery",
    permissions = {
        // Media permissions are what Android shows as "Photos and videos".
        @Permission(
            alias = "media",
            strings = {
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO
            }
        ),
        // Pre-13 phones use this one instead.
        @Permission(
            alias = "storage",
            strings = { android.Manifest.permission.READ_EXTERNAL_STORAGE }
        )
    }
)
public class GalleryPlugin extends Plugin {

    // Android 13 and later use the split image and video permissions; older versions use the
    // single storage permission.
    private String alias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "media" : "storage";
    }

    @PluginMethod
    public void ensurePermission(PluginCall call) {
        // If the permission is already granted, the call resolves at once with granted true and no
        // prompt is shown.
        if (getPermissionState(alias()) == PermissionState.GRANTED) {
            JSObject ok = new JSObject();
            ok.put("granted", true);
            call.resolve(ok);
            return;
        }
        // The framework finds the callback by this method name and passes it the same call, so the
        // string must match permResult.
        requestPermissionForAlias(alias(), call, "permResult");
    }

    // Always resolves, never rejects: a refusal comes back as granted false.
    @PermissionCallback
    private void permResult(PluginCall call) {
        JSObject ok = new JSObject();
        ok.put("granted", getPermissionState(alias())
            == PermissionState.GRANTED);
        call.resolve(ok);
    }

    /**
     * Newest-first. type is "image", "video" or "all"; limit/offset let the
     * page fetch one screen at a time instead of the whole library.
     */
    @PluginMethod
    public void list(PluginCall call) {
        String type = call.getString("type", "all");
        final int limit = call.getInt("limit", 60);
        final int offset = call.getInt("offset", 0);

        // Each list call starts its own thread, because the query and the thumbnail decoding can
        // be slow.
        new Thread(() -> {
            try {
                ContentResolver r = getContext().getContentResolver();
                Uri files = MediaStore.Files.getContentUri("external");

                // Any type other than "image" or "video", including an unknown string, selects
                // both media types.
                String sel;
                if ("image".equals(type)) {
                    sel = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                } else if ("video".equals(type)) {
                    sel = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                } else {
                    sel = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN ("
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ","
                        + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
                }

                String[] proj = {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.SIZE
                };

                // On API 26 and later, sorting, limit and offset go in query Bundle arguments. The
                // older path passes only an SQL sort order, so the loop below must skip rows and
                // cap the page itself.
                Cursor c;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Bundle q = new Bundle();
                    q.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel);
                    q.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        new String[]{ MediaStore.Files.FileColumns.DATE_ADDED });
                    q.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                    q.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
                    q.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
                    c = r.query(files, proj, q, null);
                } else {
                    c = r.query(files, proj, sel, null,
                        MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
                }

                JSArray out = new JSArray();
                if (c != null) {
                    try {
                        // Pre-26 has no query-side OFFSET, and a provider that does not list it
                        // among its honoured arguments ignored it, so skip here.
                        String[] honoured = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && c.getExtras() != null
                            ? c.getExtras().getStringArray(ContentResolver.EXTRA_HONORED_ARGS) : null;
                        // Moving to offset - 1 leaves the cursor just before the first wanted row.
                        // For example, offset 60 moves to position 59, so the first moveToNext
                        // reads row 60; offset 0 moves to -1, before the first row. When the
                        // provider reports that it honoured OFFSET, the rows already start there
                        // and no skip is done.
                        if (honoured == null || !Arrays.asList(honoured).contains(ContentResolver.QUERY_ARG_OFFSET))
                            c.moveToPosition(offset - 1);
                        int n = 0;
                        // n < limit caps the page even when the provider ignored LIMIT. It is
                        // checked after moveToNext, so an extra advance past the last row is
                        // harmless.
                        while (c.moveToNext() && n < limit) {
                            // Column indexes 0 to 5 follow the order of proj.
                            long id = c.getLong(0);
                            int mediaType = c.getInt(1);
                            boolean isVideo = mediaType
                                == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                            // The Files-table id is appended to the Images or Video collection
                            // URI, depending on the row's media type.
                            Uri uri = ContentUris.withAppendedId(
                                isVideo
                                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                id);

                            JSObject o = new JSObject();
                            o.put("uri", uri.toString());
                            o.put("type", isVideo ? "video" : "image");
                            o.put("name", c.getString(2));
                            o.put("mime", c.getString(3));
                            o.put("date", c.getLong(4));
                            o.put("size", c.getLong(5));
                            // thumb never throws, so one unreadable item cannot fail the whole
                            // page; an empty string means no thumbnail.
                            o.put("thumb", thumb(r, uri, id, isVideo));
                            out.put(o);
                            n++;
                        }
                    } finally {
                        c.close();
                    }
                }
                JSObject res = new JSObject();
                res.put("items", out);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Could not read the gallery: " + e.getMessage());
            }
        }).start();
    }

    /** A small JPEG thumbnail as a data URL, or "" if none is available. */
    private String thumb(ContentResolver r, Uri uri, long id, boolean isVideo) {
        try {
            Bitmap bm;
            // API 29 and later ask the resolver for a thumbnail of about 256x256; earlier versions
            // fetch the legacy MINI_KIND thumbnail by id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bm = r.loadThumbnail(uri, new Size(256, 256), null);
            } else if (isVideo) {
                bm = MediaStore.Video.Thumbnails.getThumbnail(
                    r, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                bm = MediaStore.Images.Thumbnails.getThumbnail(
                    r, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
            if (bm == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 70; NO_WRAP keeps the base64 on one line so the data URL stays
            // valid.
            bm.compress(Bitmap.CompressFormat.JPEG, 70, out);
            return "data:image/jpeg;base64," + Base64.encodeToString(
                out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Copy the chosen file into our cache and return the local path.
     */
    @PluginMethod
    public void copy(PluginCall call) {
        String uri = call.getString("uri");
        String name = call.getString("name", "media");
        // Only the uri is required; the name falls back to "media".
        if (uri == null) { call.reject("No file chosen"); return; }

        new Thread(() -> {
            try {
                File dir = new File(getContext().getCacheDir(), "picked");
                if (!dir.exists()) dir.mkdirs();
                // Every character outside letters, digits, dot, underscore and hyphen becomes an
                // underscore, so "my photo (1).jpg" becomes "my_photo__1_.jpg". The millisecond
                // prefix keeps repeated copies of the same name apart.
                String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
                File out = new File(dir, System.currentTimeMillis() + "_" + safe);

                try (InputStream in = getContext().getContentResolver()
                        .openInputStream(Uri.parse(uri));
                     FileOutputStream fos = new FileOutputStream(out)) {
                    // openInputStream can return null; throwing here sends the call to the reject
                    // branch below.
                    if (in == null) throw new Exception("Cannot open file");
                    byte[] buf = new byte[65536];
                    // Copies in 64 KiB chunks until read stops returning a positive count.
                    int k;
                    while ((k = in.read(buf)) > 0) fos.write(buf, 0, k);
                }
                JSObject res = new JSObject();
                res.put("path", out.getAbsolutePath());
                // size is the byte length of the copied file on disk.
                res.put("size", out.length());
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Could not open that file: " + e.getMessage());
            }
        }).start();
    }
}
