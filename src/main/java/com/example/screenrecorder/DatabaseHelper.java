/*
 * Keeps the list of recordings in one SQLite table, one row per file path. Each write method opens
 * the database, changes rows matched by path and closes it again. Because rows are matched by path
 * text, two rows with the same path are deleted or renamed together. addVideo stores only the
 * path, so the length and size columns stay null in rows it inserts.
 */
package com.example.screenrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "screen_recorder";

	private static final int DB_VERSION = 1;

	private static final String TABLE_ALBUM = "album";
	private static final String TABLE_ALBUM_ID = "id";
	private static final String TABLE_ALBUM_PATH = "path";
	private static final String TABLE_ALBUM_LENGTH = "length";
	private static final String TABLE_ALBUM_SIZE = "size";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds "CREATE TABLE album (id INTEGER PRIMARY KEY AUTOINCREMENT,path TEXT,length
		// INTEGER,size INTEGER)", run once when the database file is first made.
		String create_table_sql = String.format(
				"CREATE TABLE %s (%s %s,%s %s,%s %s,%s %s)", TABLE_ALBUM,
				TABLE_ALBUM_ID, "INTEGER PRIMARY KEY   AUTOINCREMENT",
				TABLE_ALBUM_PATH, "TEXT", TABLE_ALBUM_LENGTH, "INTEGER",
				TABLE_ALBUM_SIZE, "INTEGER");
		db.execSQL(create_table_sql);
	}

	/**
	 * Only version 1 exists, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addVideo(String path) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TABLE_ALBUM_PATH, path);
		db.insert(TABLE_ALBUM, null, values);
		db.close();
	}

	public void delete(String path) {
		SQLiteDatabase db = this.getWritableDatabase();
		String selection = TABLE_ALBUM_PATH + "=?";
		String[] arr = { path };
		db.delete(TABLE_ALBUM, selection, arr);
		db.close();
	}
	
	/**
	 * Rewrites the path of every row matching the old one; the caller passes the path before its
	 * list entry changes.
	 */
	public void update(String path, String new_path) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(TABLE_ALBUM_PATH, new_path);
		String selection = TABLE_ALBUM_PATH + "=?";
		String[] arr = { path };
		db.update(TABLE_ALBUM, values, selection, arr);
		db.close();
	}
	
	/**
	 * Walking the cursor from last to first reverses the query's row order. An empty table fails
	 * moveToLast and returns an empty list.
	 */
	public ArrayList<String> getVideo() {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + TABLE_ALBUM_PATH + " FROM " + TABLE_ALBUM;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToLast()) {
			do {
				list.add(cursor.getString(0));
			} while (cursor.moveToPrevious());
		}
		cursor.close();
		return list;
	}

}
