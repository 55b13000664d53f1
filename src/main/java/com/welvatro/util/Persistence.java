/*
 * Keeps a process-wide SQLite table, keyed by URL, that stores a name, an ETag string and an mtime
 * for each URL. init must be called first; it opens persist.db once and keeps the writable handle
 * in a static field. getETag and getMtime read one column of a URL's row and return null when
 * there is no row or the query fails. putETag inserts or replaces the whole row, and onUpgrade
 * wipes the table by dropping and recreating it.
 */
package com.welvatro.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Persistence {
    private static SharedPreferences _sharedPreferences;
    private static SQLiteDatabase _db;
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "persist.db";
    private static final String TABLE_NAME_ETAG = "etags";
    private static final String LOG_ID = "Persistence";

    public static void init(Context ctx) {
        if(_db == null) {
            OpenHelper oh = new OpenHelper(ctx);
            // The first open of a new database file runs onCreate, which builds the etags table.
            _db = oh.getWritableDatabase();
        }
    }

    /**
     * Calls the helper's onUpgrade directly with fixed versions, so it drops and recreates the
     * table every time and loses all rows. Before init it does nothing.
     */
    public static void onUpgrade(Context ctx) {
        if(_db != null) {
            OpenHelper oh = new OpenHelper(ctx);
            oh.onUpgrade(_db, 1, 1);
        }
    }

    public static String getETag(String key) {
        Cursor cur = null;
        String result = null;

        try {
            String[] columns = {"etag"};
            String where = "url = ?";
            String[] params = {key};
            // url is the primary key, so at most one row matches. A null _db throws here, and the
            // catch turns that into a null result.
            cur = _db.query(Persistence.TABLE_NAME_ETAG, columns, where, params, null, null, null, null);

            if(cur.moveToFirst()) {
                result = cur.getString(0);
                Log.i(LOG_ID, "getETag(" + key + ") = " + result);
            }
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
            Log.e(LOG_ID, e.toString());
        } finally {
            if (cur != null) cur.close();
        }

        return result;
    }

    public static Long getMtime(String key) {
        Cursor cur = null;
        Long result = null;

        try {
            String[] columns = {"mtime"};
            String where = "url = ?";
            String[] params = {key};
            // Same lookup as getETag, reading the mtime column instead.
            cur = _db.query(Persistence.TABLE_NAME_ETAG, columns, where, params, null, null, null, null);

            if(cur.moveToFirst()) {
                result = cur.getLong(0);
                Log.i(LOG_ID, "getMtime(" + key + ") = " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_ID, e.toString());
        } finally {
            if (cur != null) cur.close();
        }

        return result;
    }

    public static void putETag(String url, String name, long mtime, String etag) {
        Log.i(LOG_ID, "putETag(" + url + ") = " + etag);

        try {
            ContentValues vals = new ContentValues();
            vals.put("url", url);
            vals.put("name", name);
            vals.put("mtime", mtime);
            vals.put("etag", etag);

            // replace works as INSERT OR REPLACE: an existing row for the same url is deleted and
            // written again, so every column takes the new values. Failures are only logged.
            _db.replace(TABLE_NAME_ETAG, null, vals);
        } catch (Exception e) {
            Log.e(LOG_ID, "Caught exception: ", e);
            Log.e(LOG_ID, e.toString());
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context ctx) {
            // With DB_VERSION at 1, SQLiteOpenHelper never calls onUpgrade on its own; only
            // Persistence.onUpgrade does.
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME_ETAG + " (url TEXT PRIMARY KEY, name TEXT, etag TEXT, "
                + "mtime INT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(LOG_ID, "Upgrading database, this will drop tables and recreate.");

            try {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ETAG);
                // Recreating right after the drop leaves an empty table with the same schema.
                onCreate(db);
            } catch (Exception e) {
                Log.e(LOG_ID, "OnUpgrade() Caught exception: ", e);
                Log.e(LOG_ID, e.toString());
            }

        }
    }
}
