/*
 * Opens the SQLite file "360videos.db" at version 1, creates its video_record table on first open,
 * and runs raw read queries against it.
 */
package com.example.fahad.video_upload_play;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. The table video_record keeps one row per video, its id first.
 */
public class CopyOfDataBaseManager extends SQLiteOpenHelper {

    public CopyOfDataBaseManager(Context context) {
        super(context, "360videos.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE video_record (video_id INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The caller gets an open Cursor over whatever SQL it passes, with no bound arguments, and
     * must close it.
     */
    public Cursor selectQuery(String query) {
        return getReadableDatabase().rawQuery(query, null);
    }
}
