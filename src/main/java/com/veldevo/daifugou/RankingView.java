/*
 * Draws an animated ranking result screen: a column of user rows around the player, the player's
 * rank point, total rank, the change in each, a title change and GP, with sound effects. One
 * shared instance holds all state. Setters store the draw helper, window size and texture slots,
 * resetResultState clears per-run state, and setResultParam, setShogoParam and setGP supply the
 * values. createRankingUser builds the rows, then resultStateUpdate runs once per frame, or
 * drawRecordRank draws a still view. Each frame, resultStateUpdate switches visibility and
 * animation flags at fixed frame numbers. The draw helpers read those flags and the frame count,
 * split numbers into digits with calcPos, and draw sprites from rankTextureInfo at offsets from
 * the window centre.
 */
package com.veldevo.daifugou;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsImage;
import com.veldevo.BsSDK.Point;
import com.veldevo.BsSDK.Rectangle;
import com.veldevo.googleplay.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class RankingView {
	private final String TAG = "RankingView";

		private Main.BsDrawEx				m_bsDrawEx = null;
		private Handler						mHandler = null;
		private Main						m_Main = null;
		private SoundPool					rankSEPool = null;
		private Context						mContext = null;

		private Main.Avatar[]				mAvatar = null;


	/**
	 * Window size from setWindowSize; half of each is the origin that getDrawCenterX and
	 * getDrawCenterY add every offset to.
	 */
	private int windowX;
	private int windowY;

	/**
	 * Indices into rankTextureInfo, one per sprite rectangle; DrawRankImage reads
	 * rankTextureInfo[id], so the table order must follow these numbers. Each digit group is ten
	 * consecutive IDs, so adding a digit 0-9 to the _0 ID picks that digit's sprite.
	 */
	public static final int IMG_ID_BACK							= 0;
	public static final int IMG_ID_BOY_1						= 1;
	public static final int IMG_ID_BOY_2						= 2;
	public static final int IMG_ID_BOY_3						= 3;
	public static final int IMG_ID_BOY_4						= 4;
	public static final int IMG_ID_BOY_5						= 5;
	public static final int IMG_ID_GIRL_1						= 6;
	public static final int IMG_ID_GIRL_2						= 7;
	public static final int IMG_ID_GIRL_3						= 8;
	public static final int IMG_ID_GIRL_4						= 9;
	public static final int IMG_ID_GIRL_5						= 10;
	public static final int IMG_ID_NAME_BACK					= 11;
	public static final int IMG_ID_RANKINGS_HIDDEN			= 12;
	public static final int IMG_ID_RANK_TXT01					= 13;
	public static final int IMG_ID_TITLE						= 14;
	//ポイント下数字
	public static final int IMG_ID_POINT_NUMBER_DOWN_0			= 15;
	public static final int IMG_ID_POINT_NUMBER_DOWN_1			= 16;
	public static final int IMG_ID_POINT_NUMBER_DOWN_2			= 17;
	public static final int IMG_ID_POINT_NUMBER_DOWN_3			= 18;
	public static final int IMG_ID_POINT_NUMBER_DOWN_4			= 19;
	public static final int IMG_ID_POINT_NUMBER_DOWN_5			= 20;
	public static final int IMG_ID_POINT_NUMBER_DOWN_6			= 21;
	public static final int IMG_ID_POINT_NUMBER_DOWN_7			= 22;
	public static final int IMG_ID_POINT_NUMBER_DOWN_8			= 23;
	public static final int IMG_ID_POINT_NUMBER_DOWN_9			= 24;
	//ポイント上数字
	public static final int IMG_ID_POINT_NUMBER_UP_0			= 25;
	public static final int IMG_ID_POINT_NUMBER_UP_1			= 26;
	public static final int IMG_ID_POINT_NUMBER_UP_2			= 27;
	public static final int IMG_ID_POINT_NUMBER_UP_3			= 28;
	public static final int IMG_ID_POINT_NUMBER_UP_4			= 29;
	public static final int IMG_ID_POINT_NUMBER_UP_5			= 30;
	public static final int IMG_ID_POINT_NUMBER_UP_6			= 31;
	public static final int IMG_ID_POINT_NUMBER_UP_7			= 32;
	public static final int IMG_ID_POINT_NUMBER_UP_8			= 33;
	public static final int IMG_ID_POINT_NUMBER_UP_9			= 34;
	//ランク上下数字
	public static final int IMG_ID_RANK_NUMBER02_DOWN_0			= 35;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_1			= 36;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_2			= 37;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_3			= 38;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_4			= 39;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_5			= 40;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_6			= 41;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_7			= 42;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_8			= 43;
	public static final int IMG_ID_RANK_NUMBER02_DOWN_9			= 44;

	public static final int IMG_ID_RANK_NUMBER02_UP_0			= 45;
	public static final int IMG_ID_RANK_NUMBER02_UP_1			= 46;
	public static final int IMG_ID_RANK_NUMBER02_UP_2			= 47;
	public static final int IMG_ID_RANK_NUMBER02_UP_3			= 48;
	public static final int IMG_ID_RANK_NUMBER02_UP_4			= 49;
	public static final int IMG_ID_RANK_NUMBER02_UP_5			= 50;
	public static final int IMG_ID_RANK_NUMBER02_UP_6			= 51;
	public static final int IMG_ID_RANK_NUMBER02_UP_7			= 52;
	public static final int IMG_ID_RANK_NUMBER02_UP_8			= 53;
	public static final int IMG_ID_RANK_NUMBER02_UP_9			= 54;
	//ランキング
	public static final int IMG_ID_RANKING_NUMBAR01_0			= 55;
	public static final int IMG_ID_RANKING_NUMBAR01_1			= 56;
	public static final int IMG_ID_RANKING_NUMBAR01_2			= 57;
	public static final int IMG_ID_RANKING_NUMBAR01_3			= 58;
	public static final int IMG_ID_RANKING_NUMBAR01_4			= 59;
	public static final int IMG_ID_RANKING_NUMBAR01_5			= 60;
	public static final int IMG_ID_RANKING_NUMBAR01_6			= 61;
	public static final int IMG_ID_RANKING_NUMBAR01_7			= 62;
	public static final int IMG_ID_RANKING_NUMBAR01_8			= 63;
	public static final int IMG_ID_RANKING_NUMBAR01_9			= 64;

	public static final int IMG_ID_RANKING_NUMBAR02_0			= 65;
	public static final int IMG_ID_RANKING_NUMBAR02_1			= 66;
	public static final int IMG_ID_RANKING_NUMBAR02_2			= 67;
	public static final int IMG_ID_RANKING_NUMBAR02_3			= 68;
	public static final int IMG_ID_RANKING_NUMBAR02_4			= 69;
	public static final int IMG_ID_RANKING_NUMBAR02_5			= 70;
	public static final int IMG_ID_RANKING_NUMBAR02_6			= 71;
	public static final int IMG_ID_RANKING_NUMBAR02_7			= 72;
	public static final int IMG_ID_RANKING_NUMBAR02_8			= 73;
	public static final int IMG_ID_RANKING_NUMBAR02_9			= 74;
	//レート
	public static final int IMG_ID_RATE_NUMBER_0				= 75;
	public static final int IMG_ID_RATE_NUMBER_1				= 76;
	public static final int IMG_ID_RATE_NUMBER_2				= 77;
	public static final int IMG_ID_RATE_NUMBER_3				= 78;
	public static final int IMG_ID_RATE_NUMBER_4				= 79;
	public static final int IMG_ID_RATE_NUMBER_5				= 80;
	public static final int IMG_ID_RATE_NUMBER_6				= 81;
	public static final int IMG_ID_RATE_NUMBER_7				= 82;
	public static final int IMG_ID_RATE_NUMBER_8				= 83;
	public static final int IMG_ID_RATE_NUMBER_9				= 84;

	public static final int IMG_ID_RANK_NUMBER01_0				= 85;
	public static final int IMG_ID_RANK_NUMBER01_1				= 86;
	public static final int IMG_ID_RANK_NUMBER01_2				= 87;
	public static final int IMG_ID_RANK_NUMBER01_3				= 88;
	public static final int IMG_ID_RANK_NUMBER01_4				= 89;
	public static final int IMG_ID_RANK_NUMBER01_5				= 90;
	public static final int IMG_ID_RANK_NUMBER01_6				= 91;
	public static final int IMG_ID_RANK_NUMBER01_7				= 92;
	public static final int IMG_ID_RANK_NUMBER01_8				= 93;
	public static final int IMG_ID_RANK_NUMBER01_9				= 94;

	public static final int IMG_ID_POINT_TXT01					= 95;
	public static final int IMG_ID_POINT_TXT02					= 96;

	public static final int IMG_ID_RANK_TITLE					= 97;
	public static final int IMG_ID_RANK_TXT02_01				= 98;
	public static final int IMG_ID_RANK_TXT02_02				= 99;
	public static final int IMG_ID_RANKING_BACK_01				= 100;
	public static final int IMG_ID_RANKING_BACK_02				= 101;
	public static final int IMG_ID_RANKING_TXT01				= 102;
	public static final int IMG_ID_RANKING_TXT02				= 103;
	public static final int IMG_ID_RATE_PT						= 104;
	public static final int IMG_ID_RATE_TXT						= 105;
	public static final int IMG_ID_RANKING_GP					= 106;
	public static final int IMG_ID_RANKING_GP_0					= 107;
	public static final int IMG_ID_RANKING_GP_1					= 108;
	public static final int IMG_ID_RANKING_GP_2					= 109;
	public static final int IMG_ID_RANKING_GP_3					= 110;
	public static final int IMG_ID_RANKING_GP_4					= 111;
	public static final int IMG_ID_RANKING_GP_5					= 112;
	public static final int IMG_ID_RANKING_GP_6					= 113;
	public static final int IMG_ID_RANKING_GP_7					= 114;
	public static final int IMG_ID_RANKING_GP_8					= 115;
	public static final int IMG_ID_RANKING_GP_9					= 116;
	public static final int IMG_ID_RANKING_GP_PLUS				= 117;


	// ステート//
	public static final int							STATE1							= 10;	// ランキング枠スライドステート//
	/**
	 * STATE and RESULT_STATE values are resultFrame numbers at which resultStateUpdate switches
	 * steps, compared with == or >, so each switch fires on one exact frame.
	 */
	public static final int							STATE2							= 50;	// 枠調整ステート//
	public static final int							STATE3							= 70;  // 枠調整２//
	public static final int							STATE4							= 99;  // 枠調整終了ステート//


	/**
	 * Frame plan: rows scroll 10-99, the player slides in 100-111, total rank digits lock from
	 * 111, its change shows 170-200, rank point digits spin from 203, its change shows 291-319,
	 * the title step runs from 329, GP fades in from 374 and the win or lose sound plays at 399.
	 */
	public static final int							RESULT_STATE1					= 100;	// キャラクタ１スライドステート//
	public static final int							RESULT_STATE2					= 111;	// 総ランク数ルーレットステート//
	public static final int							RESULT_STATE3					= 161;	// 総ランク数ステート//
	public static final int							RESULT_STATE4					= 170;	// 総ランク差数ルーレットステート//
	public static final int							RESULT_STATE5					= 201;	// 総ランク差数ステート//
	public static final int							RESULT_STATE6					= 203;	// ランクポイントルーレットステート//
	public static final int							RESULT_STATE7					= 282;	// ランクポイントステート//
	public static final int							RESULT_STATE8					= 291;	// ランクポイント差数ルーレットステート//
	public static final int							RESULT_STATE9					= 320;	// ランクポイント差数ステート//
	public static final int							RESULT_STATE10					= 329;	// 勝ち負け称号描画または描画後演出ステート//
	public static final int							RESULT_STATE11					= 348;	// 称号変更描画ステート//
	public static final int							RESULT_STATE12					= 369;	// 称号変更後演出ステート//
	public static final int							RESULT_STATE13					= 374;	// GP描画ステート//
	public static final int							RESULT_STATE14					= 399;  // GP描画後演出ステート//
	public static final int							ROLE_STATEEND					= 99;	// サテート終了//

	/**
	 * Index of the player's row in rankUserList. createRankingUser sets it to the number of upper
	 * entries, so it is also the player's name row in the name texture.
	 */
	private int playerIndex = 7;	//プレイヤー位置//

	/**
	 * Frame at which the current digit reveal, title effect or GP fade started; the draw helpers
	 * subtract it from resultFrame to time each step.
	 */
	private int									countAnimStartFrame				= 0;
	/**
	 * Set by setResultParam: 1 when the rank point did not fall, -1 when it fell. It signs the row
	 * scroll, picks up or down sprites and the drift direction. It stays 0 until setResultParam
	 * runs, and at 0 the rows do not scroll.
	 */
	private int winORlose = 0;

	//SE
	private static final int							SE_DRUMROLE						= 0;	// 太鼓//
	private static final int							SE_TUM							= 1;	// 太鼓・叩//
	private static final int							SE_BARRAGE						= 2;	// バラエティ//
	private static final int							SE_CHARIN						= 3;	// ちゃりん//
	private static final int							SE_WIN							= 4;	// ワイワイ//
	private static final int							SE_LOSE							= 5;	// パッとしない//
	private static final int							SE_BELL							= 6;	// ベル//

	private HashMap<Integer, Integer>             	rankSEMap;

	/**
	 * The SE_* constants index this list by position, so SE_BELL (6) plays the seventh clip.
	 */
	private int[] rankingSElist = new int[]
			{
			    R.raw.drumrole,
			    R.raw.tum,
			    R.raw.barrage,
			    R.raw.charin,
			    R.raw.win,
			    R.raw.lose,
			    R.raw.spin,
			};

	/**
	 * Creates a fresh pool and maps each list index to the sound ID that load returns, which is
	 * what play needs.
	 */
	private void loadRankingSE()
	{
		// The pool allows as many simultaneous streams as there are clips. SoundPool loads
		// asynchronously, so a clip played before its load completes is not heard.
		rankSEPool = new SoundPool(rankingSElist.length, AudioManager.STREAM_MUSIC, 100);
		rankSEMap = new HashMap<>();

		for (int i = 0; i < rankingSElist.length; i++) {
			rankSEMap.put(i, rankSEPool.load(mContext, rankingSElist[i], 1));
			Logger.info(TAG, "LoadSE:" + i + "  windowX:" + windowX);
		}
	}

	private void releaseRankingSE()
	{
		if (rankSEPool != null) {
			// Nulling the pool makes playRankSE do nothing until loadRankingSE runs again.
			rankSEPool.release();
			rankSEPool = null;
		}
	}

	private void playRankSE(int idx)
	{
		if (rankSEPool != null) {
			Logger.info(TAG, "PlaySE idx:" + idx);
			// The map value is unboxed to int, so an index with no entry (only 0-6 are loaded)
			// would throw NullPointerException. Plays at full volume on both sides, priority 0, no
			// loop, normal rate.
			rankSEPool.play(rankSEMap.get(idx), 1, 1, 0, 0, 1);
		}
	}

	/**
	 * Slot numbers stored by setTextureID under "name", "menu" and "ranking". Every lookup unboxes
	 * the Integer, so setTextureID must run before any load or draw.
	 */
	private HashMap<String, Integer>			textureInfo						= new HashMap<String, Integer>();

	/**
	 * Visible flags decide whether a part is drawn this frame. resultStateUpdate sets them on
	 * fixed frames, and resetVisibleFlag clears them.
	 */
	private boolean		rankPointVisible;					// ランクポイント描画フラグ//
	private boolean		totalRankVisible;					// 総ランク数描画フラグ//
	private boolean		rankPointUpDownVisible;			// ランクポイント差数描画フラグ//
	private boolean		totalUpDownVisible;				// 総ランク差数描画フラグ//
	private boolean		gpVisible;						// GP描画フラグ//

	/**
	 * Anim flags decide whether a shown part is still animating (spinning digits, scrolling rows,
	 * fading GP); resetAnimationFlag clears them.
	 */
	private boolean		rankPointAnim					= false;// ランクポイント回転描画フラグ//
	private boolean		totalRankAnim					= false;// 総ランク数回転描画フラグ//
	private boolean		userRankAnim					= false;// ランキング延長フラグ//
	private boolean		playerSlideAnim				= false;  // プレイヤーのランキングスライドフラグ//
	private boolean		shogoAnim					= false;
	private boolean gpAnim						= false;

	private int		avatarPlayerIdx;

	private int 		appID;


	/**
	 * Pixels per frame. While userRankAnim is set, every row moves this far vertically, times
	 * winORlose; while playerSlideAnim is set, only the player's row moves this far to the right.
	 */
	private int 	userRankMove;	// ランキング移動切り替え用//

	/**
	 * Digit buffers filled by calcPos, index 0 holding the ones digit; each is rewritten just
	 * before it is drawn.
	 */
	private int nRankPoint[]=new int[8];			// ランクポイント//
	private int nRankData[]=new int[8];
	private int nTotalData[]=new int[8];
	private int nRankPointUpDown[]=new int[8];
	private int nTotalRankUpDown[]=new int[8];

	private int nGP[]=new int[8];

	private boolean shogoVisible;//称号の変更

	//ランキング画像用定数//

	private static final int						HIDDEN_BLOCK_TOP_POS_X			= 95;
	/**
	 * Rows are drawn only while their y offset lies between -184 and 123 from the centre;
	 * drawRankingHidden draws masks at these two heights.
	 */
	private static final int						HIDDEN_BLOCK_TOP_POS_Y			= -184;
	private static final int						HIDDEN_BLOCK_UNDER_POS_Y		= 123;
	private static final int						USER_BLOCK_CENTER_X				= 92;
	private static final int						USER_BLOCK_CENTER_Y				= -32;
	private static final int						USER_BLOCK_NUM					= 15;
	/**
	 * Number of row slots above the player. createRankingUser shifts a shorter upper list down by
	 * the missing slots, so the player's row always lands at the same height.
	 */
	private static final int						USER_BLOCK_UDNUM				= 7;

	/**
	 * Each name occupies a 22 px row of the name texture at y = 1 + 22 × list index, written and
	 * read from x 256.
	 */
	private static final int						USER_NAME_HEIGHT				= 22;
	private static final int						USER_NAME_XOFF					= 256;

	private static final int						NAME_POS_X						= -117;
	private static final int						NAME_POS_Y						= 64;
	private static final int						RATE_POS_X						= 17;
	private static final int						RATE_POS_Y						= -255;
	private static final int						RANKPOINT_UPDOWN_POSX			= 50;
	private static final int						RANKPOINT_UPDOWN_POSY			= -278;
	private static final int						TOTALRANK_UPDOWN_POSX			= 0;
	private static final int						TOTALRANK_UPDOWN_POSY			= 133;

    private static final int						TOTALRANK_NUM_POS_X				= 98;
    private static final int						TOTALRANK_NUM_POS_Y				= 178;

	private static final int						FONT_RANK_POS_X					= 146;
	private static final int						FONT_RANK_POS_Y					= 187;

    private static final int						TOTALRANK_TEXT_POS_X			= 0;
    private static final int						TOTALRANK_TEXT_POS_Y			= 115;
	//プレイヤー//
	private static final int						USER_BLOCK_MARGIN				= 78;
	private static final int						USER_BLOCK_PLAYER_START			= -508;
	//画像データ表示位置変数//

	private static final int						RATE_PT_POS_X					= 190;
	private static final int						RATE_PT_POS_Y					= -255;

	private static final int						RATE_NUM_POS_X					= 157;
	private static final int						RATE_NUM_POS_Y					= -255;

	private static final int						avtPosX							= -117;
	private static final int						avtPosY							= 60;

	private static final int						GP_NUM_POSX		=61;
	private static final int						GP_NUM_POSY		=246;

	private static final int						GP_IMG_POSX		=-48;
	private static final int						GP_IMG_POSY		=246;

	private static final int basePosY = -40;
	private static final int rankImgPosX = 90;
	private static final int rankImgPosY = basePosY -182;
	private static final int rankChangePosX = 96;
	private static final int rankChangePosY = basePosY -186;

	private int gp;//GP//

	private static final int RECORD_MAX_NUM = 8;

	////そのたデータ//

	private float smal= 0.0f;
	private float acc;											// 回転加算値//
	private float alpha;

	private float totalRankScale;

    private int resultFrame;										//フレーム数//
	private int rankingFrame;
	private int totalPlayer;									// プレイヤー合計//
	private int totalRank;										// 総ランク数//
	private int rankPoint;										// ランクポイント//
	private int totalRankBefore;								// 総ランク数ひとつ前//
	private int rankPointBefore;								// ランクポイントひとつ前//
	private int nameWidth;

	private int animLocalState = 0;
	Random rnd = new Random();			// 乱数//

	private int										shogoNum;						// 称号番号
	private int										shogoNumBef;
	private int										shogoWidth;
	private int										shogoHeight;

	private int max_textureID;
	private int max_textureImg;

	// 称号名の構造体//
	Rectangle				shogoInfo;

	/**
	 * Frame the next resultStateUpdate call will run. It counts calls since resetResultState, plus
	 * the jump to 368 when the title step is skipped.
	 */
	public int getResultFrame()
	{
		return resultFrame;
	}


	/**
	 * Single instance created when the class loads. All screen state lives in its fields and
	 * carries over between uses; resetResultState clears only the per-run part.
	 */
	private static final RankingView self = new RankingView();
	public static RankingView get(){
		return self;
	}

	/**
	 * Keeps the avatar array by reference. drawAvater and the player's row index it with 0 or
	 * avatarPlayerIdx.
	 */
	public void initialize(Main bsMain, Main.BsDrawEx bsDraw, Context context, Main.Avatar[] avt, int id)
	{
		m_bsDrawEx = bsDraw;
		m_Main = bsMain;
		mContext = context;
		mAvatar = avt;
		appID = id;
	}

	/**
	 * Leaves mAvatar as it was. While mAvatar is null, drawAvater draws nothing and the player's
	 * row uses a random icon.
	 */
	public void initialize(Main bsMain, Main.BsDrawEx bsDraw, Context context, int id)
	{
		m_bsDrawEx = bsDraw;
		m_Main = bsMain;
		mContext = context;
		appID = id;
	}

	public void onDestroy()
	{
		releaseRankingSE();
	}

	public void setWindowSize(int x, int y)
	{
		windowX = x;
		windowY = y;
	}

	/**
	 * The stored slot numbers index the caller's BsImage array and are passed to setTexture.
	 */
	public void setTextureID(int nameID, int menuID, int shougou, int rankingID, int max, int max_num)
	{
		textureInfo.put("name", nameID);
		textureInfo.put("menu", menuID);
		textureInfo.put("ranking", rankingID);
		shogoIdx = shougou;
		max_textureID = max;
		max_textureImg = max_num;

		if (Logger.isEnable()) {
			Logger.info(TAG, "setTextureID name" + nameID + "mebu" + menuID + "ranking" + rankingID + "maxImg" + max + "max_num" + max_num);
		}
	}

	/**
	 * Builds the ranking texture only when its slot is empty. Any exception is logged and leaves
	 * the slot null, so a later call tries again.
	 */
	public void loadRankingImage(BsImage[] img, int rankingImage)
	{
		int rankID = textureInfo.get("ranking");
		if (img[rankID] == null) {						// まだ作っていない//
			Logger.info(TAG, "LOADING　RANKING IMAGE...");
			try {
				byte[] i_buf = BsFile.loadZipResource(rankingImage);
				img[rankID] = BsImage.createCompressedTexture(i_buf, 0, i_buf.length);
			} catch (Exception e) {
				Logger.info(TAG, "LoadParam CreateRankingImage Error" + e);
			}
		}
	}

	/**
	 * Rows in top-to-bottom order: upper users, the player at playerIndex, then lower users. The
	 * list index also gives each row's name position in the name texture.
	 */
	private List<RankingUser> rankUserList					= new ArrayList<>();						// 表示ユーザーリスト//

	private String[] devUserName = {"富士","隼","瑞穂","桜","朝風","銀河","出雲","紀伊","天城","ゆめ"};
	private int[] devUserRank = {1491,1492,1493,1494,1495,1496,1497,1498,1499,1501};
	private int[] devUserGen = {0,0,1,1,0,0,0,1,1,1};//0=男,1=女

	/**
	 * One row. playerType 1 marks the player's row, which gets its own banner and digit set; 0
	 * marks any other row; -1 is never drawn.
	 */
	private class RankingUser {
		private String name;			// 名前//
		public int nameWidth;
		private int rank;			// ランキング//
		private int gender;			// 性別//
		private int xPos;			// X座標//
		private int yPos;			// Y座標//
		private int nRank[]=new int[8];
		private int playerType = 0;

		public int texOffset;
		private int myRankNumID;
		private int myBunnerID;
		private int myAvtRandNum;

		public RankingUser(String name, int rank, int gender, int playerType)
		{
			this.name = name;
			this.rank = rank;
			this.gender = gender;
			this.playerType = playerType;
			// Icon ID 1-10 (IMG_ID_BOY_1 to IMG_ID_GIRL_5) is chosen once here, so a row keeps the
			// same icon every frame.
			myAvtRandNum = rnd.nextInt(10) +1;
			if(playerType == 1){

				myBunnerID = IMG_ID_RANKING_BACK_02;
				myRankNumID = IMG_ID_RANKING_NUMBAR02_0;
			}else{
				myBunnerID = IMG_ID_RANKING_BACK_01;
				myRankNumID =IMG_ID_RANKING_NUMBAR01_0;
			}
		}

		public void setPos(int x, int y)
		{
			xPos = x;
			yPos = y;
		}

		public void movePos(int x, int y)
		{
			xPos += x;
			yPos += y;
			if (Logger.isEnable()) {
				Logger.info(TAG, "name" + name + "xPOS" + xPos + "movex" + x + "yPOS" + yPos + "movey" + y);
			}
		}

		public boolean isHidden()
		{
			// Tests only y against the visible band; draw checks x separately.
			return (yPos < HIDDEN_BLOCK_TOP_POS_Y || HIDDEN_BLOCK_UNDER_POS_Y < yPos);
		}

		public void draw()
		{
			// The x test keeps the player's row hidden at its start position of -508 until the
			// first slide frame moves it to -458.
			if (isHidden() || xPos < -480 ||playerType==-1) {
				return;
			}
			m_bsDrawEx.setTexture(textureInfo.get("ranking"), 1024.0f);
			m_bsDrawEx.setAlpha(1.0f);


			int rankID = textureInfo.get("ranking");
			int myxPos = getDrawCenterX(xPos);
			int myyPos = getDrawCenterY(yPos);
			// The row's rank is split into its own digit buffer on every draw.
			int nPlace = calcPos(nRank, rank);
			DrawRankImage(rankID, myBunnerID, myxPos, myyPos, Anchor.ANCHOR_CENTER.getInt());

			if (playerType!=1 || mAvatar == null){
				DrawRankImage(rankID, myAvtRandNum, myxPos-75, myyPos, Anchor.ANCHOR_CENTER.getInt());
			}else{
				// Given avatars, the player shows the avatar face instead of a random icon. The
				// pending batch is flushed before and after, and the ranking texture is rebound,
				// because the face draw uses its own texture.
				m_bsDrawEx.render(Main.getGL());
				mAvatar[avatarPlayerIdx].DrawMiniFace(myxPos-75, myyPos);
				m_bsDrawEx.render(Main.getGL());
				m_bsDrawEx.setTexture(textureInfo.get("ranking"), 1024.0f);
			}
			// Moves from the banner centre to its lower-right corner, less 10 px; the 225×74
			// banner gives +102 and +27. The label and digits are anchored lower-right and stack
			// leftward from there.
			myxPos += rankTextureInfo[myBunnerID].w / 2 - 10;
			myyPos += rankTextureInfo[myBunnerID].h / 2 - 10;
			// (TXT01 + 1) - playerType picks IMG_ID_RANKING_TXT01 for the player (1) and
			// IMG_ID_RANKING_TXT02 for other rows (0).
			DrawRankImage(rankID, (IMG_ID_RANKING_TXT01 + 1) - playerType, myxPos, myyPos, Anchor.ANCHOR_LOWERRIGHT.getInt());
			// Steps past the label using TXT02's width; both label sprites are 18 px wide.
			myxPos -= rankTextureInfo[IMG_ID_RANKING_TXT02].w + 1;
			// Digits run right to left from the ones digit, each 11 px (10 px sprite plus 1) left
			// of the last. myRankNumID plus the digit picks from the row's digit set.
			for (int i = 0; i < 8 && i <= nPlace; i++) {
				DrawRankImage(rankID, myRankNumID +  nRank[i], myxPos, myyPos, Anchor.ANCHOR_LOWERRIGHT.getInt());
				myxPos -= rankTextureInfo[IMG_ID_RANKING_NUMBAR01_0].w + 1;
			}

			//  文字列を描画する//
			m_bsDrawEx.render(Main.getGL());
			m_bsDrawEx.setTexture(textureInfo.get("name"), 512.0f);
			m_bsDrawEx.setAlpha(1.0f);
			// Source is (256, texOffset) in the name texture, nameWidth wide and 22 tall, which is
			// where createRankingUser wrote this name.
			m_bsDrawEx.draw(getDrawCenterX(xPos)+20, getDrawCenterY(yPos) - 10, 256, texOffset, nameWidth, USER_NAME_HEIGHT, Anchor.ANCHOR_CENTER.getInt());
			m_bsDrawEx.render(Main.getGL());

		}
	}

	/**
	 * upper and downer hold [name, rank, gender] arrays. Builds a new 512 name texture and appends
	 * one row per entry, with the player's row between the two lists. It does not clear
	 * rankUserList, so resetResultState must run first. It reads totalRank and winORlose, so
	 * setResultParam must run before it.
	 */
	public void createRankingUser(BsImage[] img, String name, JSONArray upper, JSONArray downer)
	{
		int nameID = textureInfo.get("name");
		// adjust1 + playerIndex is 7 for any upper count, so the player's row lands at y -110 + 7
		// × 78 = 436. With 3 upper users, adjust1 is 4, upper rows start at 202, and the player is
		// at 202 + 3 × 78 = 436.
		int adjust1 = USER_BLOCK_UDNUM - upper.length();
		int basePosY = USER_BLOCK_CENTER_Y - USER_BLOCK_MARGIN;
		// ゲストの場合は表示名を置き換える
		if (name.startsWith("ゲスト")) {
			name = "あなた";
		}
		String name0 = "";
		int rank = 0;
		int gen = 0;
		// The player's slot equals the number of upper entries.
		playerIndex = upper.length();

		if (Logger.isEnable()) {
			Logger.info(TAG, "createUserBlock nameID:" + nameID + " adjust:" + adjust1);
		}

		// The previous name texture is released before a new one replaces it in the same slot.
		if (img[nameID] != null) {
			img[nameID].release();
		}
		img[nameID] = BsImage.createImage(512);

		basePosY += adjust1 * USER_BLOCK_MARGIN;
		int i;
		for (i = 0; i < upper.length(); i++) {
			try {
				JSONArray user = upper.getJSONArray(i);
				name0 = user.getString(0);
				rank = user.getInt(1);
				gen = user.getInt(2);
			} catch (JSONException e) {
				Logger.info(TAG, "LoadParam CreateRankingUsers JSONError" + e);
			}
			// Empty, single-space and over-seven-character names are shown as "no name".
			if (name0.length() == 0 || name0.equals(" ") || name0.length() > 7) {
				name0 = "no name";
			}
			RankingUser data = new RankingUser(name0, rank, gen,0);
			// setSubImage writes the name at row 1 + 22 × i and returns the width drawn, which is
			// kept as the row's source width.
			data.nameWidth = img[nameID].setSubImage(name0, 256, 1 + i * USER_NAME_HEIGHT, USER_NAME_HEIGHT, 0, 0, 0, true);
			data.texOffset = 1 + i * USER_NAME_HEIGHT;
			data.setPos(USER_BLOCK_CENTER_X, basePosY + i * USER_BLOCK_MARGIN);
			rankUserList.add(data);
		}




		// The player's row shows totalRank as its rank.
		RankingUser playerData = new RankingUser(name, totalRank, 0, 1);
		playerData.nameWidth = img[nameID].setSubImage(name, 256, 1 + playerIndex * USER_NAME_HEIGHT, USER_NAME_HEIGHT, 0, 0, 0, true);
		playerData.texOffset = 1 + playerIndex * USER_NAME_HEIGHT;
		playerData.setPos(USER_BLOCK_PLAYER_START, basePosY + playerIndex * USER_BLOCK_MARGIN);
		rankUserList.add(playerData);

		// Moves past the player's row, so the lower rows start at -110 + 8 × 78 = 514, one row
		// below the player, whatever the upper count.
		basePosY += (playerIndex + 1) * USER_BLOCK_MARGIN;

		for (i = 0; i < downer.length(); i++) {
			try {
				JSONArray user = downer.getJSONArray(i);
				name0 = user.getString(0);
				rank = user.getInt(1);
				gen = user.getInt(2);
			} catch (JSONException e) {
				Logger.info(TAG, "LoadParam CreateRankingUsers JSONError" + e);
			}
			if (name0.length() == 0 || name0.equals(" ") || name0.length() > 7) {
				name0 = "no name";
			}
			RankingUser data = new RankingUser(name0, rank, gen,0);
			// Lower rows continue the name texture after the player's row, at index playerIndex +
			// 1 + i.
			data.nameWidth = img[nameID].setSubImage(name0, 256, 1 + (playerIndex + 1 + i) * USER_NAME_HEIGHT, USER_NAME_HEIGHT, 0, 0,0, true);
			data.texOffset = 1 + (playerIndex + 1 + i) * USER_NAME_HEIGHT;
			data.setPos(USER_BLOCK_CENTER_X, basePosY + i * USER_BLOCK_MARGIN);
			rankUserList.add(data);
		}

		// After a win, every row starts 12 × 78 = 936 px higher, and the scroll then moves rows
		// down. The 470 px scroll leaves the player at 436 - 936 + 470 = -30; after a fall the
		// rows scroll up, ending at 436 - 470 = -34.
		if (winORlose == 1)
		{
			for (i = 0; i < rankUserList.size(); i++)
			{
				rankUserList.get(i).movePos(0, -12 * USER_BLOCK_MARGIN);
			}

		}
	}

	/**
	 * Rewrites every name at row 1 + 22 × list index, which matches each row's texOffset because
	 * the list order is the order the names were first written. Widths are not recomputed; each
	 * row keeps its nameWidth.
	 */
	public void reloadNameTexture(BsImage[] img)
	{
		if (rankUserList == null) {
			return;
		}
		RankingUser data;
		int nameID = textureInfo.get("name");
		if (img[nameID] != null) {
			img[nameID].release();
		}
		img[nameID] = BsImage.createImage(512);
		for (int i = 0; i < rankUserList.size(); i++) {
			data = rankUserList.get(i);
			img[nameID].setSubImage(data.name, 256, 1 + i * USER_NAME_HEIGHT, USER_NAME_HEIGHT, 0, 0, 0, true);
		}
	}

	public void resetVisibleFlag()
	{
		rankPointVisible = false;
		totalRankVisible = false;
		rankPointUpDownVisible = false;
		totalUpDownVisible = false;
		shogoVisible = false;
		gpVisible = false;
	}

	public void resetAnimationFlag()
	{
		rankPointAnim = false;
		playerSlideAnim = false;
		totalRankAnim = false;
		shogoAnim = false;
		userRankAnim = false;
		gpAnim = false;
	}

	/**
	 * Starts a new run: clears flags, restarts the frame count at 0, reloads the sound effects and
	 * empties the rows. acc 0.9 is the per-call drift and fade factor in movePointUpDown.
	 * winORlose and the values from setResultParam, setShogoParam and setGP are left as they are.
	 */
	public void resetResultState()
	{
		resetAnimationFlag();
		resetVisibleFlag();
		totalRankScale = 2.1f;
		acc = 0.9f;
		alpha = 1.0f;
		animLocalState = 0;
		releaseRankingSE();
		loadRankingSE();
		rankUserList.clear();
		Arrays.fill(nGP,0);
		Arrays.fill(nRankData,0);
        resultFrame = 0;

	}

	/**
	 * avtID picks the mAvatar entry used for the player's row icon and, with appID 3, for the full
	 * avatar.
	 */
	public void setResultParam(int rankPt, int RankPointBef, int total, int totalBef, int totalP, int avtID)
	{
		rankPoint = rankPt;
		rankPointBefore = RankPointBef;
		totalRank = total;
		totalRankBefore = totalBef;
		totalPlayer = totalP;
		avatarPlayerIdx = avtID;
		Logger.info(TAG, "LoadParam rankPointNOW:" + rankPoint + "  rankPointBefore:" + rankPointBefore + "totalRankNOW:" + totalRank + "totalRankBefore:" + totalRankBefore);
		// An unchanged rank point counts as a win (1).
		if (rankPoint < rankPointBefore) {
			winORlose = -1;
		} else {
			winORlose = 1;
		}
	}

	public void setResultParam(int rankPt, int RankPointBef, int total, int totalBef, int totalP)
	{
		setResultParam(rankPt, RankPointBef, total, totalBef, totalP, 0);
	}

	public void setGP(int GP)
	{
		gp = GP;
	}

	/**
	 * For rows built after a win, moving them down 468 puts the player at 436 - 936 + 468 = -32,
	 * USER_BLOCK_CENTER_Y. The extra 600 px on x takes the player from -508 to 92. This is the end
	 * state of the animation, for drawRecordRank. It indexes playerIndex, so createRankingUser
	 * must have run.
	 */
	public void moveDefaultPos()
	{
		for (int i = 0; i < rankUserList.size(); i++) {
			rankUserList.get(i).movePos(0, 6 * USER_BLOCK_MARGIN);
		}
		rankUserList.get(playerIndex).movePos(600, 0);
	}

	private int shogoIdx;

	////////////////////////////////////////////////////////////////////////////////////
	// 称号用処理
	///////////////////////////////////////////////////////////////////////////////////////
	public void setShogoParam(int index, int indexBef, int w, int h, Rectangle s)
	{
		// resultStateUpdate compares index with indexBef at frame 329; equal values skip the title
		// step.
		shogoNum = index;
		shogoNumBef = indexBef;
		shogoWidth = w;
		shogoHeight = h;
		shogoInfo = s;
	}

	public void setShogoParam(int index, int indexBef)
	{
		setShogoParam(index, indexBef, 0, 0, null);
	}

	/**
	 * Runs one frame: applies the changes scheduled for the current resultFrame, draws every layer
	 * back to front, then increments resultFrame. Every schedule test compares against that single
	 * counter, so each step fires once per run, provided the method is called once per drawn frame
	 * from 0.
	 */
	public void resultStateUpdate()
	{
		if(resultFrame<450){
		Logger.info(TAG, "resultState = "+resultFrame);
		}

		if (resultFrame == STATE1) {
			userRankAnim = true;
			totalRankVisible = true;
            totalRankAnim = true;
			// rint(7.0) + 1 is 8 px a frame. Forty frames at 8 plus fifty at 3 scroll each row 470
			// px by frame 99.
			userRankMove = (int) Math.rint(7.0) + 1;
			playRankSE(SE_DRUMROLE); //drumrole
		} else if (resultFrame == STATE2) {
			userRankMove = (int) Math.rint(3.0);
		} else if (resultFrame == STATE3) {
			userRankMove = (int) Math.rint(3.0);
		} else if (resultFrame > STATE4) {
			// From frame 100 on the scroll is off; the exact-frame branches above are tested
			// first.
			userRankAnim = false;
		}

		if (resultFrame == RESULT_STATE1) {
			playerSlideAnim = true;
			// Frames 100 to 111 move the player's row 50 px each: -508 + 12 × 50 = 92.
			userRankMove = (int) Math.rint(50.0);
			playRankSE(SE_TUM); //tum
		} else if (resultFrame > RESULT_STATE2) {
			playerSlideAnim = false;
			userRankMove = 0;
		}

		// From frame 111, drawRankingTotal locks one digit every 8 frames, starting with the ones
		// digit and timed from countAnimStartFrame. Frame 161 ends the spin and shows the whole
		// number.
		if (resultFrame == RESULT_STATE2) {
			playRankSE(SE_BELL);
			countAnimStartFrame = resultFrame;
			animLocalState = 1;
		} else if (resultFrame == RESULT_STATE3) {
			totalRankAnim = false;
			animLocalState = 0;
		}


	////////////////////////////////////////////////
	//総ランク上下
		if (resultFrame == RESULT_STATE4) {
			totalUpDownVisible = true;
			playRankSE(SE_CHARIN); //charin
			// Restarts the drift. From frame 180, animLocalState 1 makes each movePointUpDown call
			// add 0.81 px of offset and multiply alpha by 0.9. drawRankingTotal reads the same
			// state only up to frame 160.
			smal= 0.0f;
			alpha = 1.0f;
		} else if (resultFrame == RESULT_STATE4 +10) {
			animLocalState = 1;
		} else if (resultFrame == RESULT_STATE5) {
			totalUpDownVisible = false;
			animLocalState = 0;
		}
		//////////////////////////////////////////////////
		//ランクポイント//
		if (resultFrame == RESULT_STATE6) {
			playRankSE(SE_BARRAGE);//barrage
			// Rank point digits appear one at a time from the right, each spinning 16 frames
			// before it locks; frame 282 shows the full number.
			countAnimStartFrame = resultFrame;
			rankPointVisible = true;
			rankPointAnim = true;

		} else if (resultFrame == RESULT_STATE7) {
			rankPointAnim = false;
		}

		if (resultFrame == RESULT_STATE8) {
			rankPointUpDownVisible = true;
			playRankSE(SE_CHARIN);//charin
			smal= 0.0f;
			alpha = 1.0f;
		} else if (resultFrame == RESULT_STATE8 +10) {
			animLocalState = 1;
		} else if (resultFrame == RESULT_STATE9) {
			rankPointUpDownVisible = false;
		}

		//成長変化

		if (resultFrame == RESULT_STATE10) {
			// With no title change, or with appID 3, this call continues as frame 368 and the next
			// one runs 369. The title sound and title drawing are therefore skipped.
			if(shogoNum == shogoNumBef || appID == 3){
				resultFrame = RESULT_STATE12 - 1;
			}
		}

		if (resultFrame == RESULT_STATE10) {
				playRankSE(SE_TUM);//tum
		}else if(	resultFrame == RESULT_STATE11) {
				playRankSE(SE_CHARIN);//charin
				countAnimStartFrame = resultFrame;
				shogoVisible = true;
		}else if(	resultFrame == RESULT_STATE11 + 10) {

		}
		// GP fades in: alpha (resultFrame - 374) / 20 rises from 0 to 0.95, then gpAnim clears at
		// 394 and alpha is no longer set here.
		if (resultFrame == RESULT_STATE13) {
			countAnimStartFrame = resultFrame;
			playRankSE(SE_CHARIN);//charin
			gpVisible = true;
			gpAnim = true;
		} else if (resultFrame == RESULT_STATE13 + 20) {
			gpAnim = false;
		}
		if (resultFrame == RESULT_STATE14) {

			// winORlose 0 also plays the lose sound.
			if(winORlose == 1){
				playRankSE(SE_WIN);//win
			}else{
				playRankSE(SE_LOSE);//lose
			}
		}


		// Back to front: background, avatar, rows, masks over the band edges, fixed labels and the
		// player's name, then the numbers. Rows move before they are drawn, so a move shows in the
		// same frame.
		drawRankingBase();//後ろ//
		drawAvater();
		for (int i = 0; i < rankUserList.size(); i++)
		{
			// The scroll and the slide never overlap: the scroll ends at 99 and the slide starts
			// at 100. During the slide only the player's row moves.
			if (userRankAnim) {
				rankUserList.get(i).movePos(0, userRankMove * winORlose);
			}else if(playerSlideAnim && i == playerIndex){
				rankUserList.get(playerIndex).movePos(userRankMove, 0);
			}
			rankUserList.get(i).draw();
		}
		drawRankingHidden();
		drawRankingChar();

		if (rankPointVisible) drawRankingPoint(rankPoint);
		if (totalRankVisible) drawRankingTotal(totalRank,totalPlayer);
		if (rankPointUpDownVisible) movePointUpDown(0);
		if (totalUpDownVisible) movePointUpDown(1);
		if (shogoVisible){
			// Frames 348 to 357 draw the pulse effect; later frames draw the title alone.
			if(resultFrame<RESULT_STATE11 + 10){
				drawRankingShogoChange(true);//合成
			}else{
				drawRankingShogoChange(false);//変化
			}
		}

		if (gpVisible) drawRankingGP(1);

		// Sound effects are released at frame 600, which leaves the pool null, so playRankSE
		// plays nothing until resetResultState loads them again for the next run.
		if(resultFrame== 600){releaseRankingSE();}
		resultFrame ++;
	}

	//描画のみ//
	public void drawRecordRank()
	{
		// Draws the last state without moving rows or advancing resultFrame. The rank point and
		// total are shown in full when their Anim flags are clear, as after resetResultState. GP
		// is drawn without the plus sign.
		drawRankingBase();
    	drawAvater();
	for (int i = 0; i < rankUserList.size(); i++)
	{
		rankUserList.get(i).draw();
	}
	drawRankingHidden();
	 drawRankingChar();
	drawRankingPoint(rankPoint);
	drawRankingTotal(totalRank,totalPlayer);
	drawRankingGP(0);
	}



    /**
     * Draws IMG_ID_RANK_TXT01 with its upper-left corner at the window centre.
     */
    private void drawRankingTexture()
    {
		m_bsDrawEx.setTexture(textureInfo.get("ranking"), 1024.0f);
		m_bsDrawEx.setAlpha(1.0f);
		if (Logger.isEnable()) {
			Logger.info(TAG,"RANKINGID "+String.valueOf(textureInfo.get("ranking")));
		}
		DrawRankImage(textureInfo.get("ranking"), IMG_ID_RANK_TXT01, getDrawCenterX(0), getDrawCenterY(0), Anchor.ANCHOR_UPPERLEFT.getInt());
		m_bsDrawEx.render(Main.getGL());
	}

    /**
     * Centre-anchored background; the four-argument DrawRankImage uses ANCHOR_CENTER.
     */
    private void drawRankingBase()
    {
		m_bsDrawEx.setTexture(textureInfo.get("ranking"), 1024.0f);
		m_bsDrawEx.setAlpha(1.0f);
		DrawRankImage(textureInfo.get("ranking"), IMG_ID_BACK, getDrawCenterX(0), getDrawCenterY(0));
		m_bsDrawEx.render(Main.getGL());
	}

	/**
	 * Drawn after the rows, so the two masks cover rows that pass the top and bottom of the
	 * visible band.
	 */
	private void drawRankingHidden()
	{
		m_bsDrawEx.setTexture(textureInfo.get("ranking"), 1024.0f);
		m_bsDrawEx.setAlpha(1.0f);
		DrawRankImage(textureInfo.get("ranking"), IMG_ID_RANKINGS_HIDDEN, getDrawCenterX(HIDDEN_BLOCK_TOP_POS_X), getDrawCenterY(HIDDEN_BLOCK_TOP_POS_Y));
		DrawRankImage(textureInfo.get("ranking"), IMG_ID_RANKINGS_HIDDEN, getDrawCenterX(HIDDEN_BLOCK_TOP_POS_X), getDrawCenterY(HIDDEN_BLOCK_UNDER_POS_Y));

		m_bsDrawEx.render(Main.getGL());
	}

	/**
	 * appID picks the call: 0 uses Draw on the first avatar; 3 uses fullDraw on the player's
	 * avatar; any other value uses fullDraw on the first. The batch is rendered and cleared before
	 * the next layer.
	 */
	private void drawAvater(){
		if(mAvatar != null){
			if(appID == 0){
				mAvatar[0].SetDrawPos(getDrawCenterX(avtPosX), getDrawCenterY(avtPosY));
				mAvatar[0].Draw(true, 0);
			}else if(appID == 3){
				mAvatar[avatarPlayerIdx].SetFullDrawPos(getDrawCenterX(avtPosX), getDrawCenterY(avtPosY));
				mAvatar[avatarPlayerIdx].fullDraw(true, 0);
			}else{
				mAvatar[0].SetFullDrawPos(getDrawCenterX(avtPosX), getDrawCenterY(avtPosY));
				mAvatar[0].fullDraw(true, 0);
			}
			m_bsDrawEx.render(Main.getGL());
			m_bsDrawEx.clear();
		}
	}

	private void drawRankingChar()
	{
		int rankID = textureInfo.get("ranking");
		m_bsDrawEx.setTexture(textureInfo.get("ranking"),1024.0f);
		DrawRankImage(rankID, IMG_ID_NAME_BACK, getDrawCenterX(NAME_POS_X), getDrawCenterY(NAME_POS_Y));
		// appID 5 shifts the rate label 30 px left.
		if(appID == 5){
			DrawRankImage(rankID, IMG_ID_RATE_TXT, getDrawCenterX(RATE_POS_X)-30, getDrawCenterY(RATE_POS_Y));
		}else{
			DrawRankImage(rankID, IMG_ID_RATE_TXT, getDrawCenterX(RATE_POS_X), getDrawCenterY(RATE_POS_Y));
		}
		DrawRankImage(rankID, IMG_ID_RATE_PT, getDrawCenterX(RATE_PT_POS_X), getDrawCenterY(RATE_PT_POS_Y));
		DrawRankImage(rankID,IMG_ID_RANK_TITLE,getDrawCenterX(TOTALRANK_TEXT_POS_X), getDrawCenterY(TOTALRANK_TEXT_POS_Y));
		DrawRankImage(rankID,IMG_ID_RANK_TXT01,getDrawCenterX( FONT_RANK_POS_X), getDrawCenterY(FONT_RANK_POS_Y));
		m_bsDrawEx.render(Main.getGL());
		m_bsDrawEx.setTexture(textureInfo.get("name"),512);
		// The player's name comes from the row at playerIndex, so rankUserList must hold that row.
		m_bsDrawEx.draw(getDrawCenterX(NAME_POS_X), getDrawCenterY(NAME_POS_Y), 256, rankUserList.get(playerIndex).texOffset, rankUserList.get(playerIndex).nameWidth, USER_NAME_HEIGHT, Anchor.ANCHOR_CENTER.getInt());
		m_bsDrawEx.render(Main.getGL());
	}

	/**
	 * Draws the rank point from RATE_NUM_POS leftward, ones digit first.
	 */
	private void drawRankingPoint(long rankPoint)
	{
        m_bsDrawEx.setTexture(textureInfo.get("ranking"),1024.0f);
		int nPlace = calcPos(nRankPoint, rankPoint);
		// While spinning, a digit that has not locked shows resultFrame % 10, so it counts 0 to 9
		// once every 10 frames.
		int roleCount = resultFrame %10;
		int rankID = textureInfo.get("ranking");

		float scale = 1.0f;

		// Numbers of six, seven and eight digits are drawn at 0.8, 0.7 and 0.6. The digit step
		// shrinks with them: (26 + 2) × 0.8 = 22.4, cast to 22.
		if (nPlace > 4)
		{
			if (nPlace == 5)
			{
				scale = 0.8f;
			}
			if (nPlace == 6)
			{
				scale = 0.7f;
			}
			if (nPlace == 7)
			{
				scale = 0.6f;
			}
		}

		Point nPos = new Point(getDrawCenterX(RATE_NUM_POS_X), getDrawCenterY(RATE_NUM_POS_Y));
		for (int i = 0; i < 8; i++)
		{
			if (i > nPlace)
			{
				break;
			}


			// While spinning, digit i appears once the 16-frame step count reaches i and locks one
			// step later. For example, 40 frames in is step 2: digits 0 and 1 are final, digit 2
			// spins and higher digits are not drawn.
			if ((resultFrame - countAnimStartFrame) / 16 >= i || !rankPointAnim) {

				if(rankPointAnim){
					if((resultFrame - countAnimStartFrame) / 16 > i){
					DrawRankImage(rankID, IMG_ID_RATE_NUMBER_0 + nRankPoint[i], nPos.x, nPos.y, Anchor.ANCHOR_CENTER.getInt(),scale);
				}else{
					DrawRankImage(rankID, IMG_ID_RATE_NUMBER_0 + roleCount, nPos.x, nPos.y, Anchor.ANCHOR_CENTER.getInt(),scale);
				}
				}else{
					DrawRankImage(rankID, IMG_ID_RATE_NUMBER_0 + nRankPoint[i], nPos.x, nPos.y, Anchor.ANCHOR_CENTER.getInt(),scale);
				}
			}
			// The x step also runs for digits not yet drawn, so every digit appears in its final
			// place.
			nPos.x -= (int) ((rankTextureInfo[IMG_ID_RATE_NUMBER_0].w + 2) * scale);
		}
        m_bsDrawEx.render(Main.getGL());

	}

	/**
	 * With totalRankAnim set, animLocalState 0 spins every digit and state 1 locks one digit every
	 * 8 frames from countAnimStartFrame. Without the flag, every digit is final.
	 */
	private void drawRankingTotal(long player_rank, long player_total)
	{
		Point nPos =new Point(getDrawCenterX(TOTALRANK_NUM_POS_X), getDrawCenterY(TOTALRANK_NUM_POS_Y));
		int nPlace1;
		nPlace1 = calcPos(nRankData, player_rank);
		int rankID = textureInfo.get("ranking");

		m_bsDrawEx.setTexture(textureInfo.get("ranking"), 1024.0f);
		m_bsDrawEx.setAlpha(1.0f);

		int animFrameMargin = 8;
		int innerAnimationFrame = resultFrame - countAnimStartFrame;

		for (int i = 0; i < 8; i++)
		{
				if (i > nPlace1)
				{
					break;
				}

				// animLocalState values other than 0 and 1 draw no digits while the spin is on.
				if(totalRankAnim){
					if(animLocalState == 0){
						DrawRankImage(rankID, IMG_ID_RANK_NUMBER01_0 +(resultFrame%10), nPos.x, nPos.y, Anchor.ANCHOR_CENTER.getInt());
					}else if(animLocalState == 1){
						if ( innerAnimationFrame / animFrameMargin > i) {
							DrawRankImage(rankID, IMG_ID_RANK_NUMBER01_0 + nRankData[i], nPos.x, nPos.y, Anchor.ANCHOR_CENTER.getInt());
						}else{
						DrawRankImage(rankID, IMG_ID_RANK_NUMBER01_0 +(resultFrame%10), nPos.x, nPos.y, Anchor.ANCHOR_CENTER.getInt());
						}
					}
				}else{
					DrawRankImage(rankID, IMG_ID_RANK_NUMBER01_0 + nRankData[i], nPos.x, nPos.y, Anchor.ANCHOR_CENTER.getInt());
				}
				nPos.x -= rankTextureInfo[IMG_ID_RANK_NUMBER01_0].w + 2;

		}
        m_bsDrawEx.render(Main.getGL());

		// After each lock, a copy of the digit just locked grows and fades over it. Twenty frames
		// in, target is 2, so digit 1 is drawn at alpha 1 - 4/8 = 0.5 and scale 1 + 2 × 4/10 =
		// 1.8; the scale runs from 1.0 to 2.4.
		if(totalRankAnim && animLocalState == 1 && (innerAnimationFrame / animFrameMargin) > 0)
		{
			int target = innerAnimationFrame / animFrameMargin;
			// Limits the pop to digits the number has; steps past the top digit draw nothing.
			if(target != 0 && target - 1 <= nPlace1)
			{
				nPos.x = getDrawCenterX(TOTALRANK_NUM_POS_X);
				nPos.x -= (rankTextureInfo[IMG_ID_RANK_NUMBER01_0].w + 2) * (target - 1);
				m_bsDrawEx.setAlpha(1.0f - (innerAnimationFrame % animFrameMargin) / 8.0f);
				DrawRankImage(rankID, IMG_ID_RANK_NUMBER01_0 +nRankData[target-1], nPos.x, nPos.y, Anchor.ANCHOR_CENTER.getInt(), 1.0f + (2.0f * (innerAnimationFrame % animFrameMargin) / 10.0f));

				m_bsDrawEx.render(Main.getGL());

			}
		}

	}

	/**
	 * Draws GP from GP_NUM_POS leftward, ones digit first. It binds no texture, so it draws with
	 * whatever texture the draw before it bound; in both callers, drawRankingTotal runs before it
	 * and binds the ranking texture.
	 */
	private void drawRankingGP(int viewType)
	{
		int rankID = textureInfo.get("ranking");
		int nPlace = calcPos(nGP, gp);
		int posX = getDrawCenterX(GP_NUM_POSX);
		int posY = getDrawCenterY(GP_NUM_POSY);
		// During the fade the alpha is derived from the frame; otherwise the alpha left by earlier
		// draws applies.
		if(gpAnim)
		{
			m_bsDrawEx.setAlpha((resultFrame - countAnimStartFrame) / 20.0f);
		}

		for(int i = 0;i < 8 && i <= nPlace;i++)
		{
			DrawRankImage(rankID, IMG_ID_RANKING_GP_0 + nGP[i],posX,posY, Anchor.ANCHOR_CENTER.getInt());
			posX -= rankTextureInfo[IMG_ID_RANKING_GP_0].w + 2;
		}


		// The plus sign goes one step left of the highest digit, where the loop left posX.
		if(viewType == 1)
		{
			DrawRankImage(rankID, IMG_ID_RANKING_GP_PLUS,posX,posY,Anchor.ANCHOR_CENTER.getInt());
		}

		DrawRankImage(rankID,IMG_ID_RANKING_GP,getDrawCenterX(-58),getDrawCenterY(GP_IMG_POSY));
		m_bsDrawEx.render(Main.getGL());
	}

	/**
	 * eff adds a copy of the title sprite that grows and fades on a 10-frame cycle. Four frames
	 * into a cycle, it draws at alpha 0.6 and scale 1.8.
	 */
	private void drawRankingShogoChange(boolean eff)
	{
		int rankID = textureInfo.get("ranking");
		int innerAnimationFrame = resultFrame - countAnimStartFrame;


        int xPos = getDrawCenterX(rankChangePosX);
        int yPos = getDrawCenterY(rankChangePosY);

        m_bsDrawEx.setTexture(textureInfo.get("ranking"), 1024.0f);
        m_bsDrawEx.setAlpha(1.0f);
		DrawRankImage(rankID, IMG_ID_TITLE,xPos,yPos, Anchor.ANCHOR_CENTER.getInt());

        m_bsDrawEx.render(Main.getGL());

        // (innerAnimationFrame % 10) / 10 gives the cycle phase, 0 to 0.9.
        if(eff){
            m_bsDrawEx.setAlpha(1.0f - (innerAnimationFrame % 10 / 10.0f));
            DrawRankImage(rankID, IMG_ID_TITLE,xPos,yPos, Anchor.ANCHOR_CENTER.getInt(), 1.0f + (2.0f * (innerAnimationFrame % 10) / 10.0f) );
            m_bsDrawEx.render(Main.getGL());
        }
	}

	/**
	 * type 0 draws the rank point change and type 1 the total rank change, each as the absolute
	 * difference with a label. Digits use the RANK_NUMBER02 sprites for both types.
	 */
	private void movePointUpDown(int type)
	{
		int texID = textureInfo.get("ranking");
		m_bsDrawEx.setTexture(texID, 1024.0f);
		int basePosX,basePosY;
		int nPlace;
		int upDownID;
		int moveOffset = 22;
		// The two types differ only in the value, the base position, the label sprite and the
		// digit buffer.
		if(type == 0)
		{
			int score = Math.abs(rankPoint-rankPointBefore);
			basePosX = getDrawCenterX(RANKPOINT_UPDOWN_POSX);
			basePosY = getDrawCenterY(RANKPOINT_UPDOWN_POSY);
			upDownID = IMG_ID_POINT_TXT01;

			nPlace = calcPos(nRankPointUpDown,score);
		}else{
			int score = Math.abs(totalRank-totalRankBefore);
			basePosX = getDrawCenterX(TOTALRANK_UPDOWN_POSX);
			basePosY = getDrawCenterY(TOTALRANK_UPDOWN_POSY);
			upDownID = IMG_ID_RANK_TXT02_01;

			nPlace = calcPos(nTotalRankUpDown,score);
		}
		// After a fall the group sits 22 px higher and uses the sprite after the label's ID
		// (POINT_TXT02 or RANK_TXT02_02).
		if(winORlose == -1){
			basePosY -= moveOffset;
			upDownID++;
		}

		// Each call in state 1 adds acc² = 0.81 to smal and multiplies alpha by 0.9. After 5 calls
		// the offset is rint(1 + 4.05) = 5 px and alpha is about 0.59. The change is per call, so
		// the speed depends on one call per frame.
		if(animLocalState == 1){
			smal += acc * acc;
			alpha *= acc;
			m_bsDrawEx.setAlpha(alpha);
		}else{
			m_bsDrawEx.setAlpha(1.0f);
		}
		// The int cast applies to the rounded value before the sign, so a win moves the label up
		// and a fall moves it down.
		DrawRankImage(texID, upDownID, basePosX, basePosY - (int)Math.rint(1.0f + smal )*winORlose, Anchor.ANCHOR_LEFT.getInt());
		// Digits are right-anchored 2 px left of the label's left edge and run leftward from the
		// ones digit.
		basePosX -= 2;

		for(int i = 0;i < 8 && i <= nPlace;i++)
		{
			int texNum;
			if(type == 0)
			{
				texNum = nRankPointUpDown[i];
			}else{
				texNum = nTotalRankUpDown[i];
			}

			// A win uses UP digits moved up; any other winORlose uses DOWN digits moved down.
			if(winORlose == 1){
				DrawRankImage(texID, IMG_ID_RANK_NUMBER02_UP_0 + texNum,basePosX,basePosY - (int)Math.rint(1.0f + smal), Anchor.ANCHOR_RIGHT.getInt());
			}else{
				DrawRankImage(texID, IMG_ID_RANK_NUMBER02_DOWN_0 + texNum,basePosX,basePosY + (int)Math.rint( 1.0f + smal), Anchor.ANCHOR_RIGHT.getInt());
			}
			basePosX -= rankTextureInfo[IMG_ID_RANK_NUMBER02_UP_0].w + 2;
		}

		m_bsDrawEx.render(Main.getGL());
	}

	/**
	 * Splits score into decimal digits, index i holding the digit of 10^i (e.g. 305 gives
	 * data[2]=3, data[1]=0, data[0]=5). Returns the highest index holding a nonzero digit, so
	 * callers that draw indices 0..nPlace from right to left cover the number. All eight slots are
	 * written, so no digit of an earlier number remains. Zero returns 0. Values of 10^8 or more
	 * leave the top digit above 9 in data[7].
	 */
	private int calcPos(int[] data, long score)
	{
		int nIndex;
		int nPlace = 0;
		long nCnt = (long)Math.pow(10,7);

		nIndex = 7;
		// Every slot down to index 0 is written, the zeros after the last nonzero digit too.
		do
		{
			data[nIndex] = (int)(score / nCnt);
			score %= nCnt;
			nCnt /= 10;
			if (nPlace == 0 && data[nIndex] != 0)
			{
				nPlace = nIndex;
			}
			nIndex--;
		}
		while (nIndex >= 0);

		return nPlace;
	}

	/**
	 * Converts an offset from the window centre to screen x using integer halving. With windowX
	 * 720, -508 maps to 360 - 508 = -148.
	 */
	private int getDrawCenterX(int x){
		return windowX/2 + x;
	}

	private int getDrawCenterY(int y){
		return windowY/2 + y;
	}

	/**
	 * Anchor IDs are numbered row by row from upper-left (0) to lower-right (8); only the int from
	 * getInt reaches the draw calls.
	 */
	public enum Anchor
	{
		ANCHOR_UPPERLEFT(0),
		ANCHOR_UPPER(1),
		ANCHOR_UPPERRIGHT(2),
		ANCHOR_LEFT(3),
		ANCHOR_CENTER(4),
		ANCHOR_RIGHT(5),
		ANCHOR_LOWERLEFT(6),
		ANCHOR_LOWER(7),
		ANCHOR_LOWERRIGHT(8);

		private final int id;

		Anchor(int id)
		{
		this.id = id;
		}

		public int getInt()
		{
			return id;
		}
	}

	/**
	 * Draws rankTextureInfo[imgid] at its own size, anchored at the centre, from whatever texture
	 * setTexture last bound.
	 */
	public void DrawRankImage(int texid, int imgid, int x, int y)
	{
		DrawRankImage(texid, imgid, x, y, 0, 0, rankTextureInfo[imgid].w, rankTextureInfo[imgid].h, Anchor.ANCHOR_CENTER.getInt());
	}
	/**
	 * Same as the four-argument form, with the anchor chosen by the caller.
	 */
	public void DrawRankImage(int texid, int imgid, int x, int y, int anchor)
	{
		DrawRankImage(texid, imgid, x, y, 0, 0, rankTextureInfo[imgid].w, rankTextureInfo[imgid].h, anchor);
	}
	/**
	 * Destination size is the sprite size times scale, truncated: a 26×32 digit at 0.8 becomes
	 * 20×25.
	 */
	public void DrawRankImage(int texid, int imgid, int x, int y, int anchor, float scale)
	{
		DrawRankScaleImage(texid, imgid, x, y, 0, 0, (int)(rankTextureInfo[imgid].w * scale), (int)(rankTextureInfo[imgid].h * scale), anchor);
	}
	/**
	 * ox and oy shift the source origin inside the sprite, and w and h give the source size drawn.
	 */
	public void DrawRankImage(int texid, int imgid, int x, int y, int ox, int oy, int w, int h, int anchor)
	{
		m_bsDrawEx.draw(x, y, rankTextureInfo[imgid].x + ox, rankTextureInfo[imgid].y + oy, w, h, anchor);
	}

// w,h教科の拡大時の処理
	private void DrawRankScaleImage(int texid, int imgid, int x, int y, int ox, int oy, int w, int h, int anchor)
	{
		// Draws the whole source sprite into a w by h destination, which is how the scaled
		// overload enlarges or shrinks it.
		m_bsDrawEx.draw(x, y, rankTextureInfo[imgid].x, rankTextureInfo[imgid].y, rankTextureInfo[imgid].w, rankTextureInfo[imgid].h, w, h, anchor);
	}

	/**
	 * Source rectangles (x, y, width, height) in the ranking texture, which is bound at size 1024.
	 * They are indexed by the IMG_ID_* constants, and by 1-10 for the random row icons.
	 */
	Rectangle rankTextureInfo[] = {
	    new Rectangle(1, 1, 450, 600),//背景
	    new Rectangle(458, 2, 55, 55),
	    new Rectangle(516, 2, 55, 55),
	    new Rectangle(574, 2, 55, 55),
	    new Rectangle(632, 2, 55, 55),
	    new Rectangle(690, 2, 55, 55),
	    new Rectangle(458, 60, 55, 55),
	    new Rectangle(516, 60, 55, 55),
	    new Rectangle(574, 60, 55, 55),
	    new Rectangle(632, 60, 55, 55),
	    new Rectangle(690, 60, 55, 55),
	    new Rectangle(458, 201, 167, 32),//名前背景
	    new Rectangle(458, 118, 230, 80),//ランキング隠す//12
	    new Rectangle(691, 119, 44, 41),
	    new Rectangle(458, 237, 135, 16),
	    new Rectangle(692, 163, 16, 25),
	    new Rectangle(711, 163, 16, 25),
	    new Rectangle(730, 163, 16, 25),
	    new Rectangle(749, 163, 16, 25),
	    new Rectangle(768, 163, 16, 25),
	    new Rectangle(787, 163, 16, 25),
	    new Rectangle(806, 163, 16, 25),
	    new Rectangle(825, 163, 16, 25),
	    new Rectangle(844, 163, 16, 25),
	    new Rectangle(863, 162, 16, 25),
	    new Rectangle( 882, 162, 16, 25),
	    new Rectangle(901, 162, 16, 25),
	    new Rectangle(920, 162, 16, 25),
	    new Rectangle( 939, 162, 16, 25),
	    new Rectangle( 958, 162, 16, 25),
	    new Rectangle( 977, 162, 16, 25),
	    new Rectangle( 996, 162, 16, 25),
	    new Rectangle( 999, 132, 16, 25),
	    new Rectangle(999, 104, 16, 25),
	    new Rectangle( 1000, 76, 16, 25),
	    new Rectangle(711, 255, 17, 28),//35
	    new Rectangle(731, 255, 16, 28),
	    new Rectangle(750, 255, 16, 28),
	    new Rectangle(769, 255, 16, 28),
	    new Rectangle(788, 255, 16, 28),
	    new Rectangle(807, 255, 16, 28),
	    new Rectangle(826, 255, 16, 28),
	    new Rectangle(845, 255, 16, 28),
	    new Rectangle(864, 255, 16, 28),
	    new Rectangle(883, 255, 16, 28),
	    new Rectangle(902, 255, 17, 28),
	    new Rectangle(922, 255, 16, 28),
	    new Rectangle(941, 255, 16, 28),
	    new Rectangle(960, 255, 16, 28),
	    new Rectangle(979, 255, 16, 28),
	    new Rectangle(998, 255, 16, 28),
	    new Rectangle(831, 286, 16, 28),
	    new Rectangle(850, 286, 16, 28),
	    new Rectangle(869, 286, 16, 28),
	    new Rectangle(888, 286, 16, 28),
		new Rectangle(596, 236, 10, 18),
		new Rectangle(609, 236, 10, 18),
		new Rectangle(628, 200, 10, 18),
		new Rectangle(641, 200, 10, 18),
		new Rectangle(654, 200, 10, 18),
		new Rectangle(667, 200, 10, 18),
		new Rectangle(680, 200, 10, 18),
		new Rectangle(628, 221, 10, 18),
		new Rectangle(641, 221, 10, 18),
		new Rectangle(654, 221, 10, 18),
		new Rectangle(693, 192, 10, 18),
		new Rectangle(706, 192, 10, 18),
		new Rectangle(719, 192, 10, 18),
		new Rectangle(732, 192, 10, 18),
		new Rectangle(745, 192, 10, 18),
		new Rectangle(758, 192, 10, 18),
		new Rectangle(771, 192, 10, 18),
		new Rectangle(784, 192, 10, 18),
		new Rectangle(797, 192, 10, 18),
		new Rectangle(810, 192, 10, 18),
		new Rectangle(994, 3, 26, 32),
		new Rectangle(970, 125, 26, 32),
		new Rectangle(941, 125, 26, 32),
		new Rectangle(912, 125, 26, 32),
		new Rectangle(883, 125, 26, 32),
		new Rectangle(854, 125, 26, 32),
		new Rectangle(825, 125, 26, 32),
		new Rectangle(796, 125, 26, 32),
		new Rectangle(767, 125, 26, 32),
		new Rectangle(738, 125, 26, 32),
		new Rectangle(946, 61, 46, 58),
		new Rectangle(897, 62, 46, 58),
		new Rectangle(848, 63, 46, 58),
		new Rectangle(799, 63, 46, 58),
		new Rectangle(749, 63, 46, 58),
		new Rectangle(944, 1, 46, 58),
		new Rectangle(895, 1, 46, 58),
		new Rectangle(846, 2, 46, 58),
		new Rectangle(797, 2, 46, 58),
		new Rectangle(748, 2, 46, 58),
		new Rectangle(458, 257, 123, 25),
		new Rectangle(585, 257, 123, 25),
		new Rectangle(458, 286, 370, 51),
		new Rectangle(686, 371, 89, 28),
		new Rectangle(686, 340, 89, 28),
		new Rectangle(458, 341, 225, 74),
		new Rectangle(458, 419, 225, 74),
		new Rectangle(823, 191, 18, 18),
		new Rectangle(668, 221, 18, 18),
		new Rectangle(995, 38, 28, 25),
		new Rectangle(845, 191, 66, 20),
		new Rectangle(972, 190, 50, 50),
		new Rectangle(693, 214, 22, 34),
		new Rectangle(718, 214, 22, 34),
		new Rectangle(743, 214, 22, 34),
		new Rectangle(768, 214, 22, 34),
		new Rectangle(793, 214, 22, 34),
		new Rectangle(818, 214, 22, 34),
		new Rectangle(843, 214, 22, 34),
		new Rectangle(868, 214, 22, 34),
		new Rectangle(893, 214, 22, 34),
		new Rectangle(918, 214, 22, 34),
		new Rectangle(943, 226, 22, 22)//GPプラス
	};
}
