/*
 * Keeps a one-table SQLite store of text values in AppData.db. Rows get auto-increment ids, and
 * callers read every row through a cursor or delete one by id. The schema is version 1; raising
 * the version drops the table and its data, then recreates it.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE = "Data";

    public DatabaseHelper(Context context) {
        super(context, "AppData.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (Id INTEGER PRIMARY KEY AUTOINCREMENT, Value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAllRows() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE, null);
    }

    public void deleteRow(String id) {
        getWritableDatabase().delete(TABLE, "Id = ?", new String[]{id});
    }
}
