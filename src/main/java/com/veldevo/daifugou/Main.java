/*
 * Runs the game screen as a BsCanvas of 480 by 800 game units. Each onDrawFrame takes one buffered
 * touch and runs the step for the scene in _v[0]: logo, sign-in, title, practice or online game,
 * matching, or result. Around that step it advances shared work such as prizes, takeover, the app
 * catalog and connections. Settings, the scene and dialog replies live in the static array _v,
 * which daifugou's dialogs and menus also read and write; nine settings plus the music volume are
 * saved to a CRC-checked file. Sign-in, the catalog download and the result display move one step
 * per frame, while dialogs and toasts are posted to the UI thread through m_Handler.
 */
package com.veldevo.daifugou;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.veldevo.BsSDK.BsCanvas;
import com.veldevo.BsSDK.BsFile;
import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsImage;
import com.veldevo.BsSDK.BsMain;
import com.veldevo.BsSDK.BsMotionEventWrap;
import com.veldevo.BsSDK.BsSingleDialog;
import com.veldevo.BsSDK.BsSound;
import com.veldevo.BsSDK.BsSoundManager;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.BsSDK.BsTouchSynchronizer;
import com.veldevo.googleplay.auth.dialog.AvatarInvalidDialog;
import com.veldevo.googleplay.billing.data.BillingReceipt;
import com.veldevo.googleplay.device.DeviceInfoManager;
import com.veldevo.googleplay.device.TelecomsCarriers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

import ValroVel.BsOnline;

/**
 * ゲーム画面。daifugou が作る GL のビューで、毎フレームのシーン（ロゴ、タイトル、ゲーム）を進め、
 * daifugou のダイアログとメニューが読み書きする設定 _v を持つ。
 */
public class Main extends BsCanvas {

	/**
	 * ゲーム変数。daifugou と共有する。
	 * [0] シーン  [2] シーン内の段階（タイトルでは 80:プライズ設定中）  [10] サウンド  [12] バイブ  [14] メッセージ
	 * [15] ニュース  [16] アバター編集のお誘いを表示しない  [17] エフェクト(0:ON)  [23] アプリカタログを閉じた
	 * [18] 壁紙  [19] 操作  [20] オートパス  [25][26][27] メニューとダイアログの応答  [41] オンライン
	 * [42] 再接続  [78] ルール確認  [99] 壁紙読み込み済み  [116] 通信の中断(3)  [118] ニュース表示中
	 */
	public static int[] _v = new int[120];

	/**
	 * Scene numbers stored in _v[0]; 3 (matching) and 6 (result) are declared with the online code
	 * further down.
	 */
	public static final int SCENE_LOGO = 0;
	public static final int SCENE_SIGNIN = 1;
	public static final int SCENE_TITLE = 2;
	public static final int SCENE_GAME = 5;

	/** 保存する設定の _v の番号。続けて m_AudioVolume を保存する。 */
	private static final int[] SAVE_INDEX = { 10, 12, 14, 15, 16, 17, 18, 19, 20 };
	/**
	 * Holds 10 little-endian ints, the nine settings followed by the volume, 40 bytes in all,
	 * behind BsFile's CRC header.
	 */
	private static final String SAVE_FILE = "daifugou.dat";

	/** オプションの壁紙の並び（daifugou の壁紙サムネイルと同じ順） */
	private static final int[] WALL_IDS = { R.raw.bgicon2, R.raw.bgicon1, R.raw.bgicon3, R.raw.bgicon6 };

	/** テクスチャ番号 */
	private static final int TEX_WALL = 0;
	/**
	 * Slots in img: 0 wall, 1 to 4 ranking, 5 avatar, 6 login bonus, 7 footer, 8 title words.
	 */
	private static final int TEX_LOGINBONUS = 6;

	/** タイトルのボタン（ゲーム座標） */
	private static final int[] BTN_PRACTICE = { 140, 420, 200, 60 };
	/** タイトルのボタンの文字のテクスチャ番号。一行に一語（練習、オンライン対戦）。 */
	private static final int TEX_TITLE = 8;
	/**
	 * Text height passed to setSubImage; TITLE_WORD_LINE is the row spacing, so word n starts at
	 * row n*40 of the title texture.
	 */
	private static final int TITLE_WORD_SIZE = 28;
	private static final int TITLE_WORD_LINE = 40;
	/**
	 * Pixel widths returned by setSubImage for the two words, used to crop exactly one word when
	 * drawing.
	 */
	private int[] m_TitleWordWidth = new int[2];

	/**
	 * Music stream volume, saved after the settings and pushed back to the stream by load.
	 */
	public static int m_AudioVolume = 0;
	public static boolean resume_flag = false;

	// アプリカタログ
	public static JSONObject[] m_AppJsonObj = null;
	/**
	 * Image bytes by app index, filled by updateCatalog; the first four entries and any failed
	 * download stay null.
	 */
	public static byte[][] m_thum_buf = null;
	public static byte[][] m_main_buf = null;
	public static int m_nAppCtlgNum = 0;

	/**
	 * Static so that save, load and GetContext work without an instance; each new Main overwrites
	 * it in the constructor.
	 */
	private static Context m_Context = null;
	private static AudioManager m_AudioManager = null;
	/**
	 * Shared across instances; the constructor releases any previous BGM so a new Main starts
	 * without it.
	 */
	private static BsSound m_Bgm = null;

	private daifugou act;
	private Handler m_Handler;
	private BsSingleDialog m_BsDialog;
	private AlertDialog m_OptionDialog = null;
	private BsTouchSynchronizer m_Touch;
	private Vibrator m_Vibrator;
	/**
	 * Whether m_BsDialog was showing on the previous frame; a change from true to false is how
	 * onDrawFrame notices a close.
	 */
	private boolean m_bDialogShowing = false;

	/**
	 * Checked and cleared at the start of onDrawFrame; together with _v[116] == 3, it restarts
	 * sign-in from the sign-in or title scene.
	 */
	public boolean resumeAuthFlag = false;

	/** 画像テーブル。BsDrawEx と各ビューが番号で使う。 */
	public BsImage[] img = new BsImage[16];
	/**
	 * Sprite queue handed to the login bonus, footer and ranking views, which all draw from the
	 * img table.
	 */
	public BsDrawEx bsDrawEx = new BsDrawEx();

	/** オンライン対戦のデータ */
	public Me pMe = new Me();

	/**
	 * Posted to the UI thread by the footer's how-to item.
	 */
	public Runnable m_RunnableHowToPlay = new Runnable() {
		@Override
		public void run() {
			act.createHowToPlayDialog().show();
		}
	};

	public Main(daifugou act) {
		// Fixed 480x800 game coordinates; every fillRect and button rectangle in this class uses
		// that space.
		super(act, 480, 800);
		this.act = act;
		m_Context = act;
		m_AudioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		m_Vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		act.setCanvas(this);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		m_Handler = new Handler();
		m_BsDialog = new BsSingleDialog(act);
		m_Touch = new BsTouchSynchronizer(act);
		BsSoundManager.init(4);
		if (m_Bgm != null) {
			m_Bgm.release();
			m_Bgm = null;
		}

		// 起動時の値。設定は保存したものを読む
		_v = new int[120];
		_v[0] = SCENE_LOGO;
		// load runs after m_Context and m_AudioManager are set above, because it reads the file
		// and sets the stream volume through them.
		load();

		NewUserAuthManager.get().setAuthListener(m_AuthListener);
		LoginBonusView.get().initialize(bsDrawEx);
		ConnectionManager.get().initialize(act);
		// initOnline and footerInit pass m_Handler and act to other managers, so they must come
		// after both are set.
		initOnline();
		footerInit();
	}

	// ============================================================
	// daifugou から使われるもの
	// ============================================================

	public static Context GetContext() {
		return m_Context;
	}

	public static AudioManager GetAudioManager() {
		return m_AudioManager;
	}

	public Handler GetHandler() {
		return m_Handler;
	}

	public BsSingleDialog GetBsDialog() {
		return m_BsDialog;
	}

	/**
	 * Builds the option dialog only once here; signedIn dismisses it and builds a new one after
	 * each sign-in.
	 */
	public void setOptionDialog() {
		if (m_OptionDialog == null) {
			m_OptionDialog = act.createOptionDialog();
		}
	}

	public AlertDialog GetOptionDialog() {
		return m_OptionDialog;
	}

	public void closeOptionDialog() {
		if (m_OptionDialog != null) {
			m_OptionDialog.dismiss();
		}
	}

	/**
	 * OK だけの通知。BsSingleDialog は使わない（その応答は selectDialogData が読むため）。
	 */
	public void createMessageDialog(final String message) {
		// Posted to the handler's thread because callers such as updateMatching run inside
		// onDrawFrame on the GL thread.
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(act)
						.setMessage(message)
						.setPositiveButton(m_Context.getString(R.string.cmn_str_ok), null)
						.create().show();
			}
		});
	}

	public void setVibration(int ms) {
		// Vibrates only when the vibration setting _v[12] is 1.
		if (_v[12] == 1 && m_Vibrator != null) {
			m_Vibrator.vibrate(ms);
		}
	}

	public void vibrateStop() {
		if (m_Vibrator != null) {
			m_Vibrator.cancel();
		}
	}

	/**
	 * BGM を止める（Main が鳴らす音は BGM だけ。ランキングの効果音は RankingView が持つ）。
	 */
	public static void stopSound() {
		if (m_Bgm != null) {
			BsSoundManager.stopBGM(m_Bgm);
		}
	}

	/**
	 * 溜まったタッチを捨てる。
	 */
	public void clearTouchValue() {
		// Each round takes one buffered touch and closes the frame, so the loop drops queued
		// touches one at a time until getTouchEvent reports NO_ACTION.
		m_Touch.startFrame();
		while (m_Touch.getTouchEvent().getAction() != BsTouchSynchronizer.NO_ACTION) {
			m_Touch.endFrame();
			m_Touch.startFrame();
		}
	}

	/**
	 * タイトルへ戻る。
	 */
	public void setTitleBack() {
		// Also clears the online flag and any pending rule check, so the title starts without
		// online state.
		_v[0] = SCENE_TITLE;
		_v[41] = 0;
		_v[78] = 0;
	}

	public void callStartAppDialog() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				// Kept so that stopAppDialog can close just this confirmation.
				m_StartAppDialog = act.createStartAppDialog();
				m_StartAppDialog.show();
			}
		});
	}

	public void callMarketDialog() {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				act.createMarketJump("アプリがインストールされていません。\nマーケットへ移動しますか？").show();
			}
		});
	}

	/**
	 * アプリ起動の確認だけを閉じる（アプリカタログは開いたまま）
	 */
	public void stopAppDialog() {
		if (m_StartAppDialog != null) {
			m_StartAppDialog.dismiss();
			m_StartAppDialog = null;
		}
	}

	// ============================================================
	// 設定の保存
	// ============================================================

	public static void save() {
		// Layout: _v[10], [12], [14], [15], [16], [17], [18], [19], [20] at 4-byte steps in
		// SAVE_INDEX order, then the volume at offset 9*4 = 36.
		byte[] data = new byte[(SAVE_INDEX.length + 1) * 4];
		for (int i = 0; i < SAVE_INDEX.length; i++) {
			BsFile.intToByte(data, i * 4, _v[SAVE_INDEX[i]]);
		}
		BsFile.intToByte(data, SAVE_INDEX.length * 4, m_AudioVolume);
		BsFile.write(m_Context, SAVE_FILE, data, data.length);
	}

	/**
	 * 保存した設定を読む。無いときは初期値（サウンド、メッセージ、エフェクト ON）。
	 */
	private static void load() {
		byte[] data = new byte[(SAVE_INDEX.length + 1) * 4];
		// 0 is BsFile's read-OK status; a missing file and a CRC-broken file both take the default
		// branch.
		if (BsFile.read(m_Context, SAVE_FILE, data, data.length) == 0) {
			for (int i = 0; i < SAVE_INDEX.length; i++) {
				_v[SAVE_INDEX[i]] = BsFile.byteToInt(data, i * 4);
			}
			m_AudioVolume = BsFile.byteToInt(data, SAVE_INDEX.length * 4);
			// The saved level is pushed back to the music stream, so the device volume follows the
			// game's last setting.
			m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_AudioVolume, 0);
		} else {
			// Defaults are sound and messages on; the other saved settings stay 0 in the fresh
			// array, which for _v[17] means effects on.
			_v[10] = 1;
			_v[14] = 1;
			// With no saved file, the device's current music volume is taken as the starting
			// value.
			m_AudioVolume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
	}

	// ============================================================
	// 入力
	// ============================================================

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are only buffered here; onDrawFrame takes one per frame between startFrame and
		// endFrame.
		m_Touch.notifyTouchEvent(event);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Steps the music volume by one and clamps it to 0..max. At 0, a down key stays at 0
			// and turns sound off in _v[10]; the new level is then saved and shown by daifugou.
			int max = m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int volume = m_AudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
					+ (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
			volume = Math.max(0, Math.min(max, volume));
			m_AudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			m_AudioVolume = volume;
			_v[10] = (volume == 0) ? 0 : 1;
			save();
			act.setVolumeLevel(volume);
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back during a game sets _v[25] to 3 online or 1 offline and _v[26] to 2, then asks
			// daifugou for the title-back dialog; other keys, and Back outside a game, go to
			// BsCanvas.
			if (_v[0] == SCENE_GAME) {
				// ゲーム中はタイトルへ戻るかを聞く（オンラインはリタイア）
				_v[25] = (_v[41] == 1) ? 3 : 1;
				_v[26] = 2;
				act.createTitleBackDialog();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ============================================================
	// フレーム
	// ============================================================

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		// GL が作り直されたので、テクスチャを読み直す
		for (int i = 0; i < img.length; i++) {
			// Every texture handle died with the old GL context; each slot is emptied, and the
			// title words, wall and avatar reload when they find their slot null.
			img[i] = null;
		}
		// _v[99] 0 makes updateGame reload the wall on its next frame.
		_v[99] = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		// The login bonus view gets the canvas's ortho size, while the footer gets the surface
		// size in pixels.
		LoginBonusView.get().setScreenSize(getOrthoW(), getOrthoH());
		footerSetup(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// A frame reads at most one buffered touch; endFrame at the bottom closes the frame.
		m_Touch.startFrame();
		BsMotionEventWrap touch = m_Touch.getTouchEvent();
		int action = touch.getAction();

		if (resumeAuthFlag) {
			// onStop で中断した認証をやり直す
			resumeAuthFlag = false;
			// Only the sign-in and title scenes restart sign-in; _v[116] is cleared either way, so
			// the retry happens once.
			if (_v[116] == 3 && (_v[0] == SCENE_SIGNIN || _v[0] == SCENE_TITLE)) {
				signInAgain();
			}
			_v[116] = 0;
		}

		// Runs before the scene step in every scene, so prizes, takeover and the catalog keep
		// moving during play.
		footerUpdate();
		switch (_v[0]) {
		case SCENE_LOGO:
			// The logo is drawn for a single frame; the next frame is already in sign-in at its
			// first step.
			drawLogo(loadResFile(R.raw.logo240));
			_v[0] = SCENE_SIGNIN;
			_v[2] = SIGNIN_PACKAGE;
			break;
		case SCENE_SIGNIN:
			updateSignIn();
			break;
		case SCENE_TITLE:
			// ログインボーナスが出ている間は、タッチはそちらへ
			boolean bonus = LoginBonusView.get().isShown();
			// While the login bonus is up, the title and its footer get NO_ACTION and ignore the
			// touch, and the same touch goes to the bonus view, drawn on top.
			updateTitle(bonus ? BsTouchSynchronizer.NO_ACTION : action, touch);
			if (bonus) {
				LoginBonusView.get().update(touch.getX(), touch.getY(), action);
				LoginBonusView.get().draw();
			}
			break;
		case SCENE_GAME:
			updateGame();
			break;
		case SCENE_MATCHING:
			updateMatching();
			break;
		case SCENE_RESULT:
			updateResult(action);
			break;
		}
		// Runs after the scene step on every frame, whatever the scene.
		ConnectionManager.get().update();
		NameConnector.connect();

		// BsSingleDialog が閉じたら、その応答を daifugou に渡す
		boolean showing = m_BsDialog.isShowing();
		// Fires once, on the frame the dialog is seen closed, so selectDialogData gets each answer
		// a single time.
		if (m_bDialogShowing && !showing) {
			act.selectDialogData();
		}
		m_bDialogShowing = showing;

		m_Touch.endFrame();
	}

	private void updateTitle(int action, BsMotionEventWrap touch) {
		// Called on every title frame; BGM starts only if it is not already playing, and stops
		// when sound (_v[10]) is off.
		playTitleBgm(_v[10] == 1);

		setColor(40, 100, 60);
		fillRect(0, 0, 480, 800);
		setColor(230, 200, 60);
		fillRect(BTN_PRACTICE[0], BTN_PRACTICE[1], BTN_PRACTICE[2], BTN_PRACTICE[3]);
		// Both words are rendered once into one texture, practice at row 0 and online at row
		// TITLE_WORD_LINE, and their widths are kept for cropping.
		if (img[TEX_TITLE] == null) {
			img[TEX_TITLE] = BsImage.createImage(256);
			m_TitleWordWidth[0] = img[TEX_TITLE].setSubImage(m_Context.getString(R.string.title_practice),
					0, 0, TITLE_WORD_SIZE, 60, 40, 0, true);
			m_TitleWordWidth[1] = img[TEX_TITLE].setSubImage(m_Context.getString(R.string.title_online),
					0, TITLE_WORD_LINE, TITLE_WORD_SIZE, 255, 255, 255, true);
		}
		drawTitleWord(BTN_PRACTICE, 0);

		// Acts on release inside the button; for the practice button, x from 140 to 339 and y from
		// 420 to 479 count as hits.
		if (BsTouchSynchronizer.isUpEvent(action)
				&& contains(BTN_PRACTICE, touch.getX(), touch.getY())) {
			// 練習ゲーム
			playTitleBgm(false);
			_v[41] = 0;
			// Clearing the online flag and _v[99] makes updateGame start offline and load the wall
			// chosen in the options.
			_v[99] = 0;
			_v[0] = SCENE_GAME;
		}
		updateOnlineTitle(action, touch);
		footerTitle(action, touch);
	}

	/** ボタンの真ん中にその文字（TEX_TITLE の word 行目）を描く */
	private void drawTitleWord(int[] button, int word) {
		setColor(1.0f, 1.0f, 1.0f, 1.0f);
		// Passes the button centre, (140+200/2, 420+60/2) = (240, 450) for practice, and crops row
		// word*40 at the stored word width.
		drawImage(img[TEX_TITLE], button[0] + button[2] / 2, button[1] + button[3] / 2,
				0, word * TITLE_WORD_LINE, m_TitleWordWidth[word], TITLE_WORD_LINE, 4, RASTER_NONE);
	}

	private void updateGame() {
		// _v[18] indexes WALL_IDS and must stay within 0..3.
		if (_v[99] == 0) {
			// オプションで壁紙が変わった
			if (img[TEX_WALL] != null) {
				// The old texture is released before its slot is replaced.
				img[TEX_WALL].release();
			}
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), WALL_IDS[_v[18]]);
			img[TEX_WALL] = BsImage.createImageStraight(bmp);
			_v[99] = 1;
		}
		setColor(1.0f, 1.0f, 1.0f, 1.0f);
		// Stretches the whole wall image over the 480x800 screen.
		drawScaledImage(img[TEX_WALL], 0, 0, 480, 800, 0, 0,
				img[TEX_WALL].getWidth(), img[TEX_WALL].getHeight(), 0, RASTER_NONE);

		// _v[78] is a one-shot request; clearing it means the rule dialog opens once per request.
		if (_v[78] == 1) {
			// ルール確認
			_v[78] = 0;
			m_BsDialog.setItemCaption(BsSingleDialog.ITEM_TITLE, m_Context.getString(R.string.menu_rulecheck));
			m_BsDialog.setItemCaption(BsSingleDialog.ITEM_MESSAGE, m_Context.getString(R.string.help_rule));
			m_BsDialog.setItemCaption(BsSingleDialog.ITEM_BUTTON_POSITIVE, m_Context.getString(R.string.cmn_str_ok));
			m_BsDialog.doShowDialog(BsSingleDialog.SHOWTYPE_MESSAGE);
		}
		if (_v[41] == 1) {
			updateOnlineGame();
		}
	}

	/**
	 * Creates the BGM on first play and reuses it afterwards; stopping keeps the sound object for
	 * the next play.
	 */
	private void playTitleBgm(boolean play) {
		if (play) {
			if (m_Bgm == null) {
				m_Bgm = BsSound.createSound(m_Context, R.raw.bgm, BsSound.TYPE_WAV, BsSound.PLAYTYPE_BGM, 0);
			}
			if (!m_Bgm.isPlaying()) {
				BsSoundManager.play(m_Bgm, 0, true);
			}
		} else if (m_Bgm != null && m_Bgm.isPlaying()) {
			BsSoundManager.stopBGM(m_Bgm);
		}
	}

	private static boolean contains(int[] rect, int x, int y) {
		// Half-open test: the left and top edges are inside, the right and bottom edges are not.
		return x >= rect[0] && x < rect[0] + rect[2] && y >= rect[1] && y < rect[1] + rect[3];
	}

	/**
	 * シーンの名前（起動コマンドとログ用）
	 */
	public static String sceneName() {
		switch (_v[0]) {
		case SCENE_LOGO: return "logo";
		case SCENE_SIGNIN: return "sign-in";
		case SCENE_TITLE: return "title";
		case SCENE_GAME: return (_v[41] == 1) ? "online game" : "practice game";
		case SCENE_MATCHING: return "matching";
		case SCENE_RESULT: return "result";
		}
		// Scene numbers not listed fall back to "scene " plus the number, for example "scene 4".
		return "scene " + _v[0];
	}

	// ============================================================
	// オンライン対戦
	// ============================================================

	public static final int SCENE_MATCHING = 3;
	public static final int SCENE_RESULT = 6;

	/**
	 * Sent as the app id to the name, prize, result, catalog, ranking and auth services.
	 */
	private static final int APP_ID = 8;
	/**
	 * Seats per table; order entries, seat flags and retire numbers 1 to 4 all follow it.
	 */
	private static final int SEATS = 4;
	/** タイトルのオンライン対戦ボタン（ゲーム座標） */
	private static final int[] BTN_ONLINE = { 140, 520, 200, 60 };
	/** 対戦記録のファイル。対戦数と最後の結果を持つ。 */
	static final String RECORD_FILE = "online.dat";
	/** テクスチャ番号（ランキング結果とアバター） */
	private static final int TEX_RANK_NAME = 1;
	private static final int TEX_RANK_MENU = 2;
	private static final int TEX_RANK_SHOGO = 3;
	private static final int TEX_RANKING = 4;
	private static final int TEX_AVATAR = 5;
	/** QUIT の答えを待つ BsOnline のタイマーのティック数（1 ティック 50ms） */
	private static final int QUIT_WAIT_TICKS = 10;
	/** ランキング結果の終わり（RankingView が効果音を放すフレーム） */
	private static final int RESULT_END_FRAME = 600;

	/** チャットのメッセージ。[カテゴリ（メニューの項目）][番号] */
	private static final int[][] OL_MESS = {
		{ R.string.online_mes01_01, R.string.online_mes01_02, R.string.online_mes01_03, R.string.online_mes01_04, R.string.online_mes01_05 },
		{ R.string.online_mes02_01, R.string.online_mes02_02, R.string.online_mes02_03, R.string.online_mes02_04, R.string.online_mes02_05 },
		{ R.string.online_mes03_01, R.string.online_mes03_02, R.string.online_mes03_03, R.string.online_mes03_04, R.string.online_mes03_05 },
		{ R.string.online_mes04_01, R.string.online_mes04_02, R.string.online_mes04_03, R.string.online_mes04_04, R.string.online_mes04_05 },
		{ R.string.online_mes05_01, R.string.online_mes05_02, R.string.online_mes05_03, R.string.online_mes05_04, R.string.online_mes05_05 },
		{ R.string.online_mes06_01, R.string.online_mes06_02, R.string.online_mes06_03, R.string.online_mes06_04, R.string.online_mes06_05 },
	};
	/**
	 * Title of each message category, in the same order as the rows of OL_MESS.
	 */
	private static final int[] OL_MESS_TITLE = {
		R.string.online_mes01, R.string.online_mes02, R.string.online_mes03,
		R.string.online_mes04, R.string.online_mes05, R.string.online_mes06,
	};

	/**
	 * Null whenever not online; OnlineDisconnect sets it back to null.
	 */
	BsOnline m_Online = null;
	/**
	 * Volatile because the connect thread writes it while the GL thread reads it in
	 * updateMatching.
	 */
	private volatile boolean m_bConnectFailed = false;
	/**
	 * Registered name kept up to date by NameConnector; sent to the match server and the result
	 * server.
	 */
	private String m_OnlineName = "";
	/**
	 * Remembers a press of the online button while the name is still being registered.
	 */
	private boolean m_bOnlineRequest = false;
	String[] m_OnlineNames = new String[SEATS];
	private boolean[] m_bSeated = new boolean[SEATS];
	/**
	 * Last retire number already handled, so each new value updates the seats once.
	 */
	private int m_nRetireSeen = 0;
	/** 出しているメッセージリストのカテゴリ（-1 は出していない） */
	private int m_nOLMessCategory = -1;
	/**
	 * Set by the result server callback and consumed on the next title frame; null when nothing is
	 * waiting.
	 */
	private JSONObject m_ResultAnswer = null;

	/** プレイヤーのアバター。RankingView も描く。 */
	public Avatar[] m_Avatar = { new Avatar() };

	private void initOnline() {
		NameConnector.initialize(APP_ID, m_Context.getString(R.string.url_name_register),
				m_Context.getString(R.string.url_name_get), new NameUpdateListener() {
			@Override
			public void onUpdate(String name) {
				m_OnlineName = name;
			}
		});
		NameAndMailDialog.initialize(m_Handler, act);
	}

	/**
	 * サインインの後：サーバに登録した名前を取りに行く。
	 */
	private void onlineSignedIn() {
		NameConnector.startGetNameProcess();
	}

	private void updateOnlineTitle(int action, BsMotionEventWrap touch) {
		setColor(60, 140, 230);
		fillRect(BTN_ONLINE[0], BTN_ONLINE[1], BTN_ONLINE[2], BTN_ONLINE[3]);
		drawTitleWord(BTN_ONLINE, 1);

		// A result answer is checked only on the title; it switches to the ranking display and
		// skips this frame's button handling.
		if (m_ResultAnswer != null) {
			// リタイアの結果が届いた
			startResult(m_ResultAnswer);
			m_ResultAnswer = null;
			return;
		}
		if (BsTouchSynchronizer.isUpEvent(action)
				&& contains(BTN_ONLINE, touch.getX(), touch.getY())) {
			// 名前が無いときは登録ダイアログを出し、登録されてから始める
			m_bOnlineRequest = true;
			// With no registered name this starts the editor and returns; m_bOnlineRequest stays
			// true, so the match starts on the first frame after registration completes.
			if (!NameConnector.checkNameAndStartEditIfNotRegistered()) {
				return;
			}
		}
		if (m_bOnlineRequest && PrizeManager.get().isNameRegistered()) {
			m_bOnlineRequest = false;
			startOnline();
		}
	}

	/**
	 * オンライン対戦を始める。接続は UI を止めないよう別スレッドで行う。
	 */
	private void startOnline() {
		playTitleBgm(false);
		_v[0] = SCENE_MATCHING;
		m_bConnectFailed = false;
		final BsOnline online = new BsOnline();
		m_Online = online;
		// 相手に見せるパラメータ：対戦数と最後の結果
		byte[] record = loadRecord();
		// Other players see an 8-byte parameter: match count and last result from the record, each
		// big-endian.
		final byte[] param = toOnline(BsFile.byteToInt(record, 0), BsFile.byteToInt(record, 4));
		final char[] name = new char[32];
		// Copies at most 31 chars, so the 32-char buffer keeps a trailing NUL; a longer name is
		// cut.
		m_OnlineName.getChars(0, Math.min(m_OnlineName.length(), 31), name, 0);
		// Connect and SetClientInfo run on a new thread; a failure only sets m_bConnectFailed,
		// which updateMatching checks each frame.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!online.Connect()
						|| !online.SetClientInfo(name, param, param.length, new char[32], "0".toCharArray())) {
					m_bConnectFailed = true;
				}
			}
		}).start();
	}

	/**
	 * マッチング待ち。ORDER が来たら卓の名前を読み、オンラインのゲームへ。
	 */
	private void updateMatching() {
		setColor(40, 60, 100);
		fillRect(0, 0, 480, 800);
		// A failed connect or a status of -1 ends matching: disconnect, go back to the title and
		// show the connection error.
		if (m_bConnectFailed || m_Online.GetStatus() == -1) {
			OnlineDisconnect();
			setTitleBack();
			createMessageDialog(m_Context.getString(R.string.con_error_message));
			return;
		}
		// Waits, frame after frame, until the ORDER has been copied.
		if (!m_Online.IsCopyRecvOrder()) {
			return;
		}
		for (int i = 0; i < SEATS; i++) {
			char[] name = new char[32];
			// A seat counts as taken only if SetRecvOrder succeeds and fills in a non-empty name.
			m_bSeated[i] = m_Online.SetRecvOrder(name, new byte[8], 8, new char[32], i)
					&& name[0] != '\0';
			// Strips the NUL padding, so "abc" followed by zeros becomes "abc".
			m_OnlineNames[i] = new String(name).replace("\0", "");
		}
		m_Online.SetMatchingSuccess();
		m_nRetireSeen = 0;
		m_nOLMessCategory = -1;
		// A fresh game record per match; bExistUserFlg says whether anyone besides this player
		// sits at the table.
		pMe.m_pOnlineGame = new COnlineGame();
		pMe.m_pOnlineGame.bExistUserFlg = othersSeated();
		_v[41] = 1;
		// _v[41] 1 marks the game as online, and _v[99] 0 reloads the wall.
		_v[99] = 0;
		_v[0] = SCENE_GAME;
	}

	private boolean othersSeated() {
		for (int i = 0; i < SEATS; i++) {
			// The seat equal to GetID() is skipped, so this player's own seat never counts.
			if (i != m_Online.GetID() && m_bSeated[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * オンラインのゲーム中：サーバの切断、他のプレイヤーのリタイア、届いたメッセージ。
	 */
	private void updateOnlineGame() {
		if (m_Online == null) {
			return;
		}
		if (m_Online.GetStatus() == -1) {
			// 101 CLOSING CONNECTION
			OnlineDisconnect();
			setTitleBack();
			return;
		}
		int retire = m_Online.GetRetireNum();
		// Retire numbers are 1-based seats, so retire 3 clears m_bSeated[2]; 0, out-of-range
		// values and a repeat of the last value are ignored.
		if (retire != m_nRetireSeen && retire >= 1 && retire <= SEATS) {
			m_nRetireSeen = retire;
			m_bSeated[retire - 1] = false;
			pMe.m_pOnlineGame.bExistUserFlg = othersSeated();
		}
		// Only when the message status is 10 is a SEND_MESSAGE payload read, and the status goes
		// back to 0 after a successful read.
		if (m_Online.GetMessage_ok_Status() == 10) {
			byte[] data = new byte[8];
			if (m_Online.SetRecv(data, "SEND_MESSAGE".toCharArray(), 8)) {
				m_Online.SetMessage_ok_Status(0);
				// The 8 bytes are the category then the index, big-endian, as callTaskOLMess sends
				// them; 00 00 00 02 00 00 00 04 is category 2, fifth message.
				int category = fromOnline(data, 0);
				int index = fromOnline(data, 4);
				// Shown only with messages on (_v[14] == 1) and both numbers inside OL_MESS;
				// anything else is dropped silently.
				if (_v[14] == 1 && category >= 0 && category < OL_MESS.length && index >= 0 && index < 5) {
					showOnlineMessage(m_Context.getString(OL_MESS[category][index]));
				}
			}
		}
	}

	private void showOnlineMessage(final String message) {
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * チャット。メニューから（_v[26] がカテゴリ）呼ばれるとそのカテゴリのメッセージをリストで出し、
	 * リストが閉じて selectDialogData から呼ばれると選ばれたメッセージを送る。
	 */
	public void callTaskOLMess() {
		// A negative category means no list is open, so this call comes from the menu and opens
		// the list.
		if (m_nOLMessCategory < 0) {
			// An out-of-range category answers -1 in _v[27] and opens nothing.
			if (_v[26] < 0 || _v[26] >= OL_MESS.length) {
				_v[27] = -1;
				return;
			}
			m_nOLMessCategory = _v[26];
			String[] list = new String[OL_MESS[m_nOLMessCategory].length];
			for (int i = 0; i < list.length; i++) {
				list[i] = m_Context.getString(OL_MESS[m_nOLMessCategory][i]);
			}
			m_BsDialog.setItemCaption(BsSingleDialog.ITEM_TITLE, m_Context.getString(OL_MESS_TITLE[m_nOLMessCategory]));
			m_BsDialog.setListItem(list);
			m_BsDialog.doShowDialog(BsSingleDialog.SHOWTYPE_LIST);
			return;
		}
		int category = m_nOLMessCategory;
		int index = m_BsDialog.getListItemNum();
		m_nOLMessCategory = -1;
		// A negative index means nothing was picked and nothing is sent; either way the category
		// is reset and _v[27] set to -1.
		if (index >= 0 && m_Online != null) {
			byte[] data = toOnline(category, index);
			m_Online.SetSendMessage(data, data.length);
		}
		_v[27] = -1;
	}

	/**
	 * オンライン接続を切る（サーバへ QUIT、ソケットとタイマーを閉じる）。
	 * QUIT は BsOnline のタイマーが送るので、OK logout が来るか QUIT_WAIT_TICKS 経つまで待ってから閉じる。
	 */
	public void OnlineDisconnect() {
		if (m_Online != null) {
			if (m_Online.GetStatus() != -1) {
				// まだ繋がっているときだけ QUIT を送る
				m_Online.Disconnect_Lifegame();
				// Polls every 50 ms up to 10 times, about half a second, and stops early at
				// ONLINE_S_CLOSE or -1; the calling thread sleeps meanwhile.
				for (int i = 0; i < QUIT_WAIT_TICKS && m_Online.GetStatus() != BsOnline.ONLINE_S_CLOSE
						&& m_Online.GetStatus() != -1; i++) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			// Closes even when the wait ran out; with m_Online null, updateOnlineGame does
			// nothing.
			m_Online.Disconnect();
			m_Online = null;
		}
	}

	/**
	 * 対戦記録を保存し（対戦数と最後の結果）、結果サーバへ送る。答えはランキング結果に出す。
	 */
	public void COnlineGame_SaveData(COnlineGame game) {
		byte[] record = loadRecord();
		// Adds one to the match count and stores the latest result, little-endian through BsFile;
		// a record of (7, 2) becomes (8, result).
		BsFile.intToByte(record, 0, BsFile.byteToInt(record, 0) + 1);
		BsFile.intToByte(record, 4, game.m_VsData.nResult);
		BsFile.write(m_Context, RECORD_FILE, record, record.length);

		String data;
		try {
			JSONObject json = new JSONObject();
			json.put("app_id", APP_ID);
			json.put("uid", BsTableGamesAuth3.get().getUID());
			json.put("name", m_OnlineName);
			json.put("result", game.m_VsData.nResult);
			// Posted as the form field json=<URL-encoded JSON>; a failure here skips the send, but
			// the record is already saved.
			data = "json=" + URLEncoder.encode(json.toString(), "UTF-8");
		} catch (Exception e) {
			return;
		}
		ConnectionManager.get().sendData(m_Context.getString(R.string.url_result), data, new ConnectionResponseListener() {
			@Override
			public void onComplete(byte[] downloadData) {
				try {
					JSONObject answer = new JSONObject(new String(downloadData, "UTF-8"));
					// Only an answer with ret 1 is kept, for the title to pick up; parse errors
					// and failed requests are ignored, so no ranking appears.
					if (answer.getInt("ret") == 1) {
						m_ResultAnswer = answer;
					}
				} catch (Exception e) {
				}
			}
			@Override
			public void onFailed(int responseCode, String responseMessage) {
			}
		});
	}

	/** BsOnline が送る値の並び（4 バイトのビッグエンディアン） */
	private static byte[] toOnline(int a, int b) {
		// Big-endian: a = 1 gives 00 00 00 01, the opposite order from BsFile's little-endian
		// helpers.
		return new byte[] { (byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a,
				(byte) (b >> 24), (byte) (b >> 16), (byte) (b >> 8), (byte) b };
	}

	private static int fromOnline(byte[] d, int off) {
		// Reverses toOnline, so fromOnline(toOnline(a, b), 4) gives b.
		return (d[off] & 0xff) << 24 | (d[off + 1] & 0xff) << 16 | (d[off + 2] & 0xff) << 8 | (d[off + 3] & 0xff);
	}

	/** 対戦記録（対戦数、最後の結果）。無いときは 0 が並ぶ。 */
	private static byte[] loadRecord() {
		byte[] record = new byte[8];
		// Any status other than OK (0) is treated as an empty record: no matches and result 0.
		if (BsFile.read(m_Context, RECORD_FILE, record, record.length) != 0) {
			Arrays.fill(record, (byte) 0);
		}
		return record;
	}

	/**
	 * 結果サーバの答えでランキング結果を始める。
	 */
	private void startResult(JSONObject answer) {
		RankingView rv = RankingView.get();
		rv.initialize(this, bsDrawEx, m_Context, m_Avatar, APP_ID);
		rv.setWindowSize(480, 800);
		rv.setTextureID(TEX_RANK_NAME, TEX_RANK_MENU, TEX_RANK_SHOGO, TEX_RANKING, img.length, TEX_AVATAR + 1);
		rv.loadRankingImage(img, R.raw.rankings_animation);
		rv.resetResultState();
		// optInt gives 0 for a missing key and optJSONArray gives null, so a partial answer still
		// starts the display.
		rv.setResultParam(answer.optInt("rank_point"), answer.optInt("rank_point_before"),
				answer.optInt("total_rank"), answer.optInt("total_rank_before"), answer.optInt("total_player"));
		rv.setGP(answer.optInt("gp"));
		rv.setShogoParam(answer.optInt("shogo"), answer.optInt("shogo_before"));
		rv.createRankingUser(img, m_OnlineName, answer.optJSONArray("upper"), answer.optJSONArray("downer"));
		_v[0] = SCENE_RESULT;
	}

	private void updateResult(int action) {
		setColor(0, 0, 0);
		fillRect(0, 0, 480, 800);
		RankingView rv = RankingView.get();
		rv.resultStateUpdate();
		// Once the view's frame count passes 600, the result display returns to the title.
		if (rv.getResultFrame() > RESULT_END_FRAME) {
			setTitleBack();
		}
	}

	/**
	 * プレイヤーのアバター（R.raw.avatar）を Main の BsDrawEx で描く。
	 * Draw は顔、fullDraw は全身の大きさ、DrawMiniFace はランキングの小さな顔。
	 */
	public class Avatar {
		private static final int FACE_SIZE = 96;
		private static final int FULL_SIZE = 160;
		private static final int MINI_SIZE = 48;
		private int drawX, drawY, fullX, fullY;

		public void SetDrawPos(int x, int y) {
			drawX = x;
			drawY = y;
		}

		public void Draw(boolean visible, int frame) {
			if (visible) {
				draw(drawX, drawY, FACE_SIZE);
			}
		}

		public void SetFullDrawPos(int x, int y) {
			fullX = x;
			fullY = y;
		}

		public void fullDraw(boolean visible, int frame) {
			if (visible) {
				draw(fullX, fullY, FULL_SIZE);
			}
		}

		public void DrawMiniFace(int x, int y) {
			draw(x, y, MINI_SIZE);
		}

		private void draw(int x, int y, int size) {
			// Loads the avatar into slot 5 on first use.
			if (img[TEX_AVATAR] == null) {
				img[TEX_AVATAR] = BsImage.createImageStraight(BitmapFactory.decodeResource(getResources(), R.raw.avatar));
			}
			// Atlas size 0 makes ScaledRender take the source rectangle in real pixels; the whole
			// image is queued scaled to a size-by-size square, 96x96 for the face, and appears
			// only when bsDrawEx renders.
			bsDrawEx.setTexture(TEX_AVATAR, 0);
			bsDrawEx.setAlpha(1.0f);
			bsDrawEx.draw(x, y, 0, 0, img[TEX_AVATAR].getWidth(), img[TEX_AVATAR].getHeight(), size, size, 4);
		}
	}

	// ============================================================
	// フッター、アプリカタログ、引き継ぎ、プライズ、アバター
	// ============================================================

	/** フッターのテクスチャ番号 */
	private static final int TEX_FOOTER = 7;

	private AlertDialog m_StartAppDialog = null;
	private ProgressDialog m_ConnectionDialog = null;
	/** サインイン後、プライズ情報の取得が終わるまで connect を呼ぶ */
	private boolean m_bPrizeConnect = false;
	/** サインイン後、開催中のプライズをまだ見せていない */
	private boolean m_bPrizeShow = false;
	/**
	 * The avatar-edit invitation is offered at most once per Main.
	 */
	private boolean m_bAvatarAsked = false;
	/** アプリカタログ 0:なし 1:一覧の取得開始 2:一覧の受信待ち 3:画像の取得開始 4:画像の受信待ち 5:表示中 */
	private int m_nCatalog = 0;
	/** 次に取得する画像（番号 * 2 + 0:サムネイル 1:メイン） */
	private int m_nCatalogImage = 0;

	/**
	 * 起動時。UI スレッドで、プライズとアバターの準備をする。
	 */
	private void footerInit() {
		// The name listener passes a prize-side name change on to the auth data; the dialog
		// listener shows at most one progress dialog, on the UI thread.
		PrizeManager.get().initialize(act, m_Handler, APP_ID,
				act.getString(R.string.url_prize_info), act.getString(R.string.url_prize_page),
				new NameUpdateListener() {
					@Override
					public void onUpdate(String name) {
						BsTableGamesAuth3.get().applyChangedName(name);
					}
				},
				new ConnectionDialogListener() {
					@Override
					public void onShow() {
						m_Handler.post(new Runnable() {
							@Override
							public void run() {
								// The null check keeps a repeated onShow from stacking a second
								// progress dialog.
								if (m_ConnectionDialog == null) {
									m_ConnectionDialog = ProgressDialog.show(act, "", "通信中");
								}
							}
						});
					}

					@Override
					public void onDismiss() {
						m_Handler.post(new Runnable() {
							@Override
							public void run() {
								if (m_ConnectionDialog != null) {
									m_ConnectionDialog.dismiss();
									m_ConnectionDialog = null;
								}
							}
						});
					}
				});
		LetsAvatarEditDialog.get().initialize(act, m_Handler);
		// Sets the carrier flag that footerSetup reads to choose the footer type.
		daifugou.m_bCarrierAU = (DeviceInfoManager.get().getTelecomsCarrier(act) == TelecomsCarriers.KDDI);
	}

	/**
	 * GL の画面ができた時。フッターを画面の大きさで作り、テクスチャと各項目の処理を設定する。
	 */
	private void footerSetup(int width, int height) {
		// Runs on every surface change, reloading the footer texture into slot 7 and registering
		// its listeners again.
		FooterView footer = FooterView.get();
		footer.initialize(width, height, bsDrawEx);
		footer.loadImage(R.raw.footermenu, img, TEX_FOOTER);
		footer.setListener(FooterView.ItemType.OPTION, new OnFooterClickListener() {
			@Override
			public void onClick() {
				m_Handler.post(new Runnable() {
					@Override
					public void run() {
						m_OptionDialog.show();
					}
				});
			}
		});
		footer.setListener(FooterView.ItemType.HOWTO, new OnFooterClickListener() {
			@Override
			public void onClick() {
				m_Handler.post(m_RunnableHowToPlay);
			}
		});
		footer.setListener(FooterView.ItemType.SITE, new OnFooterClickListener() {
			@Override
			public void onClick() {
				m_Handler.post(new Runnable() {
					@Override
					public void run() {
						act.siteJump(act, act.getString(R.string.url_sitetop));
					}
				});
			}
		});
		footer.setListener(FooterView.ItemType.LOGIN, new OnFooterClickListener() {
			@Override
			public void onClick() {
				m_Handler.post(new Runnable() {
					@Override
					public void run() {
						act.startupLogin();
					}
				});
			}
		});
		footer.setListener(FooterView.ItemType.REGIST, new OnFooterClickListener() {
			@Override
			public void onClick() {
				footerRegist();
			}
		});
		footer.setListener(FooterView.ItemType.TAKEOVER, new OnFooterClickListener() {
			@Override
			public void onClick() {
				UserDataManager.get().createTakeoverSelectDialog();
			}
		});
		// The avatar and profile items share one listener.
		OnFooterClickListener avatar = new OnFooterClickListener() {
			@Override
			public void onClick() {
				footerAvatar();
			}
		};
		footer.setListener(FooterView.ItemType.AVATAR, avatar);
		footer.setListener(FooterView.ItemType.PROFILE, avatar);
		footer.setListener(FooterView.ItemType.APPCATALOG, new OnFooterClickListener() {
			@Override
			public void onClick() {
				// Only sets the state; updateCatalog sends the list request at the start of the
				// next frame.
				m_nCatalog = 1;
			}
		});
		footer.setFooterType(daifugou.m_bCarrierAU ? FooterView.FooterType.SMARTPASS_AVATAR : FooterView.FooterType.AVATAR);
	}

	/**
	 * サインインの後。会員ならフッターを会員用にし、プライズ情報を取りにいき、アバター編集に誘う。
	 */
	private void footerSignedIn() {
		BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
		// Members get the member footer; free members do not.
		FooterView.get().setMember(!auth.isFreeMember());
		PrizeManager.get().setUserParam(PrizeManager.Platform.GooglePlay, act.getSubscriberID(), act.getDeviceID(), auth.getUID(), false);
		// Both flags make footerUpdate poll PrizeManager.connect every frame and show a running
		// prize once.
		m_bPrizeConnect = true;
		m_bPrizeShow = true;
		// Invites only members who have not turned it off (_v[16] == 0), and only once per Main.
		if (!auth.isFreeMember() && _v[16] == 0 && !m_bAvatarAsked) {
			m_bAvatarAsked = true;
			LetsAvatarEditDialog.get().showLetsAvatarEditDialog(new LetsAvatarEditDialogListener() {
				@Override
				public void onTouch() {
					footerAvatar();
				}

				@Override
				public void onCanceled() {
					// 次からは表示しない
					_v[16] = 1;
					save();
				}

				@Override
				public void onClosed() {
				}
			});
		}
	}

	/**
	 * 毎フレーム（どのシーンでも）。通信の応答を配り、プライズ、引き継ぎ、アプリカタログを進める。
	 */
	private void footerUpdate() {
		// Polls while a sign-in fetch is pending or while the title is in prize setup (_v[2] ==
		// 80); connect returning true ends one round.
		if ((m_bPrizeConnect || _v[2] == 80) && PrizeManager.get().connect()) {
			// A running, not yet shown prize starts the prize flow and keeps polling; the next
			// round that finishes takes the else branch and stops.
			if (m_bPrizeConnect && m_bPrizeShow && PrizeManager.get().isExistPrize()) {
				// 開催中のプライズ：応募（名前とメールアドレス）へ、応募済みならプライズのページへ
				m_bPrizeShow = false;
				PrizeManager.get().showPrizeProcess();
			} else {
				m_bPrizeConnect = false;
				// The prize-setup stage 80 is left only here, once its connection is done.
				if (_v[2] == 80) {
					_v[2] = 0;
				}
			}
		}
		UserDataManager udm = UserDataManager.get();
		if (udm.getTakeoverState() != UserDataManager.TakeoverState.NONE) {
			udm.updateTakeover();
			// A takeover that needs re-authentication restarts sign-in, and then its state is
			// cleared.
			if (udm.getTakeoverState() == UserDataManager.TakeoverState.REAUTH) {
				signInAgain();
				udm.clearTakeover();
			}
		}
		updateCatalog();
	}

	/**
	 * タイトルで。フッターにタッチを渡して描く。アプリカタログの間はタッチを渡さない。
	 */
	private void footerTitle(int action, BsMotionEventWrap touch) {
		FooterView footer = FooterView.get();
		// m_nCatalog 0 means no catalog; during any catalog step the footer is still drawn but
		// gets no touch.
		if (m_nCatalog == 0) {
			footer.update(touch.getX(), touch.getY(), action);
		}
		footer.draw();
	}

	private void footerRegist() {
		NewUserAuthManager.get().showAuthDialog(m_AuthListener, m_BillingListener, false);
	}

	/**
	 * アバター。会員はアバター編集の画面、無料会員は使えない旨のダイアログ。
	 */
	private void footerAvatar() {
		BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
		if (auth.isFreeMember()) {
			// Free members only see the dialog saying avatars are unavailable.
			new AvatarInvalidDialog().showDialog(act, m_Handler, null);
			return;
		}
		final showAvatarWebView avatar = showAvatarWebView.get();
		avatar.initialize(m_Handler, act);
		// !isFreeMember() is always true here, because free members returned above.
		avatar.setUserInfo(!auth.isFreeMember(), auth.getCarrierID());
		avatar.setURL(act.getString(R.string.url_avtdl));
		avatar.show(new Runnable() {
			@Override
			public void run() {
				if (avatar.isNameChangedNotified()) {
					// 名前が変わったので、サインインし直して新しい名前を受け取る
					avatar.clearNameChangeNotify();
					signInAgain();
				}
			}
		});
	}

	/**
	 * アプリカタログ。一覧と画像をサーバーから受け取り、daifugou のダイアログで見せて、閉じる（_v[23]）のを待つ。
	 */
	private void updateCatalog() {
		BsHttp http = BsHttp.get();
		try {
			switch (m_nCatalog) {
			case 1:
				// Clears the closed flag before the list request, so an earlier close does not end
				// the new display.
				_v[23] = 0;
				catalogConnect(act.getString(R.string.url_relation), new JSONObject().put("app_id", APP_ID));
				m_nCatalog = 2;
				break;
			case 2:
				// BsHttp is one shared connection, so each waiting state stays put while it is
				// still CONNECT.
				if (http.getState() == BsHttp.CONNECT) {
					break;
				}
				if (http.getState() != BsHttp.OK) {
					// A reply other than OK jumps to the catch below, which resets the catalog and
					// shows an error.
					throw new Exception("relation " + http.getState());
				}
				JSONArray apps = new JSONObject(http.getString()).getJSONArray("apps");
				m_nAppCtlgNum = apps.length();
				m_AppJsonObj = new JSONObject[m_nAppCtlgNum];
				m_thum_buf = new byte[m_nAppCtlgNum][];
				m_main_buf = new byte[m_nAppCtlgNum][];
				for (int i = 0; i < m_nAppCtlgNum; i++) {
					m_AppJsonObj[i] = apps.getJSONObject(i);
				}
				// 最初の4つはアプリに入っている画像を使う
				m_nCatalogImage = 4 * 2;
				// Images are numbered app*2, plus 0 for the thumbnail and 1 for the main picture;
				// starting at 8 skips apps 0 to 3, and step 9 asks for app 4's main picture.
				m_nCatalog = 3;
				break;
			case 3:
				// When all 2n images are done for n apps, the dialog opens on the UI thread; with
				// four apps or fewer this happens right after the list.
				if (m_nCatalogImage >= m_nAppCtlgNum * 2) {
					m_Handler.post(new Runnable() {
						@Override
						public void run() {
							daifugou.m_appliCatalogDialog = act.createAppliCatalogDialog();
							daifugou.m_appliCatalogDialog.show();
						}
					});
					m_nCatalog = 5;
					break;
				}
				catalogConnect(act.getString(R.string.url_ctlgimg), new JSONObject().put("app_id", APP_ID)
						.put("no", m_nCatalogImage / 2).put("type", (m_nCatalogImage % 2 == 0) ? "thum" : "main"));
				m_nCatalog = 4;
				break;
			case 4:
				if (http.getState() == BsHttp.CONNECT) {
					break;
				}
				// 取れなかった画像は空のまま
				if (http.getState() == BsHttp.OK) {
					// Even steps fill m_thum_buf and odd steps m_main_buf, at index step/2.
					byte[][] buf = (m_nCatalogImage % 2 == 0) ? m_thum_buf : m_main_buf;
					buf[m_nCatalogImage / 2] = http.getData();
				}
				m_nCatalogImage++;
				m_nCatalog = 3;
				break;
			case 5:
				// Waits until _v[23] reads 1, the catalog-closed flag.
				if (_v[23] == 1) {
					m_nCatalog = 0;
				}
				break;
			}
		} catch (Exception e) {
			// A JSON error or a failed list reply resets the catalog and shows the connection
			// error.
			m_nCatalog = 0;
			createMessageDialog(m_Context.getString(R.string.con_error_message));
		}
	}

	private void catalogConnect(String url, JSONObject json) throws Exception {
		BsHttp http = BsHttp.get();
		// Cancels whatever the shared connection was doing before starting the new request.
		http.cancel();
		http.setTimeOut(30);
		http.connect(url, "json=" + URLEncoder.encode(json.toString(), "UTF-8"));
	}

	// ============================================================
	// 認証（GL スレッドで1フレームに1段階）
	// ============================================================

	private static final int SIGNIN_PACKAGE = 0;	// パッケージ一覧
	private static final int SIGNIN_TAKEOVER = 1;	// 引き継ぎ端末
	private static final int SIGNIN_CONNECT = 2;	// 認証の開始（daifugou の再接続もここから）
	private static final int SIGNIN_RECEIPT = 3;	// レシートの引き継ぎ確認
	private static final int SIGNIN_AUTH = 4;		// 認証中
	private static final int SIGNIN_ANSWER = 5;		// 再接続の質問の答え待ち
	private static final int SIGNIN_STOP = 6;		// メンテナンス、強制アップデート、会員選択

	private void updateSignIn() {
		UserDataManager udm = UserDataManager.get();
		BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
		// One step per frame on _v[2]: package list, takeover device, receipt check, then auth,
		// each staying put until its connection finishes.
		switch (_v[2]) {
		case SIGNIN_PACKAGE:
			// The first frame starts the package list request; later frames pump it while it is
			// CONNECT, then the takeover request begins.
			if (udm.getConnType() != UserDataManager.ConnectType.PACKAGE_LIST) {
				udm.initPackageConnect(m_Context.getString(R.string.url_android_package_list));
			} else if (udm.getConnState() == UserDataManager.ConnectState.CONNECT) {
				udm.updateConnect();
			} else {
				udm.checkSearchUUID();
				udm.initTakeOverDeviceConnect(m_Context.getString(R.string.url_android_takeover));
				_v[2] = SIGNIN_TAKEOVER;
			}
			break;
		case SIGNIN_TAKEOVER:
			// Keeps pumping while connecting or while a receipt check is still waiting.
			if (udm.getConnState() == UserDataManager.ConnectState.CONNECT
					|| udm.getConnType() == UserDataManager.ConnectType.CHECK_RECEIPT_WAIT) {
				udm.updateConnect();
			} else {
				_v[2] = SIGNIN_CONNECT;
			}
			break;
		case SIGNIN_CONNECT:
			// Clears the reconnect answer before each attempt.
			_v[42] = 0;
			// A stored receipt still at RECEIPT_INIT is checked first; if nobody owns it, it
			// becomes RECEIPT_FINISH, so the next pass goes straight to auth.
			if (auth.getReceiptTakeover() == BsTableGamesAuth3.RECEIPT_INIT
					&& auth.getReceipt() != null && auth.getReceipt().length() > 0) {
				// レシートが別のユーザーのものか確かめてから認証する
				udm.initCheckReceiptUserConnect();
				_v[2] = SIGNIN_RECEIPT;
				break;
			}
			auth.setUUID(udm.getAndroidUUID());
			auth.connect(m_Context.getString(R.string.url_auth), APP_ID, BsMain.getVersionCode(), null, act.m_strStartID);
			_v[2] = SIGNIN_AUTH;
			break;
		case SIGNIN_RECEIPT:
			if (udm.updateReceiptUser()) {
				if (auth.getReceiptTakeover() == BsTableGamesAuth3.RECEIPT_INIT) {
					// 引き継ぐユーザーはいない
					auth.setReceiptTakeover(BsTableGamesAuth3.RECEIPT_FINISH);
				}
				_v[2] = SIGNIN_CONNECT;
			}
			break;
		case SIGNIN_AUTH:
			updateAuth(auth);
			break;
		case SIGNIN_ANSWER:
			// No dialog on this frame or the previous one while _v[2] is still here means the
			// reconnect was declined.
			if (!m_BsDialog.isShowing() && !m_bDialogShowing) {
				// 再接続しない：認証せずにタイトルへ
				_v[0] = SCENE_TITLE;
			}
			break;
		}
	}

	private void updateAuth(final BsTableGamesAuth3 auth) {
		switch (auth.getConnectState()) {
		case BsTableGamesAuth3.CONNECTSTATE_CONNECTING:
			break;
		case BsTableGamesAuth3.CONNECTSTATE_FINISH:
			// A forced update stops sign-in at SIGNIN_STOP instead of reaching the title.
			if (auth.getUpdateKind() == BsTableGamesAuth3.UPDATE_FORCE) {
				showStopMessage(auth.getUpdateMessage(), auth.getUpdateURL());
				break;
			}
			signedIn();
			_v[0] = SCENE_TITLE;
			break;
		case BsTableGamesAuth3.CONNECTSTATE_SERVER_MAINTENANCE:
			showStopMessage(auth.getMaintenanceMessage(), auth.getMaintenanceURL());
			break;
		case BsTableGamesAuth3.CONNECTSTATE_LOGINCANCEL:
			showAuthSelect();
			break;
		default:
			// An unknown carrier goes to member selection instead of the retry question.
			if (auth.getInternalErrorCode() == BsTableGamesAuth3.IEC_GETUNIQUEID_UNKNOWN) {
				// キャリアが分からない：会員登録の選択へ
				showAuthSelect();
				break;
			}
			// 再接続するか聞く（答えは daifugou.retryDialogAction が _v[42] と _v[2] に書く）
			_v[25] = 4;
			act.createRetryDialog();
			// Waits in SIGNIN_ANSWER until the answer moves _v[2] or the dialog closes.
			_v[2] = SIGNIN_ANSWER;
			break;
		}
	}

	/**
	 * 認証できた。ログインボーナス、ニュース、オプションのユーザーID。
	 */
	private void signedIn() {
		onlineSignedIn();
		footerSignedIn();
		BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
		// The login bonus texture goes to slot 6; the view opens only when a bonus exists, and
		// while open it takes the title's touches.
		LoginBonusView.get().loadImage(R.raw.loginbonus_ctes, img, TEX_LOGINBONUS);
		LoginBonusView.get().setBonusInfo(auth.getNextLoginBonusDate(), auth.getLoginBonusPoint(),
				auth.getLoginBonusDays(), auth.getNextLoginBonusPoint(), auth.getNextLoginBonusDays());
		if (LoginBonusView.get().isExistLoginBonus()) {
			LoginBonusView.get().open();
		}
		if (auth.isNews()) {
			// News sets both the saved news flag and the news-showing flag, and saves at once.
			_v[15] = 1;
			_v[118] = 1;
			save();
		}
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_OptionDialog != null) {
					m_OptionDialog.dismiss();
				}
				// The option dialog is rebuilt on the UI thread after each sign-in, and the news
				// dialog follows when _v[118] is 1.
				m_OptionDialog = act.createOptionDialog();
				if (_v[118] == 1) {
					act.createNewsDialog(m_Context.getString(R.string.url_news)).show();
				}
			}
		});
	}

	/**
	 * もう一度認証する（会員の選択の後、onStop の後）
	 */
	private void signInAgain() {
		// Returning to SIGNIN_CONNECT skips the package and takeover steps.
		_v[0] = SCENE_SIGNIN;
		_v[2] = SIGNIN_CONNECT;
	}

	/**
	 * メンテナンスや強制アップデートの知らせ。OK でその案内先を開き、タイトルへは進まない。
	 */
	private void showStopMessage(final String message, final String url) {
		// SIGNIN_STOP has no case in updateSignIn, so the sign-in scene idles there.
		_v[2] = SIGNIN_STOP;
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				// Not cancelable, so the user has to press OK; a null or empty URL opens nothing.
				new AlertDialog.Builder(act)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(m_Context.getString(R.string.cmn_str_ok), new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								if (url != null && url.length() > 0) {
									act.siteJump(act, url);
								}
							}
						})
						.create().show();
			}
		});
	}

	private void showAuthSelect() {
		// Also parks sign-in at SIGNIN_STOP until a listener choice calls signInAgain.
		_v[2] = SIGNIN_STOP;
		NewUserAuthManager.get().showAuthDialog(m_AuthListener, m_BillingListener, true);
	}

	/** 会員の選択。キャリアが決まる選択はもう一度認証する。 */
	private OnAuthSelectDialogListener m_AuthListener = new OnAuthSelectDialogListener() {
		@Override
		public void onMEMBER() {
			signInAgain();
		}

		@Override
		public void onSMARTPASS_REG() {
		}

		@Override
		public void onCARRIER_REG() {
			// Carrier registration hands off to daifugou's signup instead of signing in again.
			act.startupSignup();
		}

		@Override
		public void onFREEPLAY() {
			signInAgain();
		}

		@Override
		public void onGOOGLEPLAY_REG() {
		}

		@Override
		public void onCANCEL() {
			// 登録しないときは無料で遊ぶ
			NewUserAuthManager.get().doFreePlay();
		}
	};

	private OnGoogleBillingCompletedListener m_BillingListener = new OnGoogleBillingCompletedListener() {
		@Override
		public void onSucceeded(BillingReceipt receipt) {
			// A completed purchase restarts sign-in from SIGNIN_CONNECT.
			signInAgain();
		}

		@Override
		public void onFailed() {
		}
	};

	// ============================================================
	// オンライン対戦のデータ
	// ============================================================

	public static class Me {
		/**
		 * Holds the current online game; updateMatching replaces it at each match.
		 */
		public COnlineGame m_pOnlineGame = new COnlineGame();
	}

	public static class COnlineGame {
		public boolean bPlayerAgariFlg = false;
		/**
		 * True while another seat is taken; updated when the match starts and on each retire.
		 */
		public boolean bExistUserFlg = false;
		public VsData m_VsData = new VsData();
	}

	public static class VsData {
		/**
		 * Saved as the last result in the record file and sent to the result server.
		 */
		public int nResult = 0;
	}

	// ============================================================
	// スプライトをまとめて描く
	// ============================================================

	/**
	 * Main の画像テーブルのテクスチャから切り出した矩形を溜め、render でまとめて描く。
	 * アンカーは BsCanvas.drawImage と同じ。
	 */
	public class BsDrawEx {
		/**
		 * -1 means no texture is chosen; draws queued with it are skipped at render.
		 */
		private int texture = -1;
		/**
		 * 0 means the source coordinates are already in image pixels.
		 */
		private float atlasSize = 0;
		private float alpha = 1.0f;
		/**
		 * Each entry holds texture, atlas size, alpha, x, y, sx, sy, sw, sh, dw, dh and anchor,
		 * captured at draw time so later setTexture or setAlpha calls do not change it.
		 */
		private ArrayList<float[]> queue = new ArrayList<float[]>();

		/**
		 * 以降の draw が使うテクスチャ。atlasSize は切り出し座標の基準になるテクスチャの一辺。
		 */
		public void setTexture(int index, float atlasSize) {
			texture = index;
			this.atlasSize = atlasSize;
		}

		public void setAlpha(float alpha) {
			this.alpha = alpha;
		}

		public void draw(int x, int y, int sx, int sy, int sw, int sh, int anchor) {
			// Unscaled draw: the destination size equals the source size.
			draw(x, y, sx, sy, sw, sh, sw, sh, anchor);
		}

		public void draw(int x, int y, int sx, int sy, int sw, int sh, int dw, int dh, int anchor) {
			queue.add(new float[] { texture, atlasSize, alpha, x, y, sx, sy, sw, sh, dw, dh, anchor });
		}

		public void render(GL10 gl) {
			ScaledRender(gl, 1.0f, 0, 0);
		}

		/**
		 * (cx, cy) を中心に scale 倍して描き、キューを空にする。
		 */
		public void ScaledRender(GL10 gl, float scale, int cx, int cy) {
			for (float[] q : queue) {
				// The image is looked up at render time, so draws for a slot emptied by
				// onSurfaceCreated are dropped.
				BsImage image = ((int) q[0] >= 0) ? img[(int) q[0]] : null;
				if (image == null) {
					continue;
				}
				// 切り出し座標はアトラスの大きさで表されるので、実際の画像の大きさに直す
				float rate = (q[1] > 0) ? image.getWidth() / q[1] : 1.0f;
				setColor(1.0f, 1.0f, 1.0f, q[2]);
				// Positions scale about (cx, cy): with scale 2 and centre (240, 400), x 300 goes
				// to 360; destination sizes scale too, source rectangles do not.
				drawScaledImage(image,
						(int) (cx + (q[3] - cx) * scale), (int) (cy + (q[4] - cy) * scale),
						(int) (q[9] * scale), (int) (q[10] * scale),
						(int) (q[5] * rate), (int) (q[6] * rate), (int) (q[7] * rate), (int) (q[8] * rate),
						(int) q[11], RASTER_NONE);
			}
			// Resets the colour so later drawing is not tinted by the last entry's alpha.
			setColor(1.0f, 1.0f, 1.0f, 1.0f);
			// The queue is emptied after each render, so callers must queue their sprites again
			// every frame.
			queue.clear();
		}

		public void clear() {
			queue.clear();
		}
	}
}
