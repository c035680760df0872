/*
 * Exposes the single user_data table through a content provider whose authority is the package
 * name plus ".shareprovider", so other apps can build its URI. The helper is made in onCreate and
 * each call opens the database through it. query reads every row, limited to the requested
 * columns. insert returns the given URI with the new row id appended. delete and update always
 * match with the fixed clause "_id = ?" filled from the caller's selectionArgs; the selection
 * string passed in is not used.
 */
package com.veldevo.daifugou;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;

public class ShareProvider extends ContentProvider {
	
	/**
	 * Contract constants for callers: the table URI and its two column names, taken from the
	 * helper so both stay in sync.
	 */
	public static class USERDATA {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ShareDbHelper.TABLE_NAME);
		public static class Columns {
		        public static final String ID = ShareDbHelper.COLUMN_ID;
		        public static final String UUID = ShareDbHelper.COLUMN_UUID;
		}
	}
	
	public static final String AUTHORITY = "com.veldevo.daifugou.shareprovider";
	
	ShareDbHelper helper;
	
	@Override
	public boolean onCreate() {
		helper = new ShareDbHelper(getContext());
		return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(ShareDbHelper.TABLE_NAME);
		
		// Maps each requested column to itself, so the projection passes the builder's column
		// lookup unchanged; with a null projection no map is set and all columns come back.
		if(projection != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			for(String s : projection) {
				map.put(s, s);
			}
			queryBuilder.setProjectionMap(map);
		}
		// Strict mode, where the platform offers it, makes the builder check the query against the
		// projection map built above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			queryBuilder.setStrict(true);
		}
		
		return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri shareUri = null;
		SQLiteDatabase db = helper.getWritableDatabase();
		long insertId = db.insert(ShareDbHelper.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so in that case no row URI is built and
		// null is returned.
		if(insertId >= 0) {
			shareUri = Uri.withAppendedPath(uri, String.valueOf(insertId));
		}
		db.close();
		return shareUri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// selectionArgs must hold exactly one value, the row id, to fill the single placeholder.
		return db.delete(ShareDbHelper.TABLE_NAME, ShareDbHelper.COLUMN_ID + " = ?", selectionArgs);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update(ShareDbHelper.TABLE_NAME, values, ShareDbHelper.COLUMN_ID + " = ?", selectionArgs);
	}
}
