/*
 * Keeps one UUID string shared by a list of apps, each storing it in its own share provider table.
 * initialize reads it from this app's provider. searchUUIDFile checks the other listed packages
 * for a non-empty value; on a hit it adopts that value and writes it to every listed provider.
 * createNewUUID makes a random value and spreads it the same way. A write inserts a row into an
 * empty table, and otherwise rewrites the first row only when its value differs. A failure at one
 * provider is logged and the loop goes on to the next package.
 */
package com.veldevo.daifugou;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.veldevo.daifugou.ShareProvider.USERDATA;
import com.veldevo.googleplay.util.Logger;

import java.util.List;
import java.util.UUID;

public class UserData {
	public static final String TAG = "UserData";

	private String androidUUID = null;
	
	public void initialize(Context context){
		androidUUID =  loadUUID( context,  USERDATA.CONTENT_URI );
	}
	
	/**
	 * Replaces the held value and then pushes it to every listed app's provider.
	 */
	public void setUUID(Activity activity, String androidUUID, List<String> uuidAppList){
		this.androidUUID = androidUUID;
		
		//	UUIDを各アプリに保持
		createUUIDFile( activity ,uuidAppList );		
		
	}
	public String getUUID(){
		return androidUUID;
	}	
	
	/**
	 * Reads only the first row's uuid column; returns null when the cursor is null, the table is
	 * empty or any exception occurs.
	 */
	public String loadUUID(Context ctx , Uri uri ){
		String uuid = null;
		
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query( uri ,null,null,null,null );
			if(c != null) {
				if(c.getCount() > 0) {
					c.moveToFirst();
					int iUUID = c.getColumnIndexOrThrow(USERDATA.Columns.UUID);
					uuid = c.getString(iUUID);
				}
			}
		} catch (Exception e) {
			if(Logger.isEnable())Logger.error(TAG,"loadUUID error : " + e);
		}finally {
			if(c != null)c.close();		
		}
		
		return uuid;		
	}	
	//	UUID をURIに保存する。
	private void saveUUID(Context ctx , Uri uri ){
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query( uri ,null,null,null,null );
			if(c != null) {
				ContentValues values = new ContentValues();
				values.put(USERDATA.Columns.UUID, androidUUID);
				
				if(c.getCount() > 0) {
					c.moveToFirst();
					int userId = c.getInt(c.getColumnIndexOrThrow(USERDATA.Columns.ID));
					String tuid = c.getString(c.getColumnIndexOrThrow(USERDATA.Columns.UUID));
					// androidUUID must be set before a save; a null value throws here, the catch
					// below logs it, and the row stays as it was.
					if(!androidUUID.equals(tuid))
						ctx.getContentResolver().update(uri, values, USERDATA.Columns.ID + "=?", new String[] {""+userId});
					
				} else {
					ctx.getContentResolver().insert( uri , values);
				}
			}
		} catch (Exception e) {
			if(Logger.isEnable())Logger.error(TAG,"saveUUID error : " + e);
		}finally {
			if(c != null)c.close();		
		}
	}
	
	public String searchUUIDFile(Activity activity , List<String> uuidAppList ){
		String uuid =  null;
	
		// Only other packages are searched; this app's own entry is skipped.
		for(String item : uuidAppList){
			if( item.equals( activity.getPackageName() ) ){
				continue;
			}
			try{
				String authority = item + ".shareprovider";
				Uri sUri = Uri.parse("content://" + authority + "/" + ShareDbHelper.TABLE_NAME);
			
				uuid =  loadUUID(activity , sUri);
				// Stops at the first package holding a non-empty value, which then becomes the
				// shared one.
				if(uuid!=null && uuid.length() > 0 ){
					//	あったぜ。
					androidUUID = uuid;
					
					//	あちこちに保存
					createUUIDFile( activity ,uuidAppList );
					
					break;
				}
			}catch(Exception e){
				if(Logger.isEnable())Logger.error(TAG,"searchUUIDFile : " + item + " : error : " + e);
			}
		}
		
		// When no package had a non-empty value, this is null or whatever the last provider
		// returned, for example an empty string.
		return uuid;
	}


	//	新規に作成
	public void createNewUUID(Activity activity, List<String> uuidAppList){
		String uuid = createRandomUUID();
		Logger.error(TAG,"createNewUUID : uuid = " + uuid);
		androidUUID = uuid;

		
		createUUIDFile(activity , uuidAppList);
	}	

	//	UUID　取得
	public String createRandomUUID(){
		return UUID.randomUUID().toString();		
	}
	
	private void createUUIDFile(Activity activity, List<String> uuidAppList){
		
		//	各アプリのファイルへ登録
		for(String item : uuidAppList){
			try{
				String authority = item + ".shareprovider";
				Uri sUri = Uri.parse("content://" + authority + "/" + ShareDbHelper.TABLE_NAME);		
				
				saveUUID(activity , sUri);
			}catch(Exception e){
				if( Logger.isEnable() )Logger.error( TAG, "createUUIDFile : " + item + " : error : " + e );
			}
		}
	}
	
	
}
