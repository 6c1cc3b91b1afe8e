/*
 * Keeps access and refresh tokens and their timing values as key/value rows in one SQLite table
 * named authentication. Every public method opens a fresh helper and database, does its reads or
 * writes, and closes it, all inside one static lock, so calls from different threads run one at a
 * time. saveToken writes all six entries together, and the getters return null or 0 when an entry
 * is missing.
 */
package com.obvotra.components.community;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvotra.components.utils.Utils;

public class TokenStore extends SQLiteOpenHelper {

    private static final Object lock = new Object();

    /**
     * Any version change drops and recreates the table, so stored tokens are lost.
     */
    private static final int DATABASE_VERSION = 2;

    private TokenStore(Context context) {
        // The database file name comes from the app name derived from the package name.
        super(context, Utils.getAppNameLower(context.getPackageName()), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on key makes a second insert of the same key fail, which is why writers delete
        // first.
        db.execSQL("CREATE TABLE authentication (key TEXT NOT NULL UNIQUE, value TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS authentication");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrade also wipes the table; the default SQLiteOpenHelper downgrade would throw
        // instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    private static void deleteKey(SQLiteDatabase db, String key) {
        // LIKE compares case-insensitively for ASCII and treats _ and % as wildcards, so
        // token_access also matches keys with any single character in place of the underscore.
        db.delete("authentication", "key LIKE ?", new String[]{key});
    }

    private static void deleteAll(SQLiteDatabase db) {
        db.delete("authentication", null, null);
    }

    private static long putValue(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);

        // insert returns -1 instead of throwing when the UNIQUE key already exists.
        long newRowId = db.insert("authentication", null, values);
        return newRowId;
    }

    private static String getValue(SQLiteDatabase db, String key) {
        String[] projection = {"key", "value"};
        Cursor cursor = null;
        String result = null;

        try {
            cursor = db.query
                    ("authentication",  // The table to query
                            projection,            // The columns to return
                            "key LIKE ?",                            // The columns for the WHERE clause
                            new String[]{key},                            // The values for the WHERE clause
                            null,                            // don't group the rows
                            null,                            // don't filter by row groups
                            null                             // The sort order
                    );

            // Because LIKE can match other keys, a value is returned only when the first row's key
            // is exactly equal; the loop below walks the remaining rows only to log their keys.
            if (cursor.moveToFirst()) {
                if (cursor.getString(cursor.getColumnIndex("key")).equals(key)) {
                    result = cursor.getString(cursor.getColumnIndex("value"));
                }

                Utils.logDebug("community_db", "Start Database");
                Utils.logDebug("community_db", "cursor KEY_WORD: " + cursor.getString(cursor.getColumnIndex("key")));
                Utils.logDebug("community_db", "isLast: " + cursor.isLast());

                while (!cursor.isLast()) {
                    cursor.moveToNext();
                    Utils.logDebug("community_db", "cursor KEY_WORD: " + cursor.getString(cursor.getColumnIndex("key")));
                    Utils.logDebug("community_db", "isLast: " + cursor.isLast());
                }
                Utils.logDebug("community_db", "Close Database");
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            Utils.logException(e);
            result = null;
        }

        return result;
    }

    public static void clearAll(Context context) {
        synchronized (lock) {
            TokenStore helper = new TokenStore(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            deleteAll(db);
            db.close();
        }
    }

    public static String getAccessToken(Context context) {
        synchronized (lock) {
            TokenStore dbHelper = new TokenStore(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String tokenAccess = getValue(db, "token_access");

            db.close();

            return tokenAccess;
        }
    }

    public static String getRefreshToken(Context context) {
        synchronized (lock) {
            TokenStore dbHelper = new TokenStore(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String tokenRefresh = getValue(db, "token_refresh");

            db.close();

            return tokenRefresh;
        }
    }

    public static long getRequestTime(Context context) {
        synchronized (lock) {
            TokenStore dbHelper = new TokenStore(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Long ttl = (long) 0;

            String ttlStr = getValue(db, "token_request_at");
            // Returns 0 when no request time is stored; a non-numeric stored value throws
            // NumberFormatException here, outside getValue's catch.
            if (ttlStr != null) {
                ttl = Long.parseLong(ttlStr);
            }

            db.close();

            return ttl;
        }
    }

    public static int getExpiresIn(Context context) {
        synchronized (lock) {
            TokenStore dbHelper = new TokenStore(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            int expiresIn = 0;

            String expiresInStr = getValue(db, "token_expires_in");
            if (expiresInStr != null) {
                expiresIn = Integer.parseInt(expiresInStr);
            }

            db.close();

            return expiresIn;
        }
    }

    /**
     * Writes nothing unless both the access and refresh tokens are non-empty, so an incomplete
     * token leaves the stored entries unchanged.
     */
    public static void saveToken(Context context, CommunityModels.AuthToken token) {

        if (token != null && token.accessToken != null && !token.accessToken.equals("") &&
                token.refreshToken != null && !token.refreshToken.equals("")) {

            synchronized (lock) {
                TokenStore dbHelper = new TokenStore(context);
                SQLiteDatabase dbWritable = dbHelper.getWritableDatabase();

                // Each key is deleted before its insert because of the UNIQUE constraint; the six
                // pairs are separate statements, not one transaction.
                deleteKey(dbWritable, "token_access");
                putValue(dbWritable, "token_access", token.accessToken);

                deleteKey(dbWritable, "token_refresh");
                putValue(dbWritable, "token_refresh", token.refreshToken);

                deleteKey(dbWritable, "token_type");
                putValue(dbWritable, "token_type", token.tokenType);

                deleteKey(dbWritable, "token_expires_in");
                putValue(dbWritable, "token_expires_in", Integer.toString(token.expiresIn));

                deleteKey(dbWritable, "token_created_at");
                putValue(dbWritable, "token_created_at", Integer.toString(token.createdAt));

                deleteKey(dbWritable, "token_request_at");
                // Stores the moment of saving in epoch milliseconds, which getRequestTime reads
                // back.
                putValue(dbWritable, "token_request_at", Long.toString(System.currentTimeMillis()));

                dbWritable.close();
            }
        }
    }
}
