/*
 * Serves rows from one in-memory SQLite database per authority to the content resolver under
 * Robolectric. ensure creates the database and registers the provider for an authority. It must
 * run before insert or any resolver call on that authority, because both look the database up in
 * the static map. insert adds a column for each new JSON key and writes any "content" to a private
 * file, storing that file's path on the row. query turns the resolver's argument bundle into SQL,
 * and getType and openFile both read rows through query. reset closes every database and turns
 * paging back on.
 */
package com.zalrefen.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * A content provider of the phone (contacts, media, another app's files) over an in-memory SQLite
 * table: rows are what the start or a test puts there; queries run as SQL with their selection,
 * sort, limit and offset (listed as honoured in the cursor's extras); a row's "content" is served
 * as its file.
 */
public class PhoneData extends ContentProvider {
    /**
     * Keyed by authority and static, so the rows that insert adds are the ones seen by the
     * provider instance Robolectric creates.
     */
    private static final Map<String, SQLiteDatabase> tables = new HashMap<>();
    /** False: limit and offset of a query are ignored, as by the media provider of Android 8 to 10. */
    static boolean paging = true;

    /**
     * Drops every authority's database, so the next ensure makes an empty table and registers the
     * provider again.
     */
    static void reset() {
        paging = true;
        for (SQLiteDatabase db : tables.values()) db.close();
        tables.clear();
    }

    static void ensure(String authority) {
        // A repeated call for the same authority does nothing, so rows added earlier survive.
        if (tables.containsKey(authority)) return;
        // The table starts with only _id and path columns; insert adds the others as rows name
        // them.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, path TEXT)");
        tables.put(authority, db);
        Robolectric.setupContentProvider(PhoneData.class, authority);
    }

    /** Adds a row and returns its uri, content://authority/id. */
    static String insert(Context ctx, String authority, JSONObject row) throws Exception {
        SQLiteDatabase db = tables.get(authority);
        ContentValues values = new ContentValues();
        for (Iterator<String> k = row.keys(); k.hasNext(); ) {
            String key = k.next();
            if (key.equals("content")) continue;
            try (Cursor c = db.rawQuery("SELECT name FROM pragma_table_info('items') WHERE name = ?", new String[] { key })) {
                if (!c.moveToFirst()) db.execSQL("ALTER TABLE items ADD COLUMN " + key);
            }
            Object v = row.get(key);
            // Numbers are stored as long, so 2.7 becomes 2. Every other value, booleans and nested
            // JSON included, is stored as its string form.
            if (v instanceof Number) values.put(key, ((Number) v).longValue());
            else values.put(key, String.valueOf(v));
        }
        // Unless the row names its own _id, SQLite assigns it, so the first row of a new table
        // gets 1 and its uri ends in /1.
        long id = db.insert("items", null, values);
        if (row.has("content")) {
            // The name joins authority and id, for example com.android.contacts_3, so equal ids of
            // different authorities don't share a file. The path is written after the insert
            // because the id is needed to name the file.
            File f = new File(ctx.getDir("phone_data", Context.MODE_PRIVATE), authority + "_" + id);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(row.getString("content").getBytes("UTF-8"));
            }
            ContentValues path = new ContentValues();
            path.put("path", f.getAbsolutePath());
            db.update("items", path, "_id=?", new String[] { String.valueOf(id) });
        }
        return "content://" + authority + "/" + id;
    }

    private static SQLiteDatabase db(Uri uri) {
        return tables.get(uri.getAuthority());
    }

    /** A uri that ends in a number names that row. */
    private static String idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        // A null bundle means no selection, no sort and no paging.
        String where = args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION);
        String[] whereArgs = args == null ? null : args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        // A row uri narrows the selection. With id 3 and selection name=?, where becomes _id=3 AND
        // (name=?), and the parentheses keep an OR in the caller's selection inside the id test.
        if (idOf(uri) != null) {
            where = "_id=" + idOf(uri) + (where == null ? "" : " AND (" + where + ")");
        }
        String order = args == null ? null : args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        // Sort columns replace any SQL sort order. Columns [date, _id] descending give "date,_id
        // DESC", so the direction applies only to the last column. A missing direction reads as 0,
        // which is ascending.
        if (args != null && args.containsKey(ContentResolver.QUERY_ARG_SORT_COLUMNS)) {
            order = String.join(",", args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS))
                + (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING ? " DESC" : " ASC");
        }
        String limit = null;
        // This is SQLite's "offset,count" form: offset 20 with limit 10 gives "20,10", and a
        // missing offset reads as 0. With paging off, limit stays null and the whole result comes
        // back.
        if (paging && args != null && args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            limit = args.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + args.getInt(ContentResolver.QUERY_ARG_LIMIT);
        }
        Cursor c = db(uri).query("items", projection, where, whereArgs, null, null, order, limit);
        // Honoured args are listed only when paging was applied. A caller that finds them absent
        // has to skip and cut rows itself.
        if (limit != null) {
            Bundle honoured = new Bundle();
            honoured.putStringArray(ContentResolver.EXTRA_HONORED_ARGS,
                new String[] { ContentResolver.QUERY_ARG_LIMIT, ContentResolver.QUERY_ARG_OFFSET });
            c.setExtras(honoured);
        }
        return c;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The older overload goes through the bundle form, so it gets the same id filter and
        // sorting.
        Bundle b = ContentResolver.createSqlQueryBundle(selection, args, sortOrder);
        return query(uri, projection, b, null);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] { "*" }, null, null, null)) {
            // The type comes from a mime_type column, which exists only once some inserted row has
            // named one; otherwise the result is null.
            int col = c.getColumnIndex("mime_type");
            return col >= 0 && c.moveToFirst() ? c.getString(col) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Only rows inserted with content have a path. Any other row, or a uri matching no row,
        // raises FileNotFoundException. The mode is ignored and the file always opens read-only.
        try (Cursor c = query(uri, new String[] { "path" }, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) throw new java.io.FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver are refused; rows come only from the static insert.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
