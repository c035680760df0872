/*
 * Wraps one sound resource in one of two forms. BGM owns a MediaPlayer made by MediaPlayer.create.
 * SE registers the resource in BsSoundManager's pool under playIndex and plays through that pool.
 * The playType chosen at creation decides how release() frees the sound and whether isPlaying can
 * report true.
 */
package com.veldevo.BsSDK;

import android.content.Context;
import android.media.MediaPlayer;

public class BsSound {

	public final static int TYPE_NONE = 0;
	public final static int TYPE_MLD = 1;
	public final static int TYPE_MMF = 2;
	public final static int TYPE_SPF = 3;
	public final static int TYPE_MID = 4;
	public final static int TYPE_WAV = 5;
	public final static int TYPE_MP3 = 6;
	public final static int TYPE_OGG = 7;
	
	public final static int PLAYTYPE_UNKNOWN = -1;
	public final static int PLAYTYPE_BGM = 0;
	public final static int PLAYTYPE_SE  = 1;
	
	private static Context appContext;

	private MediaPlayer mediaPlayer;
	private int type = TYPE_NONE;
	private int playType = PLAYTYPE_UNKNOWN;
	private int resId = 0;
	private int playIndex = 0;
	private boolean prepared;

	static public BsSound createSound(Context context, int resId, int type, int playType) {
		return createSound(context, resId, type, PLAYTYPE_BGM, 0);
	}
	static public BsSound createSound(Context context, int resId_file, int type, int playType, int playIndex_) {
        BsSound mRet = null;
        // Any playType other than BGM or SE logs a warning and returns null.
        if( playType != PLAYTYPE_BGM && playType != PLAYTYPE_SE ){
        	BsLog.warning("sound create error : invalid type", "*************************");
        }
        else {
	        // Static and shared by every instance, so the context passed to the latest create call
	        // is the one getContext returns.
	        appContext = context;

	        if( playType == PLAYTYPE_BGM ) {
	        	mRet = new BsSound();
				mRet.mediaPlayer = MediaPlayer.create(context, resId_file);
				mRet.type = type;
				mRet.resId = resId_file;
				mRet.playType = playType;
				// MediaPlayer.create returns an already prepared player, so a BGM sound starts as
				// prepared. SE sounds keep false until setPrepared.
				mRet.prepared = true;
	            if( mRet.mediaPlayer == null )
	            	BsLog.warning("sound create error", "*************************");
	        }
	        else if( playType == PLAYTYPE_SE ) {
	        	mRet = new BsSound();
				// SE sounds are always typed OGG, whatever type was passed.
				mRet.type = TYPE_OGG;
	        	mRet.playType = playType;
	        	mRet.playIndex = playIndex_;
	        	BsSoundManager.setPoolMap(mRet.playIndex, context, resId_file);
	        }
        }
	    return mRet;
	}

	static public BsSound createSound(byte[] bytes, int offset, int length, boolean isPlayBGM) {
		return null;
	}

	static public BsSound createSound(String filePath, boolean isPlayBGM) {
		return null;
	}

	public int getType() {
		return type;
	}
	
	public int getPlayType() {
		return playType;
	}
	
	public Context getContext() {
		return appContext;
	}
	
	public int getResID() {
		return resId;
	}
	
	public void setPlayIdx(int playIndex_) {
		playIndex = playIndex_;
	}
    
	public int getPlayIdx() {
		return playIndex;
	}
	
	public MediaPlayer getPlayer() {
		return mediaPlayer;
	}

	private BsSound() {
	}
	
	public void release() {
		if( playType == PLAYTYPE_BGM ) {
	    	if( mediaPlayer != null ) {
	    		// Exceptions from release are swallowed, and the player field is nulled after a
	    		// successful release.
	    		try {
	    			mediaPlayer.release();
	    			mediaPlayer = null;
	    		} catch(Exception ex) {
	    		}
	    	}
	    }
		else if( playType == PLAYTYPE_SE ) {
    		// An SE sound frees its pool entry by its playIndex, so changing it with setPlayIdx
    		// changes which entry is released.
    		BsSoundManager.releasePoolMap(playIndex);
	    }
    }
	
	public boolean isPlaying() {
		// Always false for SE sounds, because the pool has no player state in this class.
		return (playType==PLAYTYPE_BGM && mediaPlayer != null) ? mediaPlayer.isPlaying() : false;
	}
	
	public boolean isPrepared() {
		return prepared;
	}
	
	public void setPrepared(boolean prepared_) {
		prepared = prepared_;
	}
	
}
