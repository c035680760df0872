/*
 * Creates and opens a local SQLite database with one table of auto-numbered rows, each holding a
 * single text UUID column, which the share provider reads and writes.
 */
package com.veldevo.daifugou;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ShareDbHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "user_data";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_UUID = "uuid";
	private static final String DB_NAME = "btd_share_db";
	private static final int DB_VERSION = 1;
	
	/**
	 * Builds the statement CREATE TABLE user_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid
	 * TEXT); the column names are shared with the provider's contract constants.
	 */
	private static final String CREATE_STRING = "CREATE TABLE "
	+ TABLE_NAME + " ("
	+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	+ COLUMN_UUID + " TEXT);";
	
	public ShareDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file does not exist yet, so the table
		// is created once per install.
		db.execSQL(CREATE_STRING);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
