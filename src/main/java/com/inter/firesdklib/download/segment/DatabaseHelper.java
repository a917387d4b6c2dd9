/*
 * Base SQLiteOpenHelper with empty create and upgrade hooks and a database field for subclasses to
 * fill.
 */
package com.inter.firesdklib.download.segment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

	protected SQLiteDatabase database;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int versionCode) {
		super(context, name, factory, versionCode);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

    public SQLiteDatabase getDatabase() {
        SQLiteDatabase db = null;
        try {
            // Falls back to a read-only handle when a writable one cannot be opened; if both fail
            // the errors are printed and null is returned.
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                db = getReadableDatabase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return db;
    }
}
