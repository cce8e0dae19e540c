/*
 * Keeps one salt string in a local SQLite table, always under row id 1. A process-wide instance
 * from getInstance opens the database on demand. onCreate builds the table, and onUpgrade drops
 * and rebuilds it, which loses the stored salt. The add, get, update and delete methods each
 * target that single row, and callers treat a failing getSalt as meaning that no salt exists yet.
 */
package com.dalrotia.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * volatile together with the double check in getInstance makes sure any thread sees a fully
	 * built instance. The Context from the first caller is the one kept.
	 */
	private static volatile DatabaseHandler instance;
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "UserDB";
	// Table Entries
	private static final String TABLE_SALT = "salt";
	private static final String KEY_ID = "id";
	private static final String KEY_SALT = "salt";
	
	private DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static DatabaseHandler getInstance(Context context) {
		if (instance == null) {
			synchronized (DatabaseHandler.class) {
				if (instance == null) {
					instance = new DatabaseHandler(context);
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_SALT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SALT + "(" + KEY_ID
				+ " INTEGER PRIMARY KEY," + KEY_SALT  + " TEXT" + ")";
		db.execSQL(CREATE_SALT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SALT);
		// Create tables again
		onCreate(db);
	}
	
	// Adding new Salt
	void addSalt(Salt salt) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_SALT, salt.getValue());
		// Every row is written with id 1, so a second insert conflicts with the primary key.
		// SQLiteDatabase.insert reports that by returning -1 rather than throwing.
		values.put(KEY_ID, 1);
		
		// Inserting Row
		db.insert(TABLE_SALT, null, values);
		db.close(); // Closing database connection
	}
	
	// Getting the single Salt row
	Salt getSalt() {
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_SALT, new String[] { KEY_ID, KEY_SALT}, KEY_ID + "=?",
				new String[] { String.valueOf(1)}, null, null, null);
		// When no row has id 1 the cursor is empty, moveToFirst returns false and getString
		// throws, so the caller sees an exception rather than null. The finally block still closes
		// the cursor.
		if (cursor != null) {
			try {
				cursor.moveToFirst();
			
				return new Salt(Integer.parseInt(cursor.getString(0)),
						cursor.getString(1));
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	// Updating single Salt
		public int updateSalt(Salt salt) {
			// Returns the number of rows changed, which is 0 when no salt row exists. The id
			// column is left at 1.
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_SALT, salt.getValue());

			// updating row
			return db.update(TABLE_SALT, values, KEY_ID + " = ?",
					new String[] { String.valueOf(1) });
		}

	/**
	 * After row 1 is removed the next getSalt throws, so the plugin's next set generates and
	 * stores a fresh salt.
	 */
	public void deleteSalt() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_SALT, KEY_ID + " = ?",
				new String[] { String.valueOf(1) });
		db.close();
	}

}
