/*
 * Opens or creates the VidSit.db SQLite database at version 1. On first creation it builds the
 * playlist, Videos and History tables from the statements in SQLHelper.commands.
 */
package com.milanor.vidsitlib.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "VidSit.db";

    public MySQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. None of the three tables references
     * another, so their creation order doesn't matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLHelper.commands.PlayList.SQL_CREATE_ENTRIES);   //create Entries
        db.execSQL(SQLHelper.commands.VideoDetails.SQL_CREATE_ENTRIES);   //create Entries
        db.execSQL(SQLHelper.commands.History.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
