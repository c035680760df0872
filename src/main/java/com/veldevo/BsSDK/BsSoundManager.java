/*
 * Keeps one process-wide sound state in static fields: a singleton built by init, a SoundPool for
 * short effects keyed by caller-chosen pool IDs, and a fixed table of logical tracks that only
 * record a status and a loop flag. BGM-type BsSound objects play through the player returned by
 * their getPlayer(). SE-type ones are looked up by their play index in the pool map, and the
 * stream ID they get back is remembered so stopSE can stop them later. The public static methods
 * either forward to the singleton or use the pool and maps its constructor creates, so init must
 * run before any of them except setSoundValid.
 */
package com.veldevo.BsSDK;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * 音を扱うクラス
 */
public class BsSoundManager {
    /**
     * Fixed at 4. It sizes both track arrays and bounds every trackNo check, so valid track
     * numbers are 0 to 3.
     */
    private final static int getTrackCount(){ return 4; }  //!< 同時発音可能数

    public final static int STATUS_NONE = 0;    //!< ステータス : 無し
    public final static int STATUS_PLAY = 1;    //!< ステータス : 再生中 
    public final static int STATUS_STOP = 2;    //!< ステータス : 停止中 

    /**
     * Set true by the constructor. When false, playTrack marks only looping tracks as playing;
     * playSound does not read it and checks soundValid instead.
     */
    private static boolean soundFlg = false;     //!< サウンドフラグ
    /**
     * Set true by initInstance and changed freely by setSoundValid; while false, playSound plays
     * nothing and returns false.
     */
    private static boolean soundValid = false;   //!< サウンド有効フラグ
    /**
     * Held as 0-100 by applyVolume and divided by 100 into the 0.0-1.0 gain passed to each player
     * or pool stream.
     */
    private static int volume = 0;               //!< ボリューム
    /**
     * The last BGM sound passed to playSound, so applyVolume can change its gain live;
     * initInstance clears it.
     */
    private static BsSound currentSound = null;      //!< 現在発音中のサウンド
    /**
     * Indexed by track number and holding STATUS_* values; together with trackLoop it forms a
     * status table with no audio attached in this class.
     */
    private static int[] trackStatus = null;
    private static boolean[] trackLoop = null;
    private static BsSoundManager instance = null;

    private static SoundPool soundPool = null;
    /**
     * Maps a caller's pool ID to the sound ID that SoundPool.load returned.
     */
    private static HashMap<Integer, Integer> poolIds = null;
    /**
     * Maps a sound's play index to the stream ID from its latest SoundPool.play; playing the same
     * index again overwrites the entry, so stopSE reaches only the newest stream.
     */
    private static HashMap<Integer, Integer> streamIds = null;

    /**
     * BsSoundManagerの初期化
     */
    public static void init() {
        // 総数は最大とする
        initInstance(0);
    }

    //! BsSoundManagerの初期化
    public static void init(int streamCount) {
        initInstance(streamCount);
    }

    //! BsSoundManagerの初期化
    private static void initInstance(int streamCount) {
        // Re-initialising releases the previous SoundPool before the constructor replaces the
        // static pool and both maps, so earlier pool registrations are lost and must be loaded
        // again.
        if (instance != null)
            instance.release();

        instance = new BsSoundManager(streamCount);

        currentSound = null;

        soundValid = true;
    }

    /**
     * サウンドの有効/無効を設定する
     * @param flag true:有効 false:無効
     */
    public static void setSoundFlg(boolean flag) { instance.applySoundFlg(flag); }

    /**
     * すべての音の有効/無効を設定する
     * @param valid true:有効 false:無効
     */
    public static void setSoundValid(boolean valid) {
        soundValid = valid;
    }

    /**
     * サウンドの有効/無効状態の取得
     * @return boolean : サウンド有効/無効状態
     */
    public static boolean getSoundFlg() { return instance.isSoundOn(); }

    /**
     * 音量の設定
     * @param vol ボリューム (0-100)
     */
    public static void setVolume(int vol) { instance.applyVolume(vol); }

    /**
     * 音量の取得
     * @return ボリューム (0-100)
     */
    public static int getVolume() { return instance.getCurrentVolume(); }

    /**
     * 最大トラック数の取得
     * @return int : 最大トラック数
     */
    public static int getMaxTrack() { return instance.getTrackCount(); }


    /**
     * サウンドを再生する
     * @param snd 再生するBsSound
     * @param id サウンドID（現在機能していない）
     * @param loopFlg ループ再生するか (false:無効 true:有効)
     * @return boolean : 成功すればtrue
     */
    public static boolean play(BsSound snd,int id,boolean loopFlg) {
        return instance.playSound(snd, loopFlg);
    }

    /**
     * サウンドをトラックに割り当てる
     * @param snd 再生するBsSound
     * @param trackNo トラック番号
     * @return boolean : 成功すればtrue
     */
    public static boolean setSound(BsSound snd,int trackNo) {
        return instance.setTrackSound(snd, trackNo);
    }

    /**
     * サウンドをトラックで再生する
     * @param trackNo トラック番号
     * @param loopFlg ループ再生するか (false:無効 true:有効)
     * @return boolean : 成功すればtrue
     */
    public static boolean playEx(int trackNo,boolean loopFlg) {
        return instance.playTrack(trackNo, loopFlg);
    }

    /**
     * サウンドをトラックで停止する
     * @param trackNo トラック番号
     */
    public static void stop(int trackNo) {
        instance.stopTrack(trackNo);
    }

    /**
     * サウンドを停止する
     * @param snd 再生しているBsSound
     */
    public static void stopBGM(BsSound snd) {
        instance.stopMediaPlayer(snd);
    }

    public static void stopSE(BsSound snd) {
        instance.stopPoolSound(snd);
    }

    /**
     * トラックのステータスを取得する
     * @param trackNo トラック番号
     * @return STATUS_NONE | STATUS_PLAY | STATUS_STOP
     */
    public static int getStatus(int trackNo) {
        return instance.getTrackStatus(trackNo);
    }

    /**
     * サウンドプールのマッピングテーブルに登録を行う
     * 
     * @param poolId プールID
     * @param context システムコンテキスト
     * @param resourceId 登録リソースID
     */
    public static void setPoolMap(int poolId, Context context, int resourceId) {
        // SoundPool.load returns a sound ID at once while decoding continues in the background.
        // Registering the same poolId again replaces the mapping without unloading the old sound.
        poolIds.put(poolId, soundPool.load(context, resourceId, 1));
    }

    /**
     * マッピングテーブルの登録解除を行う
     * 
     * @param poolId 登録を解除するプールID
     */
    public static void releasePoolMap(int poolId) {
        Integer soundId = poolIds.remove(poolId);
        // An unregistered poolId is ignored because remove returns null.
        if (soundId != null) soundPool.unload(soundId);
    }

    /**
     * すべてのリソースを解放する
     */
    public static void release() {
        // Only the SoundPool is released; track tables, flags and the singleton remain, and a
        // later init builds a new pool.
        soundPool.release();
    }


    private BsSoundManager(int streamCount) {
        int i;
        // The track arrays are shared statics, so each new instance resets every track to
        // STATUS_STOP with looping off.
        trackStatus = new int[getTrackCount()];
        trackLoop = new boolean[getTrackCount()];
        for(i=0;i<getTrackCount();i++) {
            trackStatus[i] = STATUS_STOP;
            trackLoop[i] = false;
        }

        soundFlg = true;
        // Runs before initInstance clears currentSound, so a BGM player started earlier is also
        // set to full gain here.
        applyVolume(100);

        // streamCount is the maximum number of simultaneous pool streams; the last argument is
        // SoundPool's source-quality value.
        soundPool = new SoundPool(streamCount, AudioManager.STREAM_MUSIC, 100);
        poolIds = new HashMap<Integer, Integer>();
        streamIds = new HashMap<Integer, Integer>();
    }

    private void applySoundFlg(boolean flg) {
        soundFlg = flg;

        // Turning the flag back on restarts nothing; each track keeps its current status.
        if (!flg) {
            // ループ以外のトラックを停止状態にする
            for(int i=0; i<getTrackCount(); i++) {
                if (!trackLoop[i]) trackStatus[i] = STATUS_STOP;
            }
        }
    }

    private boolean isSoundOn() {
        return soundFlg;
    }

    private void applyVolume(int vol) {
        // 音量制限を行う
        if (vol < 0) vol = 0;
        else if (vol > 100) vol = 100;

        // 音量値を設定する
        BsSoundManager.volume = vol;
        // Example: vol 75 gives a gain of 0.75 on both the left and right channel.
        final float volume = (float)vol / 100.0f;

        // すでに発音中のものがあれば、即時反映させる
        if (currentSound != null) {
           // Only the current BGM player changes at once; SE streams already playing keep the gain
           // they started with.
           if (currentSound.getPlayer() != null) currentSound.getPlayer().setVolume(volume, volume);
        }
    }

    private int getCurrentVolume() {
        return volume;
    }

    private boolean playSound(BsSound snd, boolean loop) {
        boolean result = false;

        // Returns false when sound is disabled or snd is null. A play type that is neither BGM nor
        // SE skips both branches and still returns true.
        if (soundValid && snd != null) {
            final float volume = (float)BsSoundManager.volume / 100.0f;

            // 発音可能な条件の場合はサウンドを再生する
            if (snd.getPlayType() == BsSound.PLAYTYPE_BGM) {
                // ストリームの場合
                if (snd.getPlayer() == null) {
                    BsLog.warning("BsSound", "null");
                    return result;
                }

                try {
                    // Assigned before playback starts, so it points at this sound even if prepare
                    // or start then throws.
                    currentSound = snd;
                    snd.getPlayer().setVolume(volume, volume);
                    snd.getPlayer().setLooping(loop);
                    // A stopped MediaPlayer must be prepared again before start, so stopBGM clears
                    // the prepared flag and this branch prepares the player on the next play.
                    if (!snd.isPrepared()) {
                        snd.getPlayer().prepare();
                        snd.setPrepared(true);
                    }
                    snd.getPlayer().start();
                    BsLog.warning("BsSoundManager#play()", "Success.");
                } catch(Exception e) {
                    BsLog.warning("BsSoundManager#play()", "Failed. e=" + e );
                    // Any exception from setting up, preparing or starting the player makes the
                    // call return false.
                    return result;
                }
            } else if (snd.getPlayType() == BsSound.PLAYTYPE_SE) {
                // サウンドプールの場合
                streamIds.put(snd.getPlayIdx(), soundPool.play(poolIds.get(snd.getPlayIdx()), volume, volume, 1, (loop ? -1 : 0), 1.0f));
            }

            // In the SE branch above, a loop value of -1 repeats without end and 0 plays once, and
            // a play index with no setPoolMap entry makes poolIds.get return null, which throws
            // when unboxed.
            result = true;
        }
        return result;
    }

    private boolean setTrackSound(BsSound snd, int trackNo) {
        boolean bret = false;
        if( snd != null ) {
            // Checks only that snd is non-null and trackNo is in range, then stops that track. The
            // sound itself is not kept, so any non-null sound on tracks 0-3 returns true.
            if( (trackNo >= 0) && (trackNo <= (getMaxTrack()-1)) ) {
                stopTrack(trackNo);

                bret = true;
            }
        }

        return( bret );
    }

    private boolean playTrack(int trackNo,boolean loopFlg) {
        boolean bret = true;
        if( (trackNo >= 0) && (trackNo <= (getMaxTrack()-1)) ) {
            // stopTrack clears the loop flag first, so the new loopFlg always replaces the old
            // one.
            stopTrack(trackNo);

            // Example: with the flag off, playEx(1, false) leaves track 1 at STATUS_STOP but still
            // returns true.
            if( !soundFlg ) {
                // サウンドフラグがOFF時もループはセットする
                if( loopFlg ) {
                    trackStatus[trackNo] = STATUS_PLAY;
                }
            } else {
                trackStatus[trackNo] = STATUS_PLAY;
            }
            trackLoop[trackNo] = loopFlg;
        } else {
            bret = false;
        }

        return( bret );
    }

    private void stopTrack(int trackNo) {
        if( (trackNo >= 0) && (trackNo <= (getMaxTrack()-1)) ) {
            trackStatus[trackNo] = STATUS_STOP;
            trackLoop[trackNo] = false;
        }
    }

    private int getTrackStatus(int trackNo) {
        int status = STATUS_NONE;
        // An out-of-range track number returns STATUS_NONE instead of throwing.
        if( (trackNo >= 0) && (trackNo <= (getMaxTrack()-1)) ) {
            status = trackStatus[trackNo];
        }

        return( status );
    }

    private void stopMediaPlayer(BsSound snd) {
        // 指定があるときのみ停止を行う
        if (snd == null || snd.getPlayer() == null) return;

        // ストリーム以外の場合は、処理しない
        if (snd.getPlayType() != BsSound.PLAYTYPE_BGM) return;

        // 特定タイプの場合は、ポーズをかけるようにする
        if (snd.getType() == BsSound.TYPE_MID) {
            // Pausing keeps the player prepared, so a later play starts again from the paused
            // position without a new prepare.
            if (snd.getPlayer().isPlaying()) snd.getPlayer().pause();
        } else {
            // その他は停止する
            try {
                // すでに停止している場合は処理しない
                if (snd.getPlayer().isPlaying()) {
                    // Prepareしてない場合はやらない
                    if (snd.isPrepared()) snd.getPlayer().seekTo(0);
                    // A player that is not playing is left alone, and its prepared flag stays as
                    // it is.
                    snd.getPlayer().stop();
                    snd.setPrepared(false);
                }
            } catch(Exception e) {
            }
        }

    }

    private void stopPoolSound(BsSound snd) {
        // 指定があるときのみ停止を行う
        if (snd == null) return;

        // サウンドプール以外の場合は、処理しない
        if (snd.getPlayType() != BsSound.PLAYTYPE_SE) return;

        // 停止する
        try {
            // If this index was never played, get returns null and the unboxing throws inside the
            // empty catch; the stream ID stays in the map after stopping.
            soundPool.stop(streamIds.get(snd.getPlayIdx()));
        } catch(Exception e) {
        }

    }
}
