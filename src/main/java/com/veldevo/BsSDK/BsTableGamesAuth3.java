/*
 * Runs a client-side login as a state machine that the caller polls. connect() stores the request
 * and picks a starting phase, and each later getConnectState() call moves one step: it posts a
 * carrier web-login dialog, sends an HTTP request through BsHttp, or parses a JSON reply. Results
 * go into static fields shared through the single instance from get(). applyAuthResult copies the
 * server reply into those fields, and saveAuthFile and loadFiles keep part of them in a
 * fixed-layout binary file through BsFile, with the receipt in a separate file. init must run
 * before the flow starts, because it supplies the Context, the WebView resource ids and the
 * Handler that later steps use.
 */
package com.veldevo.BsSDK;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from get(). Nearly all state is static; the dialog, the WebView and the
 * three timing fields below are the only per-object data, and resetState sets both kinds.
 */
public class BsTableGamesAuth3 {

	public static final String	TAG = "[BsSDK]BsTableGamesAuth3";

	// ============================================================
	// シングルトンコンストラクタ
	// ============================================================
	private static BsTableGamesAuth3 m_Instance		= null;		// インスタンス

	/**
	 * Holds the last parse failure from getConnectState for getJsonError. resetState clears it,
	 * but a later successful parse does not.
	 */
	private JSONException m_JSONError;

	/**
	 * The carrier login dialog built by createAuthDialog on the Handler's thread.
	 * interruptGetCarrierProcess and the cookie handling in onPageFinished dismiss it, and some of
	 * those paths also set it to null.
	 */
	private Dialog doAuthDialog = null;
	private WebView webview = null;
	/**
	 * Holds System.currentTimeMillis() from when the dialog was last shown. It stays 0 after
	 * resetState until a dialog actually appears.
	 */
	private long carrierWebAuthStartMs = 0;
	/**
	 * Cleared each time m_RunnableDoAuth runs and set only once show() has been called.
	 */
	private boolean carrierWebAuthShowingDialog = false;
	/**
	 * Set by every onPageFinished call, and set back to false each time the dialog is shown.
	 */
	private boolean carrierWebAuthLoadedUrl = false;

	/**
	 * Private, so get() is the only way to create the object.
	 */
	private BsTableGamesAuth3() {
		super();
		resetState();	// stateをリセット
	}
	/**
	 * Called only from the constructor, so a fresh process starts with these defaults until init
	 * loads auth2.dat over them.
	 */
	private void resetState () {
		m_Context		= null;
		m_JSONError		= null;
		m_nConnectState	= CONNECTSTATE_NONE;	// 接続状態 CONNECTSTATE_NONE固定
		m_nUserStatus	= AUTHSTATUS_UNKNOWN;	// ユーザーステータス AUTHSTATUS_UNKNOWN固定
		m_nUpdateKind	= UPDATE_NONE;			// 更新情報
		m_strUID		= "";					// ユーザーID
		m_strUUID		= "";					// 端末ID
		m_Receipt		= "";					// GooglePlayレシート
		m_ReceiptTakeover = RECEIPT_INIT;		// レシート引き継ぎフラグ
		m_Deviceid		= 0;					// 端末ID
		m_nCarrierID	= CARRIER_UNKNOWN;		// キャリアID
		m_nCourse		= COURSE_UNKNOWN;		// コース
		m_strUserName	= "";
		m_strMessage	= "";
		m_b94User		= false;
		m_b94Campaign	= false;
		m_strCampaignMessage94 = "";			// キャンペーンメッセージ
		m_strUpdateURL   = "";
		m_strUpdateMessage = "";
		m_strCancelMessage = "";
		m_strTipsMessages = null;
		m_bPresentMedal = false;
		m_strPresentMedalMessage = "";
		m_strPresentMedalURL = "";
		m_nConnectPhase = INTERNAL_NONE;		// 接続フェーズ
		m_nCarrierCheckResult	= 0;			// キャリアチェック結果
		m_strAuthUrl = "";
		m_bLoginSucceededOnWebView = false;
		m_strUserID = "";
		m_strNewsTitle = "";
		m_strNewsMessage = "";
		m_bNews = false;
		m_bServerMaintenance = false; // メンテナンス
		m_strMaintenanceURL   = ""; // メンテナンスURL
		m_nLoginBonusDays			= 0;
		m_nLoginBonusPoint			= 0;
		m_nNextLoginBonusDays		= 0;
		m_nNextLoginBonusPoint		= 0;
		m_bNextLoginBonusDate		= false;
		carrierWebAuthStartMs = 0;
		carrierWebAuthLoadedUrl = false;
		carrierWebAuthShowingDialog = false;
	}

	//=================================================================================
	// インスタンス取得
	//=================================================================================
	public static BsTableGamesAuth3 get () {
		// Created lazily without locking; the first call makes the instance that every later call
		// returns.
		if (m_Instance == null) {
			m_Instance = new BsTableGamesAuth3();
		}
		return m_Instance;
	}

	private static boolean m_bReleaseConnect = true;	// 本番接続のフラグ
	private static boolean m_bReleaseConnectSet = false;	// 本番接続の設定済フラグ
	public static void setReleaseConnect(boolean bRelease) {
		m_bReleaseConnect = bRelease;
		m_bReleaseConnectSet = true;
	}
	/**
	 * Until setReleaseConnect is called, this reports true, so the release URLs are the default.
	 * setReleaseConnect(false) switches processCarrierConnect and requestPlalaUid to their other
	 * URLs.
	 */
	private static boolean isReleaseConnect() {
		return (m_bReleaseConnectSet ? m_bReleaseConnect : true);
	}

	//=================================================================================
	// 定数
	//=================================================================================
	public final static int RECEIPT_INIT = 0;					// レシート引き継ぎ初期状態
	/**
	 * These values and RECEIPT_INIT are the states of m_ReceiptTakeover, which is sent as
	 * receipt_takeover. applyAuthResult sets RECEIPT_FINISH whenever it gets a non-null reply.
	 */
	public final static int RECEIPT_REPLACE = 1;				// レシート引き継ぎ有効(置き換えOK)
	public final static int RECEIPT_CREATE_NEW = 2;				// レシート引き継ぎ有効(新規のみ)
	public final static int RECEIPT_FINISH = 3;					// レシート引き継ぎ終了

	/**
	 * Size of the text area in receipt.dat. saveReceipt raises it to the receipt's length when
	 * that exceeds 1000, and loadFiles sizes its read buffer from whatever value is current.
	 */
	private static int		m_nReceiptBufferSize = 1000;
	/**
	 * Put before the URL-encoded JSON, so both request bodies have the form json= followed by the
	 * encoded text.
	 */
	private static final String INSERT__PREFIX				= "json=";	// POSTパラメータ名

	/**
	 * Carrier ids kept in m_nCarrierID. processCarrierConnect picks the login route from them, and
	 * the value is stored at offset 136 of auth2.dat.
	 */
	public final static int CARRIER_UNKNOWN = 0;				// キャリア不明
	public final static int CARRIER_DOCOMO = 20;				// ドコモ
	public final static int CARRIER_AU = 21;					// AU
	public final static int CARRIER_PLALA = 22;					// ぷららメンバー
	public final static int CARRIER_GOOGLE_PLAY = 23;			// GooglePlay
	public final static int CARRIER_SOFTBANK = 24;				// ソフトバンク

	/**
	 * applyAuthResult compares m_nCourse only with COURSE_94, to set m_b94User; every other value
	 * is passed on through getCourse.
	 */
	public final static int COURSE_UNKNOWN = 0;					// コース不明
	public final static int COURSE_315 = 1;						// コース315
	public final static int COURSE_525 = 2;						// コース525
	public final static int COURSE_1050 = 4;					// コース1050
	public final static int COURSE_94 = 8;						// コース94
	public final static int COURSE_220 = 16;					// コース220
	public final static int COURSE_100 = 17;					// コース100

	/**
	 * These are the values getConnectState returns. The negative ones mark a stopped attempt, and
	 * CONNECTSTATE_FINISH is set only by applyAuthResult.
	 */
	public final static int CONNECTSTATE_NONE = 0;				// なにもしていない
	public final static int CONNECTSTATE_CONNECTING = 1;		// 接続中(コネクト呼び出し直後から)
	public final static int CONNECTSTATE_FINISH = 2;			// 接続完了(データ受信したところ)
	public final static int CONNECTSTATE_FAILED = -1;			// エラーで失敗
	public final static int CONNECTSTATE_TIMEOUT = -2;			// タイムアウトで失敗
	public final static int CONNECTSTATE_LOGINCANCEL = -3;		// ログインがキャンセルされた
	public final static int CONNECTSTATE_SERVER_MAINTENANCE = -4;	// サーバーメンテナンス

	public final static int AUTHSTATUS_UNKNOWN = -1;			// 不明
	public final static int AUTHSTATUS_FREEMEMBER = 0;			// 無料会員
	public final static int AUTHSTATUS_PAIDMEMBER = 1;			// 有料会員

	/**
	 * Phases driven by getConnectState. The network *_INIT phases start work and then fall through
	 * to their waiting phase. INTERNAL_NONE means idle, and INTERNAL_WAIT causes no change there.
	 */
	private final static int INTERNAL_NONE		= 0;			//何もしていない
	private final static int INTERNAL_WAIT		= 1;			//接続じゃなくて待ちフェーズ
	private final static int INTERNAL_GETCARRIER_INIT = 10;		//キャリアIDを取得する
	private final static int INTERNAL_GETUNIQUEID_INIT = 20;	//ユニークIDを取得する
	private final static int INTERNAL_GETUID = 21;				//ユニークIDを取得中
	private final static int INTERNAL_GETUIDFORPLALA_INIT = 30;	//ぷららのユニークIDを取得する
	private final static int INTERNAL_GETUIDFORPLALA = 31;		//ぷららのユニークIDを取得中
	private final static int INTERNAL_AUTH_INIT = 40;			//認証リクエストを送信する
	private final static int INTERNAL_AUTH = 41;				//認証情報を取得中

	/**
	 * Stored in m_nInternalErrorCode by setConnectError and read through getInternalErrorCode;
	 * init resets it to IEC_NOERROR.
	 */
	public final static int IEC_NOERROR						= 0;	//エラーなし
	public final static int IEC_GETCARRIER_INVLID			= -1;	//【キャリア】接続が終わる前に接続状態取得したとき
	public final static int IEC_GETCARRIER_CONERR			= -2;	//【キャリア】接続エラーが発生したとき
	public final static int IEC_GETCARRIER_CONOUT			= -3;	//【キャリア】タイムアウトが発生したとき
	public final static int IEC_GETUNIQUEID_UNKNOWN			= -4;	//【UniqueID】端末が未対応端末のとき
	public final static int IEC_GETUNIQUEID_INVALID			= -5;	//【UniqueID】キャリアユーザーじゃないとき
	public final static int IEC_GETUIDFORPLALA_RECVFAILED	= -6;	//【ぷらら】レスポンスからのデータ受信に失敗したとき
	public final static int IEC_GETUIDFORPLALA_INVALID		= -7;	//【ぷらら】レスポンスが空だったとき
	public final static int IEC_GETUIDFORPLALA_CONERR		= -8;	//【ぷらら】接続エラーが発生したとき
	public final static int IEC_GETUIDFORPLALA_CONOUT		= -9;	//【ぷらら】タイムアウトが発生したとき
	public final static int IEC_AUTH_INVALID				= -10;	//【認証】レスポンスからのデータ受信に失敗したとき
	public final static int IEC_AUTH_CONERR					= -11;	//【認証】接続エラーが発生したとき
	public final static int IEC_AUTH_CONOUT					= -12;	//【認証】タイムアウトが発生したとき

	/**
	 * These are the values of the server's verup field. isExistUpdate returns true for any nonzero
	 * value, including values outside these three.
	 */
	public final static int UPDATE_NONE = 0;					// アップデートなし
	public final static int UPDATE_FORCE = 1;					// 強制アップデート
	public final static int UPDATE_VOLUNTARY = 2;				// 任意アップデート


	//=================================================================================
	// メンバ変数
	//=================================================================================
	private static Context	m_Context;
	/**
	 * Like every field below, this is static, so it outlives any one object and is shared by all
	 * callers of get().
	 */
	private static int m_nConnectState;	// 接続状態
	private static int m_nUserStatus;	// ユーザーステータス
	private static int m_nUpdateKind;	// アップデート情報
	private static String m_strUID;		// ユーザーID
	private static String m_strUUID;	// UUID
	private static int m_nCarrierID;	// キャリアID
	private static String m_Receipt;	// レシート情報
	private static int m_ReceiptTakeover;	// レシート引き継ぎフラグ
	private static long m_Deviceid;		// 端末ID
	private static int m_nCourse;		// コース
	private static boolean m_b94User;	// 94ユーザー
	private static boolean m_b94Campaign;	// 94キャンペーン
	private static String m_strUserName;
	private static String m_strMessage;

	private static String m_strUpdateURL;
	private static String m_strUpdateMessage;
	private static String m_strCancelMessage;
	private static String[] m_strTipsMessages;

	private static boolean m_bPresentMedal;
	private static String m_strPresentMedalMessage;
	private static String m_strPresentMedalURL;

	private static String m_strCampaignMessage94 = "";

	private static int m_nConnectPhase;			// 接続フェーズ
	/**
	 * Saved by connect so that the INTERNAL_AUTH_INIT step can send the request later, from inside
	 * getConnectState.
	 */
	private static String m_strConnectURL;	//接続URL
	private static int m_nConnectAppID;		// 接続アプリID
	private static int m_nConnectVerCode;	// 接続アプリバージョン
	private static String m_strAppKeyname;
	private static int m_nInternalErrorCode;	//内部エラーコード
	/**
	 * createAuthDialog inflates this layout and looks up the view by id, then casts it to WebView.
	 */
	private static int m_nWebViewLayoutID;	// WebView用のレイアウトID
	private static int m_nWebViewID;		// WebView用のビューID
	/**
	 * Holds 0 while waiting and -1 for cancelled or failed; 1 and 2 both lead to the auth request.
	 * processCarrierConnect, interruptGetCarrierProcess and the cookie parser write it, and
	 * checkCarrierUid reads it.
	 */
	private static int m_nCarrierCheckResult;	//キャリアチェック結果
	/**
	 * The page loaded in the carrier dialog. processCarrierConnect chooses it before posting the
	 * dialog runnable.
	 */
	private static String m_strAuthUrl;
	/**
	 * These three hold the results of the cookie parse. m_RunnableDoAuth clears them at the start
	 * of each run; resetState does not touch them.
	 */
	private static int m_nWebAuthCarrierID = 0;
	private static String m_strWebAuthCarrierUID = "";
	private static String m_strWebAuthCarrierSID = "";
	/**
	 * Set when a UID cookie arrives while the dialog is on screen. connect clears it, and
	 * isSucceededLoginOnWebView clears it when read.
	 */
	private static boolean m_bLoginSucceededOnWebView;
	/**
	 * init creates this on the calling thread's Looper. processCarrierConnect posts the dialog
	 * through it, so the dialog runs on that thread.
	 */
	private static Handler m_Handler = null;
	private static String m_strUserID;
	private static String m_strNewsTitle;
	private static String m_strNewsMessage;
	private static boolean m_bNews;
	private static boolean m_bServerMaintenance;
	private static String m_strMaintenanceURL;
	/**
	 * Added to every JSON key lookup, but only after enableJsonKeyPrefix. applyAuthResult sets it
	 * for a single parse and restores an empty prefix in finally; init clears both fields.
	 */
	private static String m_jsonKeyPrefix = "";
	private static boolean m_jsonKeyPrefixEnabled = false;

	private static int m_nLoginBonusDays;
	private static int m_nLoginBonusPoint;
	private static int m_nNextLoginBonusDays;
	private static int m_nNextLoginBonusPoint;
	private static boolean m_bNextLoginBonusDate;

	/**
	 * Called from the dialog's cancel listener after the state has already become
	 * CONNECTSTATE_LOGINCANCEL and the phase INTERNAL_NONE.
	 */
	public interface CarrierWebViewEventListener {
		void onCancel();
	}
	private static CarrierWebViewEventListener m_CarrierWebViewListener = null;

	//=================================================================================
	// メソッド
	//=================================================================================

	/**
	 * 初期化
	 * @param context コンテキスト
	 * @param webview_layoutId WebViewのレイアウトID
	 * @param webview_id WebViewのID
	 * @return AUTHSTATUS_FREEMEMBER:無料会員 AUTHSTATUS_PAIDMEMBER:有料会員 AUTHSTATUS_UNKNOWN:不明
	 */
	public int init(Context context, int webview_layoutId, int webview_id) {
		// The Context is stored statically and later used to inflate the dialog, to get system
		// services and for file access. loadFiles needs it set before it runs.
		m_Context = context;
		m_nWebViewLayoutID = webview_layoutId;
		BsLog.warning(TAG, "[BsSDK]"+":m_nWebViewLayoutID = " +Integer.toString(m_nWebViewLayoutID));
		m_nWebViewID = webview_id;
		BsLog.warning(TAG, "[BsSDK]"+":m_nWebViewID = " +Integer.toString(m_nWebViewID));

		// Created only once, so the Handler stays bound to the thread of the first init call.
		if (m_Handler == null) {
			m_Handler = new Handler();
		}
		//承認ファイル読み込み
		loadFiles();

		// JSONキーのPREFIX
		m_jsonKeyPrefixEnabled = false;
		// Any earlier enableJsonKeyPrefix is undone here, so it only takes effect if called after
		// init.
		m_jsonKeyPrefix = "";

		// The returned status comes from auth2.dat if that file loaded; otherwise it is the value
		// already in memory, which is AUTHSTATUS_UNKNOWN on a fresh instance.
		m_nInternalErrorCode = IEC_NOERROR; //エラーリセット
		//ステータス返す
		return m_nUserStatus;
	}

	/**
	 * 認証の開始
	 * @param strURL アクセスするURL
	 * @param app_id アプリID
	 * @param app_version バージョンコード
	 */
	public void connect(String strURL, int app_id, int app_version) {
		// Same as passing a null keyname and no preset, so the flow starts from the saved UID or
		// from the carrier check.
		connect(strURL, app_id, app_version, null, null);
	}

	/**
	 * 認証の開始
	 * @param strURL アクセスするURL
	 * @param app_id アプリID
	 * @param app_version バージョンコード
	 * @param keyname キー名（通常nullのまま呼び出します）
	 */
	public void connect(String strURL, int app_id, int app_version, String keyname) {
		connect(strURL, app_id, app_version, keyname, null);
	}

	/**
	 * 認証の開始
	 * @param strURL アクセスするURL
	 * @param app_id アプリID
	 * @param app_version バージョンコード
	 * @param keyname キー名（通常nullのまま呼び出します）
	 * @param presetUid プリセットユニークID ("delete"の場合は保持しているユニークIDを消去します)
	 */
	public void connect(String strURL, int app_id, int app_version, String keyname, String presetUid) {
		// Only stores the parameters and the starting phase; no network work happens until
		// getConnectState is polled.
		m_strConnectURL   = strURL;
		m_nConnectAppID   = app_id;
		m_nConnectVerCode = app_version;
		m_strAppKeyname = keyname;
		m_bLoginSucceededOnWebView = false;
		// Replies in INTERNAL_AUTH are read only while this stays CONNECTING.
		m_nConnectState = CONNECTSTATE_CONNECTING;

		// プリセットIDを使用する場合
		if (presetUid != null && presetUid.equals("delete") ){
			// The value "delete" clears the UID and then takes the no-preset path, which finds no
			// UID. For example, connect(url, 1, 10, null, "delete") starts at
			// INTERNAL_GETCARRIER_INIT.
			m_strUID = null;
			presetUid = null;
		}
		// A non-empty preset replaces the in-memory UID and skips the carrier check. A later
		// successful auth overwrites it with the server's uid before saving.
		if (presetUid != null && !presetUid.equals("")) {
			m_strUID = presetUid;
			m_nConnectPhase =  INTERNAL_AUTH_INIT;
		} else {
			if(! isExistUID()){
				// 識別IDが存在しない場合：キャリア端末判定から
				m_nConnectPhase =  INTERNAL_GETCARRIER_INIT;
			}else{
				//識別IDが存在する場合：そのまま認証リクエストを送信する
				m_nConnectPhase =  INTERNAL_AUTH_INIT;
			}
		}
	}

	/**
	 * キャリアチェック実行
	 */
	private void processCarrierConnect() {
		// キャリアチェックの結果取得をリセット
		m_nCarrierCheckResult = 0;

		// The result was reset to 0 just above, so checkCarrierUid waits for the dialog instead of
		// reading an old result. The route depends only on m_nCarrierID, which comes from
		// auth2.dat or setUseCarrier.
		switch (m_nCarrierID) {
		case CARRIER_UNKNOWN:///キャリア不明
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState CARRIER_UNKNOWN");

			//エラーセット
			setConnectError(CONNECTSTATE_FAILED, IEC_GETUNIQUEID_UNKNOWN);
			break;
		case CARRIER_DOCOMO:///ドコモ
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState CARRIER_DOCOMO");

			// Both web-login carriers post the same runnable; only the page URL differs.
			if(isReleaseConnect()) {
				m_strAuthUrl = "https://api.example/android/login/spmode_app/check_id";
			}else{
				m_strAuthUrl = "https://api-staging.example/android/login/spmode_app/check_id";
			}
			// ダイアログ表示
			if (m_Handler != null) {
				// The phase moves to INTERNAL_GETUID only after the post is queued; from then on
				// checkCarrierUid polls for the cookie result.
				m_Handler.post(m_RunnableDoAuth);
				m_nConnectPhase =  INTERNAL_GETUID;
			}else{
				// Without a Handler the phase stays INTERNAL_GETUNIQUEID_INIT, so each later poll
				// of getConnectState runs this switch again.
				BsLog.warning(TAG, "[BsSDK]"+":m_Handler = null ******:");
			}
			break;
		case CARRIER_AU:///AU
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState CARRIER_AU");

			if(isReleaseConnect()) {
				m_strAuthUrl = "https://api.example/android/login/auone_app/check_id";
			}else{
				m_strAuthUrl = "https://api-staging.example/android/login/auone_app/check_id";
			}
			// ダイアログ表示
			if (m_Handler != null) {
				m_Handler.post(m_RunnableDoAuth);
				m_nConnectPhase =  INTERNAL_GETUID;
			}else{
				BsLog.warning(TAG, "[BsSDK]"+":m_Handler = null ******:");
			}
			break;
		case CARRIER_PLALA:///ぷらら
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState CARRIER_PLALA");
			// The request itself is sent on the next poll, by the INTERNAL_GETUIDFORPLALA_INIT
			// case.
			m_nConnectPhase  = INTERNAL_GETUIDFORPLALA_INIT;
			break;
		case CARRIER_GOOGLE_PLAY:///GooglePlay
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState CARRIER_GOOGLE_PLAY");
			// The device UUID from setUUID becomes the UID. If setUUID was never called, this is
			// the empty default.
			m_strUID  = m_strUUID;
			m_nConnectPhase  = INTERNAL_AUTH_INIT;
			break;
		// Any other carrier value, CARRIER_SOFTBANK included, changes nothing, so the phase stays
		// INTERNAL_GETUNIQUEID_INIT.
		default:
			break;
		}
	}

	/**
	 * キャリアチェック結果チェック
	 *
	 * @return boolean true:キャリアチェック終了 false:キャリアチェック中
	 */
	private boolean checkCarrierUid() {
		// Returns false only while the result is still 0. Every other value, including unlisted
		// ones, reports the check as finished.
		boolean bEnd = true;

		switch (m_nCarrierCheckResult) {
		// -1 comes from interruptGetCarrierProcess or from an X-CARRIER-ID cookie of -1, and it
		// fails the connect.
		case -1:///初期状態（キャンセル扱い）
			BsLog.warning(TAG, "[BsSDK]"+":INTERNAL_GETSUID in -1");
			setConnectError(CONNECTSTATE_FAILED, IEC_GETUNIQUEID_INVALID);
			break;
		case 0:///処理中
			BsLog.warning(TAG, "[BsSDK]"+":INTERNAL_GETUID in connecting");
			bEnd = false;
			break;
		case 1:///取得できてる
			BsLog.warning(TAG, "[BsSDK]"+":INTERNAL_GETUID in 1");
			m_nConnectPhase  = INTERNAL_AUTH_INIT;
			break;
		// Both 1 and 2 continue with whatever m_strUID holds, which is still empty if no UID
		// cookie arrived.
		case 2:///取得できてない(サーバーにキャリアIDを渡して認証する)
			BsLog.warning(TAG, "[BsSDK]"+":INTERNAL_GETUID in 2");
			m_nConnectPhase  = INTERNAL_AUTH_INIT;
			break;
		default:
			break;
		}

		return bEnd;
	}

	/**
	 * キャリア処理中かどうか
	 *
	 * @return boolean true:処理中 false:処理待機
	 */
	public boolean isDuringGetCarrier() {
		// True only in INTERNAL_GETUID, that is, after the dialog has been posted and before
		// checkCarrierUid has seen a non-zero result.
		boolean ret = false;
		if (m_nConnectPhase == BsTableGamesAuth3.INTERNAL_GETUID) {
			//キャリアチェック中
			ret = true;
		}
		return ret;
	}

	/**
	 * キャリアチェック中断
	 */
	public void interruptGetCarrierProcess() {
		// -1 makes the next checkCarrierUid fail the connect with IEC_GETUNIQUEID_INVALID.
		// dismiss() does not fire the cancel listener, so m_CarrierWebViewListener is not called
		// here.
		m_nCarrierCheckResult = -1;
		if (doAuthDialog != null) {
			doAuthDialog.dismiss();
			doAuthDialog = null;
		}
	}

	/**
	 * 接続状態取得
	 * @return CONNECTSTATE_NONE:なにもしてない CONNECTSTATE_CONNECTING接続中 CONNECTSTATE_FINISH接続完了 CONNECTSTATE_FAILED接続失敗
	 */
	public synchronized int getConnectState() {
		// Does one step per call. The two network *_INIT phases fall through, so the first reply
		// check runs in the same call. Example with no saved UID and CARRIER_GOOGLE_PLAY:
		// GETCARRIER_INIT, then GETUNIQUEID_INIT, then AUTH_INIT into AUTH, repeated until BsHttp
		// gives 1, 2 or 4, then NONE with FINISH.
		switch (m_nConnectPhase) {
		case INTERNAL_NONE:
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState INTERNAL_NONE");
			break;
		case INTERNAL_WAIT:
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState INTERNAL_WAIT");
			break;
		case INTERNAL_GETCARRIER_INIT:
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState INTERNAL_GETCARRIER_INIT");
			// 次の処理に移動
			m_nConnectPhase =  INTERNAL_GETUNIQUEID_INIT;
			break;
		case INTERNAL_GETUNIQUEID_INIT:
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState INTERNAL_GETUNIQUEID_INIT");
			processCarrierConnect();
			break;
		case INTERNAL_GETUID:
			// The return value is not needed, because checkCarrierUid moves the phase itself once
			// a result arrives.
			checkCarrierUid();
			break;
		case INTERNAL_GETUIDFORPLALA_INIT:
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState INTERNAL_GETUIDFORPLALA_INIT");
			requestPlalaUid();
			m_nConnectPhase =  INTERNAL_GETUIDFORPLALA;
			// そのまま取得中の処理へ
		case INTERNAL_GETUIDFORPLALA:
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState INTERNAL_GETUIDFORPLALA");
			// Any BsHttp state other than 1, 2 or 4 leaves the phase unchanged, so the next poll
			// reads the state again.
			switch(BsHttp.get().getState()) {
			// 接続データ受信
			case 1:// 成功
			{
				int i_result = 0;
				String str = BsHttp.get().getString();
				try {
					// The reply must be a JSON object with result equal to 1 and a URL-encoded
					// uuid. A missing result reads as 0 and fails.
					str=str.trim();
					JSONObject jobject = new JSONObject(str);
					i_result = getJsonInt2(jobject, "result");
					BsLog.warning(TAG, "[BsSDK]"+":result = " + Integer.toString(i_result));
					if (i_result == 1) {
						//成功
						m_strUID = getJsonDecodedString2(jobject, "uuid");
						BsLog.warning(TAG, "[BsSDK]"+":m_strUID. = " + m_strUID);
						m_nConnectPhase =  INTERNAL_AUTH_INIT;// 次の処理にいく
					}else{
						//エラーセット
						setConnectError(CONNECTSTATE_FAILED, IEC_GETUIDFORPLALA_RECVFAILED);
					}
				} catch (JSONException e) {
					m_JSONError = e;
					//エラーセット
					setConnectError(CONNECTSTATE_FAILED, IEC_GETUIDFORPLALA_INVALID);
					BsLog.warning(TAG, "[BsSDK]"+":getConnectState param error = " + BsHttp.get().getError());
				}
				break;
			}
			// 通信エラー
			case 2:// 失敗
				//エラーセット
				setConnectError(CONNECTSTATE_FAILED, IEC_GETUIDFORPLALA_CONERR);
				if (BsHttp.get().getError() != null) {
					BsLog.warning(TAG, "[BsSDK]"+":getConnectState error = " + BsHttp.get().getError());
				}
				break;
			case 4:// キャンセル
				//エラーセット
				setConnectError(CONNECTSTATE_TIMEOUT, IEC_GETUIDFORPLALA_CONOUT);
				break;
			}
			break;
		case INTERNAL_AUTH_INIT:
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState INTERNAL_AUTH_INIT");
			// The request uses the URL, ids and key name saved by connect, and the current
			// m_strUID and m_nCarrierID are sent with it.
			sendAuthRequest(m_strConnectURL, m_nConnectAppID, m_nConnectVerCode, m_strAppKeyname);
			m_nConnectPhase =  INTERNAL_AUTH;
			// そのまま取得中の処理へ
		case INTERNAL_AUTH:
			BsLog.warning(TAG, "[BsSDK]"+":getConnectState INTERNAL_AUTH");
			// In any state other than CONNECTING, the phase stays INTERNAL_AUTH and the stored
			// state is returned without reading BsHttp.
			if (m_nConnectState != CONNECTSTATE_CONNECTING) {
				break;
			}
			switch(BsHttp.get().getState()) {
			// 接続データ受信
			case 1:// 成功
			{
				String str = BsHttp.get().getString();
				BsLog.warning(TAG, "[BsSDK]"+":result = " + str);
				try {
					str=str.trim();
					JSONObject jObj = new JSONObject(str);
					// A successful response is parsed with no key prefix. If the body is not JSON,
					// m_JSONError is set and the connect fails.
					applyAuthResult(jObj, "");
				} catch (JSONException e) {
					m_JSONError = e;
					e.printStackTrace();
					setConnectError(CONNECTSTATE_FAILED, IEC_AUTH_INVALID);
				}
				break;
			}
			// 通信エラー
			case 2:// 失敗
				m_nConnectState = CONNECTSTATE_FAILED;
				//エラーセット
				setConnectError(CONNECTSTATE_FAILED, IEC_AUTH_CONERR);
				if (BsHttp.get().getError() != null) {
					BsLog.warning(TAG, "[BsSDK]"+":getConnectState error = " + BsHttp.get().getError());
				}
				break;
			case 4:// キャンセル
				//エラーセット
				setConnectError(CONNECTSTATE_TIMEOUT, IEC_AUTH_CONOUT);
				break;
			}
			break;
		}
		return m_nConnectState;
	}

	/**
	 * Public so that a JSON reply from elsewhere can be applied with a key prefix; getConnectState
	 * passes an empty prefix. A null object changes nothing at all.
	 */
	public void applyAuthResult(JSONObject jObj, String jsonKeyPrefix) {
		// JSONの結果をハンドリング
		if (jObj != null) {
			// ステータス変数の初期化
			m_nUserStatus = AUTHSTATUS_UNKNOWN;
			// Every result field is cleared first, so keys missing from the reply end up as 0,
			// false or empty instead of keeping values from an earlier login.
			m_nUpdateKind   = 0;
			m_strUID        = "";
			m_Deviceid        = 0;
			m_nCarrierID = CARRIER_UNKNOWN;
			m_nCourse       = 0;
			m_strUserName   = "";
			m_strMessage    = "";
			m_b94User = false;
			m_b94Campaign = false;
			m_strCampaignMessage94 = "";
			m_strUpdateURL       = "";
			m_strUpdateMessage   = "";
			m_strCancelMessage   = "";
			m_strTipsMessages	= null;
			m_bPresentMedal = false;
			m_strPresentMedalMessage = "";
			m_strPresentMedalURL = "";
			m_strUserID = "";
			m_strNewsTitle = "";
			m_strNewsMessage = "";
			m_bNews = false;
			m_bServerMaintenance = false; // メンテナンス
			m_strMaintenanceURL   = ""; // メンテナンスURL
			m_nLoginBonusDays			= 0;
			m_nLoginBonusPoint			= 0;
			m_nNextLoginBonusDays		= 0;
			m_nNextLoginBonusPoint		= 0;
			m_bNextLoginBonusDate		= false;

			// As a result, the next sendAuthRequest sends RECEIPT_FINISH unless setReceiptTakeover
			// changes it first.
			m_ReceiptTakeover = RECEIPT_FINISH; // この処理に入った時点で、額面上終了

			try {
				// The prefix applies only while enableJsonKeyPrefix is on. For example, the prefix
				// "x_" makes the status lookup read "x_status".
				setJsonKeyPrefix(jsonKeyPrefix);
				// The lookup helpers catch their own JSON errors and return 0 or "". A malformed
				// percent escape in any decoded string throws IllegalArgumentException, which only
				// the outer catch handles, failing the whole result.
				m_nUserStatus = getJsonInt2(jObj, "status");
				m_nUpdateKind = getJsonInt2(jObj, "verup");
				m_strUID = getJsonDecodedString2(jObj, "uid");
				try {
					// Has its own catch, so a failure here leaves m_Deviceid at 0 without failing
					// the login.
					m_Deviceid = getJsonLong2(jObj, "device_id");
				}catch(Exception e){
					BsLog.error(TAG, "[BsSDK]"+":getConnectState device param error = " + e.getMessage());
				}
				m_nCarrierID = getJsonInt2(jObj, "carrier");
				m_nCourse = getJsonInt2(jObj, "course");
				m_strUserName = getJsonDecodedString2(jObj, "name");
				m_strMessage = getJsonDecodedString2(jObj, "message");

				// Flags like this are true only for the integer 1; any other value or a missing
				// key gives false.
				m_b94Campaign = (1 == getJsonInt2(jObj, "campaign94"));
				m_strCampaignMessage94 = getJsonDecodedString2(jObj, "message94");
				m_strUpdateURL = getJsonDecodedString2(jObj, "update_url");
				m_strUpdateMessage = getJsonDecodedString2(jObj, "update_msg");
				m_strCancelMessage = getJsonDecodedString2(jObj, "cancel_msg");

				// Tipsのメッセージを複数受け取る
				try {
					// Reads the key directly with the prefix. A missing key, a value that is not
					// an array, an empty array or a decode error all give null. For example,
					// ["a%20b"] yields {"a b"}.
					JSONArray tips = jObj.getJSONArray(getJsonKeyPrefix() + "tips_message");
					if(tips.length() <= 0) {
						m_strTipsMessages	= null;
					}else {
						m_strTipsMessages	= new String[tips.length()];
						for(int i = 0 ; i < tips.length() ; i++) {
							m_strTipsMessages[i] = URLDecoder.decode(tips.getString(i), "UTF-8");
						}
					}
				}catch(Exception e) { m_strTipsMessages	= null; }

				m_bPresentMedal = (1 == getJsonInt2(jObj, "presend_medal"));
				m_strPresentMedalMessage = getJsonDecodedString2(jObj, "presend_medal_message");
				m_strPresentMedalURL = getJsonDecodedString2(jObj, "presend_medal_url");
				m_strUserID = getJsonDecodedString2(jObj, "user_id");
				m_strNewsTitle = getJsonDecodedString2(jObj, "news_title");
				m_strNewsMessage = getJsonDecodedString2(jObj, "news_message");
				m_bNews = (1 == getJsonInt2(jObj, "news_flag"));
				m_bServerMaintenance = (1 == getJsonInt2(jObj, "maintenance")); // メンテナンス
				m_strMaintenanceURL   = getJsonDecodedString2(jObj, "maintenance_url");
				m_nLoginBonusDays			= getJsonInt2(jObj, "login_bonus_daycnt");
				m_nLoginBonusPoint			= getJsonInt2(jObj, "login_bonus_point");
				m_nNextLoginBonusDays		= getJsonInt2(jObj, "login_bonus_n_daycnt");
				m_nNextLoginBonusPoint		= getJsonInt2(jObj, "login_bonus_n_point");
				m_bNextLoginBonusDate		= (1 == getJsonInt2(jObj, "login_bonus_is_bonus"));
			}catch(Exception e) {
				// Fields read before the failure keep their new values, and the rest stay at the
				// defaults set above.
				setConnectError(CONNECTSTATE_FAILED, IEC_AUTH_INVALID);
				BsLog.warning(TAG, "[BsSDK]"+":getConnectState param error = " + BsHttp.get().getError());
			} finally {
				// Cleared even on error, so later lookups use bare keys.
				setJsonKeyPrefix("");
			}

			// メンテナンスチェック
			if (m_bServerMaintenance) {
				// Maintenance wins: the state becomes CONNECTSTATE_SERVER_MAINTENANCE, the phase
				// goes idle and auth2.dat is not written.
				m_nConnectState = CONNECTSTATE_SERVER_MAINTENANCE;
				m_nConnectPhase = INTERNAL_NONE;
			}else {
				// (エラーで止まっている時以外は完了にもっていく)
				if (m_nConnectState != CONNECTSTATE_FAILED) {
					// Skipped when the state is FAILED; in that case auth2.dat keeps the previous
					// login.
					if (m_nCourse == COURSE_94) {
						m_b94User = true;
					}

					//状態取得→認証ファイルに保存→ステータス状態おkにする
					saveAuthFile();
					//ステータス状態おk
					m_nConnectState = CONNECTSTATE_FINISH;
					//処理しない状態にする
					m_nConnectPhase =  INTERNAL_NONE;
				}
			}
		}
	}

	// キャリア情報だけ取得するだけの処理
	public boolean applyCarrierCheckProcess() {
		// Runs only the carrier step, outside the connect flow. It returns true when the phase
		// reached INTERNAL_GETUID, meaning waitCarrierCheckProcess should be polled. It returns
		// false when a UID already exists or no dialog was posted.
		boolean ret = false;
		//識別子IDがない場合
		if(! isExistUID()){
			// キャリアチェックだけ行う
			processCarrierConnect();
			// For CARRIER_GOOGLE_PLAY the UID has already been copied from the UUID at this point,
			// even though the phase is then cleared.
			if (m_nConnectPhase == BsTableGamesAuth3.INTERNAL_GETUID) {
				ret = true;
			}else{
				// キャリアチェックしない場合、処理フェーズ予約がないようにINTERNAL_NONEにする
				m_nConnectPhase = INTERNAL_NONE;
			}
		}
		return ret;
	}
	/**
	 * Becomes true once checkCarrierUid sees a non-zero result, which also moves the phase to
	 * INTERNAL_AUTH_INIT or fails it. A cancel from the dialog counts as finished even while the
	 * result is still 0.
	 */
	public boolean waitCarrierCheckProcess() {
		boolean ret = false;
		//キャリアチェックが終わっているならtrueにする
		if(checkCarrierUid()){
			ret = true;
		}
		// キャンセルの場合は無条件に動く
		if (m_nConnectState == CONNECTSTATE_LOGINCANCEL) {
			ret = true;
		}
		return ret;
	}

	public boolean isCarrierWebAuthShowingWebViewDialog() {
		return carrierWebAuthShowingDialog;
	}

	public boolean isCarrierWebAuthLoadSomeUrl() {
		return carrierWebAuthLoadedUrl;
	}

	/**
	 * Wall-clock time of the last dialog show, or 0 if no dialog has been shown since resetState.
	 */
	public long getCarrierWebAuthStartLoginMs() {
		return carrierWebAuthStartMs;
	}

	/**
	 * Only turns the prefix on; init is what turns it off again.
	 */
	public static void enableJsonKeyPrefix() {
		m_jsonKeyPrefixEnabled = true;
	}

	private static void setJsonKeyPrefix(String strPrefix) {
		m_jsonKeyPrefix = strPrefix;
	}

	/**
	 * For example, with the prefix enabled and set to "p_" this returns "p_"; while disabled it
	 * returns "" whatever was set.
	 */
	private static String getJsonKeyPrefix() {
		return (!m_jsonKeyPrefixEnabled ? "" : m_jsonKeyPrefix);
	}

	//内部処理
	// 認証ダイアログ生成
	private void createAuthDialog(String strUrl) {
		//承認ダイアログ生成処理
		if( webview != null ) {
			// The old reference is dropped; each call inflates a fresh layout and WebView.
			webview = null;
		}
		BsLog.warning(TAG, "[BsSDK]"+":m_nWebViewLayoutID = " +Integer.toString(m_nWebViewLayoutID));
		BsLog.warning(TAG, "[BsSDK]"+":m_nWebViewID = " +Integer.toString(m_nWebViewID));
		// Inflated with a null parent. The id must name a WebView inside this layout, or the cast
		// below fails.
		View view = LayoutInflater.from(m_Context).inflate(m_nWebViewLayoutID, null);
		webview = (WebView) view.findViewById( m_nWebViewID );
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		//WebViewのイベントクライアント
        webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL. Only the three listed
				// schemes go to an ACTION_VIEW intent; if starting it throws, this is logged and
				// the URL is still consumed.
				boolean ret = false;
				String urlStr = url;
				BsLog.warning(TAG, "[BsSDK]"+":shouldOverrideUrlLoading urlStr = "+urlStr);
				if(urlStr.startsWith("control-auoneidsetting://")
					|| urlStr.startsWith("ast-servicestart://")
					|| urlStr.startsWith("auonemkt://"))
				{// Android特有のIntentスキームURLならWebkitで処理しないようにする
					BsLog.warning(TAG, "[BsSDK]"+":shouldOverrideUrlLoading Intent = "+urlStr);
					Intent intent;
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						m_Context.startActivity(intent);
					}catch(Exception e){
						BsLog.warning(TAG, "[BsSDK]"+":shouldOverrideUrlLoading Error");
					}
					ret = true;
				}else{
					BsLog.warning(TAG, "[BsSDK]"+":shouldOverrideUrlLoading none");
				}

				return ret;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				BsLog.warning(TAG, "[BsSDK]:onPageFinished url = " + url);

				String strUID = "";
				String carrierStr = "";
				int i_uid = 0;

				// getCookie returns every cookie for the URL as one "name=value; name=value"
				// string, or null when there are none.
				String str = CookieManager.getInstance().getCookie(url);

				carrierWebAuthLoadedUrl = true;

				// A page with no cookies at all ends the check at once with
				// IEC_GETUNIQUEID_INVALID.
				if(str == null) {
					BsLog.warning(TAG, "cookie is null " + "********************");
					if (doAuthDialog != null) {
						doAuthDialog.dismiss();
						doAuthDialog = null;
					}
					setConnectError(CONNECTSTATE_FAILED, IEC_GETUNIQUEID_INVALID);
				}else{
					// ここでキャリアチェック(CookieからX-TABLEGAMES-UIDなどを取得する)
					String[] array = str.split(";");
					for(String st : array){
					    st = st.trim();// 先頭の空白削除
					    int eq = st.indexOf('=');
					    BsLog.warning(TAG, "[BsSDK]"+":pair = " + (eq < 0 ? st : st.substring(0, eq)));
						if(st.contains("X-CARRIER-ID"))
					    {
					    	int p = "X-CARRIER-ID=".length();
					    	carrierStr = st.substring(p);
					    	BsLog.warning(TAG, "[BsSDK]"+":X-CARRIER-ID= = " + carrierStr);
					    }
						if(st.contains("X-TABLEGAMES-UID"))
					    {
					    	int p = "X-TABLEGAMES-UID=".length();
					    	strUID = st.substring(p);
					    	BsLog.warning(TAG, "[BsSDK]"+":strUID = " + strUID);
					    	m_strUID = strUID;
					    	m_strWebAuthCarrierUID = m_strUID;
					    	i_uid = 1;
					    }
						if(st.contains("X-TABLEGAMES-SID"))
					    {
					    	// Stays empty if URL decoding throws, so a bad escape stores an empty
					    	// SID.
					    	String decodedStrSID = "";
					    	int p = "X-TABLEGAMES-SID=".length();
					    	strUID = st.substring(p);
					    	BsLog.warning(TAG, "[BsSDK]"+":strSID received");
					    	try{
					    		decodedStrSID = URLDecoder.decode(strUID, "UTF-8");
					    	}catch(Exception e) {
					    		BsLog.warning(TAG, "[BsSDK]"+":decode sid e = " + e.getMessage());
					    	}
					    	BsLog.warning(TAG, "[BsSDK]"+":strSID decoded");
					    	m_strWebAuthCarrierSID = decodedStrSID;
					    }
					}

					// The dialog closes once a UID cookie is seen, but the result code comes only
					// from X-CARRIER-ID; without that cookie checkCarrierUid keeps waiting.
					if(i_uid == 1) {
						// みつかったらここでダイアログを閉じる
						if (doAuthDialog != null) {
							if (doAuthDialog.isShowing()) {
								m_bLoginSucceededOnWebView = true;
							}
							doAuthDialog.dismiss();
						}
					}

					// For example, a value of 2 sets the result to 2 so auth continues, and sets
					// the web carrier to CARRIER_AU. Other numbers set the result but leave
					// m_nWebAuthCarrierID unchanged.
					if(! carrierStr.equals("")) {
						// 終了にもっていく
						m_nCarrierCheckResult = Integer.parseInt(carrierStr);
						switch(m_nCarrierCheckResult) {
						case 1:
							m_nWebAuthCarrierID = CARRIER_DOCOMO;
							break;
						case -1:
							m_nWebAuthCarrierID = CARRIER_UNKNOWN;
							break;
						case 2:
							m_nWebAuthCarrierID = CARRIER_AU;
							break;
						}
					}
				}
			}

        });

        //コンテンツのロード
        webview.clearHistory();
		// The load starts before the dialog exists; the WebView is already part of the view that
		// becomes the dialog content.
		webview.loadUrl(strUrl);

        //ダイアログ生成
        doAuthDialog = new Dialog(m_Context);
        doAuthDialog.setContentView(view);
        //イベントハンドラ追加
        doAuthDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Back steps through WebView history while it can. Once it cannot, returning false
            // leaves Back to the dialog, which cancels it and runs the cancel listener below.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            	boolean bRet = false;
            	BsLog.warning("info", "createDoAuthDialog onKey called");
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webview.canGoBack()) {
                        	webview.goBack();
                        	bRet = true;
                        }
                    }
                }
                return bRet;
            }
        });

        //イベント登録
        doAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// ログインキャンセルコードにする
            	m_nConnectState = CONNECTSTATE_LOGINCANCEL;
            	// The carrier result is left as it is, so waitCarrierCheckProcess detects this
            	// cancel through CONNECTSTATE_LOGINCANCEL.
            	m_nConnectPhase =  INTERNAL_NONE;
            	BsLog.warning("info", "createDoAuthDialog onCancelListener called");
            	if (null != m_CarrierWebViewListener) {
            		m_CarrierWebViewListener.onCancel();
            	}
			}

        });

        //その他設定
        doAuthDialog.setCanceledOnTouchOutside(false);

	}

	// 認証ダイアログ表示
	private Runnable m_RunnableDoAuth = new Runnable() {
		@Override
		public synchronized void run() {
			// Runs on the Handler's thread. A dialog already on screen is kept and this run
			// returns, so repeated posts do not stack dialogs.
			if (doAuthDialog != null) {
				if (doAuthDialog.isShowing()) {
	    			BsLog.info("BsTableGamesAuth3", "m_RunnableDoAuth auth dialog is already showing!!!! just return.");
					return;
				}
				doAuthDialog = null;
			}
			// Web-auth results are cleared for each attempt, so hasAcquiredCarrierUID reflects
			// only this dialog.
			m_nWebAuthCarrierID = 0;
			m_strWebAuthCarrierUID = "";
			m_strWebAuthCarrierSID = "";
			carrierWebAuthShowingDialog = false;

			createAuthDialog(m_strAuthUrl);

			ConnectivityManager connectivityManager = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean bShowDialog = true;
			// Only the CARRIER_DOCOMO route checks the network. If no ConnectivityManager is
			// returned, the dialog is shown anyway.
			if ((m_nCarrierID == CARRIER_DOCOMO) && (connectivityManager != null)) {
				// ドコモ端末の場合は、Wi-Fi接続時のみ画面表示を行う
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
					bShowDialog = false;
				}
			}

			if (bShowDialog) {
				BsLog.info("BsTableGamesAuth3", "m_RunnableDoAuth before show auth daialog.");
				// The timing fields change only when the dialog is actually shown.
				doAuthDialog.show();
				carrierWebAuthShowingDialog = true;
				carrierWebAuthLoadedUrl = false;
				carrierWebAuthStartMs = System.currentTimeMillis();
			}
			// ダイアログが表示されていない場合は解除する
			if (!doAuthDialog.isShowing()) {
				doAuthDialog.dismiss();
			}
		}
    };

	/**
	 * 認証リクエスト送信
	 * @param strURL URL
     * @param app_id アプリID
     * @param app_version アプリバージョン
     * @param strAppKeyname キー名
	 */
	private void sendAuthRequest(String strURL, int app_id, int app_version, String strAppKeyname) {
		String strTarget;
		String strDat = "";

		// 実行
		JSONObject dstObject = new JSONObject();
		// app_keyname is sent only with a non-empty UID. A null key name leaves the key out,
		// because JSONObject.put with a null value removes the mapping. A null receipt is sent as
		// "".
		try{
			dstObject.put("uid", m_strUID);
			dstObject.put("app_id", app_id);
			dstObject.put("version_code",app_version);
			// その他のパラメータ追加
			dstObject.put("a_uuid", m_strUUID);
			dstObject.put("carrier", m_nCarrierID);
			if(m_Receipt != null){
				dstObject.put("receipt", m_Receipt);
			}else{
				dstObject.put("receipt", "");
			}
			dstObject.put("receipt_takeover", m_ReceiptTakeover);
			if (m_strUID != null && ! m_strUID.equals("")) {
				dstObject.put("app_keyname", strAppKeyname);
			}

        	BsLog.warning(TAG, "2 [BsSDK]:connect dstData = " + dstObject.toString());
			strTarget = dstObject.toString();
			// The one-argument URLEncoder.encode uses the platform default charset. If building
			// the body throws, strDat stays "" and the request is still sent with an empty body.
			strTarget = URLEncoder.encode(strTarget);
			strTarget = INSERT__PREFIX + strTarget;
			strDat  = strTarget;

		}catch ( Exception e ){
			BsLog.error(TAG, "[BsSDK]"+":authConnect error = " + e);
		}
		BsHttp.get().connect(strURL, strDat);
	}

	/**
	 * ユニークIDの取得
	 */
	private void requestPlalaUid() {
		//変数を用意
		String strURL;
		//先にデータ作成
		JSONObject dstObject = new JSONObject();
		try {
			// The device model is the only field sent.
			dstObject.put("model", Build.MODEL);
			BsLog.warning(TAG, "[BsSDK]"+":getUIDConnectForPlala dstData = " + dstObject.toString());
		}catch ( Exception e ){}
		String jsonData = dstObject.toString();
		String jsonDataEncoded = "";
		try {
			// If encoding fails, the body stays "", without the json= prefix.
			jsonDataEncoded = URLEncoder.encode(jsonData, "UTF-8");
			jsonDataEncoded = INSERT__PREFIX + jsonDataEncoded;
		} catch (UnsupportedEncodingException e) {
		}
		if(isReleaseConnect()) {
			strURL = "https://api.example/android/n_ps/regist/entry/plala_member";
		}else{
			strURL = "https://api-staging.example/android/n_ps/regist/entry/plala_member";
		}
		BsLog.warning(TAG, "[BsSDK]"+":getUIDConnectForPlala URL =  " + strURL);
		BsHttp.get().connect(strURL, jsonDataEncoded);
	}

	/**
	 * ユニークなIDがあるかどうか
	 * @return	ユニークIDがあるかどうか
	 */
	public boolean isExistUID(){
		// null and "" both count as no UID; the "delete" case in connect relies on the null case.
		return (m_strUID != null && ! m_strUID.equals(""));
	}

	/**
	 * UUIDのセットを行う
	 * @param strUUID	ユーザー識別ID
	 */
	public void setUUID(String strUUID){
		m_strUUID = strUUID;
	}

	/**
	 * 接続エラーような場合にフラグとかリセットする
	 * @param nCS		Connect State
	 * @param nErrorCode	Error Code
	 */
	private void setConnectError(int nCS, int nErrorCode){
		// With the phase set to INTERNAL_NONE, getConnectState does no more work until connect or
		// setUseCarrier sets a new phase.
		m_nInternalErrorCode = nErrorCode;
		m_nConnectPhase = INTERNAL_NONE;
		//ステータス変更
		m_nConnectState = nCS;
	}

	/**
	 * エラーコード取得
	 */
	public int getInternalErrorCode() {
		return m_nInternalErrorCode;
	}

	/**
	 * ステータス取得
	 * @return	ユーザーステータス[AUTHSTATUS_FREEMEMBER:無料会員 AUTHSTATUS_PAIDMEMBER:有料会員 AUTHSTATUS_UNKNOWN:不明]
	 */
	public synchronized int getUserStatus() {
		return m_nUserStatus;
	}

	/**
	 * アップデート情報を取得する
	 * アップデート情報 [UPDATE_NONE:アップデートなし UPDATE_FORCE:強制アップデート UPDATE_VOLUNTARY:任意アップデート]
	 */
	public synchronized boolean isExistUpdate(){
		boolean b = false;
		// Any non-zero verup counts, not only the two named update kinds.
		if (m_nUpdateKind != UPDATE_NONE) {
			b = true;
		}
		return b;
	}

	public synchronized int getUpdateKind(){
		return m_nUpdateKind;
	}

	/**
	 * ユーザーIDを取得
	 * @return	ユーザーID
	 */
	public synchronized String getUID() {
		return m_strUID;
	}

	/**
	 * GooglePlayレシートを取得
	 * @return	GooglePlayレシート
	 */
	public synchronized String getReceipt() {
		return m_Receipt;
	}

	/**
	 * キャリアIDを取得
	 * @return	CARRIER_UNKNOWN:キャリアなし CARRIER_DOCOMO:ドコモ CARRIER_AU:AU CARRIER_PLALA:ぷらら CARRIER_GOOGLE_PLAY:グーグルプレイ
	 */
	public synchronized int getCarrierID() {
		return m_nCarrierID;
	}

	public synchronized boolean hasAcquiredCarrierUID() {
		boolean b = false;
		// True only when the latest dialog's X-CARRIER-ID cookie was 1 or 2.
		if(m_nWebAuthCarrierID == CARRIER_AU || m_nWebAuthCarrierID == CARRIER_DOCOMO) {
			b = true;
		}
		return b;
	}

	/**
	 * Webキャリアを取得
	 * @return	CARRIER_UNKNOWN:キャリアなし CARRIER_DOCOMO:ドコモ CARRIER_AU:AU
	 */
	public synchronized int getWebAuthCarrierID() {
		return m_nWebAuthCarrierID;
	}
	/**
	 * Webキャリア経由で取得されたCookieからのIDをGETする
	 * @return	CARRIER UID
	 */
	public synchronized String getWebAuthCarrierUID() {
		return m_strWebAuthCarrierUID;
	}

	/**
	 * Webキャリア経由で取得されたCookieからのIDをGETする
	 * @return	CARRIER SID
	 */
	public synchronized String getWebAuthCarrierSID() {
		return m_strWebAuthCarrierSID;
	}

	/**
	 * コースを取得
	 * @return	COURSE_UNKNOWN:不明 COURSE_315:315コース COURSE_525:525コース COURSE_1050:1050コース
	 */
	public synchronized int getCourse() {
		return m_nCourse;
	}

	/**
	 * ユーザー名を取得
	 * @return	ユーザー名
	 */
	public synchronized String getName() {
		return m_strUserName;
	}

	/**
	 * ユーザー名変更時の再認証無しのための作業
	 */
	public synchronized void applyChangedName(String str) {
		// Rewrites the whole auth record, so every other field is saved with its current in-memory
		// value too.
		m_strUserName = str;
		saveAuthFile();
	}

	/**
	 * メッセージを取得
	 * @return	メッセージ
	 */
	public synchronized String getMessage() {
		return m_strMessage;
	}

	/**
	 * UIDをセットする
	 * @param uid	ユーザーID
	 */
	public synchronized void setUID(String uid) {
		// Changes memory only; auth2.dat is written when saveAuthFile next runs.
		m_strUID = uid;
	}

	/**
	 * フリーメンバー判定用
	 * @return	true:無料会員
	 */
	public synchronized boolean isFreeMember() {
		return (m_nUserStatus == AUTHSTATUS_FREEMEMBER);
	}

	public synchronized boolean isUser94() {
		return m_b94User;
	}
	public synchronized boolean isCampaign94() {
		return m_b94Campaign;
	}
	public synchronized String getCampaignMessage94() {
		return m_strCampaignMessage94;
	}

	public synchronized String[] getTipsMessages() {
		return m_strTipsMessages;
	}
	public synchronized boolean isPresentMedal() {
		return m_bPresentMedal;
	}
	public synchronized String getPresentMedalMessage() {
		return m_strPresentMedalMessage;
	}
	public synchronized String getWhatJongMedalURL() {
		return m_strPresentMedalURL;
	}
	// ログインボーナス
	public synchronized int getLoginBonusDays() {
		return m_nLoginBonusDays;
	}
	public synchronized int getLoginBonusPoint() {
		return m_nLoginBonusPoint;
	}
	public synchronized int getNextLoginBonusDays() {
		return m_nNextLoginBonusDays;
	}
	public synchronized int getNextLoginBonusPoint() {
		return m_nNextLoginBonusPoint;
	}
	public synchronized boolean getNextLoginBonusDate() {
		return m_bNextLoginBonusDate;
	}

	public synchronized JSONException getJsonError(){
		return m_JSONError;
	}

	public synchronized String getUpdateURL() {
		return m_strUpdateURL;
	}
	public synchronized String getUpdateMessage() {
		return m_strUpdateMessage;
	}
	public synchronized String getUpdateCancelMessage() {
		return m_strCancelMessage;
	}

	public synchronized String getUserID() {
		return m_strUserID;
	}
	public synchronized String getNewsTitle() {
		return m_strNewsTitle;
	}
	public synchronized String getNewsMessage() {
		return m_strNewsMessage;
	}
	public synchronized boolean isNews() {
		return m_bNews;
	}

	/**
	 * 処理をキャンセル
	 */
	public synchronized  void cancel() {
		// Stops the HTTP request and idles the state machine; an open carrier dialog is left as it
		// is.
		BsHttp.get().cancel();
		m_nConnectState = CONNECTSTATE_NONE;
		m_nConnectPhase = INTERNAL_NONE;
	}

	public synchronized boolean isSucceededLoginOnWebView() {
		// Read-once flag: the first call after a web login returns true, and later calls return
		// false.
		boolean b = m_bLoginSucceededOnWebView;
		m_bLoginSucceededOnWebView = false;
		return b;
	}

	public synchronized boolean isServerMaintenance() {
		return m_bServerMaintenance;
	}
	public synchronized String getMaintenanceURL() {
		return m_strMaintenanceURL;
	}
	public synchronized boolean isExistMaintenanceURL() {
		return (m_strMaintenanceURL != null && ! m_strMaintenanceURL.equals(""));
	}
	public synchronized String getMaintenanceMessage() {
		// The maintenance text shares the general message field filled from "message".
		return m_strMessage;
	}

	public synchronized void setUseCarrier(int carrier, String receipt, boolean bProcessOnce) {
		// Sets the carrier and queues carrier routing for the next getConnectState poll; the
		// connect state is not changed.
		m_nCarrierID =  carrier;
		// Google Playレシートもここで行う
		m_nConnectPhase  = INTERNAL_GETUNIQUEID_INIT;
		if (BsLog.isEnable()) {
			BsLog.warning(TAG, "[BsSDK] setUseCarrier() *********************************");
		}
		// With bProcessOnce, auth2.dat is saved and, for CARRIER_GOOGLE_PLAY, the receipt is
		// stored and saved too. Without it, the receipt is not stored.
		if (bProcessOnce) {
			saveAuthFile();
			if (carrier == CARRIER_GOOGLE_PLAY) {
				m_Receipt = receipt;
				saveReceipt();
			}
		}
	}
	public synchronized void setReceiptTakeover(int takeover) {
		m_ReceiptTakeover = takeover;
	}
	public synchronized int getReceiptTakeover() {
		return m_ReceiptTakeover;
	}
	public synchronized long getDeviceID() {
		return m_Deviceid;
	}
	//レシートファイル保存処理
	private void saveReceipt(){
		//バッファサイズの調整
		if(m_Receipt.length() > 1000 ) {
			// For example, a 1500-character receipt sets the buffer to 1500 and the file to 1628
			// bytes; a receipt of up to 1000 characters gives a 1128-byte file.
			m_nReceiptBufferSize = m_Receipt.length();
		}else {
			m_nReceiptBufferSize = 1000;
		}

		if(null != m_Context){
			int i;
			//変数定義
			int iSaveDatSize = 128 + m_nReceiptBufferSize;
			byte[] baSaveDat = new byte[iSaveDatSize];

			if(null != m_Receipt){
				if (BsLog.isEnable()) {
				BsLog.warning(TAG, "********************************************************************************");
				BsLog.warning(TAG, "[BsSDK]"+" receipt saveFiles *********************************");
				BsLog.warning(TAG, "m_Receipt = " + m_Receipt);
				BsLog.warning(TAG, "********************************************************************************");
				}

				//データ保存処理

				//まずINSERTする
				i=0;
				// The layout is the int 1 at offset 0, marking a written file, then the receipt
				// bytes from offset 4, then zeros.
				BsFile.intToByte(baSaveDat, i*4,  1);
				i++;

				// レシート書き込み
				byte[] baStringBuf = m_Receipt.getBytes();
				int iLength = m_Receipt.length();
				for(i=0 ; i<iLength ; i++){
					if(i < iLength){
						baSaveDat[4 + i] = baStringBuf[i];
					}else{
						baSaveDat[4 + i] = 0;
					}
				}

				i = iLength + 4;
				// The whole buffer is written, padding included, which loadFiles expects.
				BsFile.write(m_Context, "receipt.dat", baSaveDat, baSaveDat.length);
			}
		}
	}

	//承認ファイル保存処理
	private void saveAuthFile(){
		// Uses a fixed 1024-byte layout shared with loadFiles: offset 0 holds the int marker 1, 4
		// the status, 8 to 135 the UID, 136 the carrier, 140 the course, 144 to 175 the name, 176
		// to 303 the user id, and the rest is zero. Changing an offset needs the same change in
		// loadFiles.
		if(null != m_Context){
			int i;
			//変数定義
			int iSaveDatSize = 256 * 4;
			byte[] baSaveDat = new byte[iSaveDatSize];

			if (BsLog.isEnable()) {
				BsLog.warning(TAG, "********************************************************************************");
				BsLog.warning(TAG, "[BsSDK]"+" saveFiles *********************************");
				BsLog.warning(TAG, "m_nUserStatus = " + Integer.toString(m_nUserStatus));
				BsLog.warning(TAG, "m_strUID = " + m_strUID);
				BsLog.warning(TAG, "m_strUUID = " + m_strUUID);
				BsLog.warning(TAG, "m_nCarrierID = " + Integer.toString(m_nCarrierID));
				BsLog.warning(TAG, "m_nCourse = " + Integer.toString(m_nCourse));
				BsLog.warning(TAG, "m_strUserName = " + m_strUserName);
				BsLog.warning(TAG, "m_strUserID = " + m_strUserID);
				BsLog.warning(TAG, "********************************************************************************");
			}

			//データ保存処理

			//まずINSERTする
			i=0;
			BsFile.intToByte(baSaveDat, i*4,  1);
			i++;
			//あとは各自保存する
			BsFile.intToByte(baSaveDat, i * 4, m_nUserStatus);
			i++;
			//byte作成
			byte[] baStringBuf=null;
			int iLength = 0;
			//UID書き込み
			if(m_strUID != null){
				baStringBuf = m_strUID.getBytes();
				iLength = baStringBuf.length;
			}
			// Text fields are zero-padded to their slot and cut at the slot size. A 40-byte name
			// keeps the whole characters of its first 32 bytes.
			for(i=0 ; i<128 ; i++){
				if(i < iLength && baStringBuf != null){
					baSaveDat[i + 8] = baStringBuf[i];
				}else{
					baSaveDat[i + 8] = 0;
				}
			}
			// CarrierID course
			BsFile.intToByte(baSaveDat,136 , m_nCarrierID);
			BsFile.intToByte(baSaveDat,140 , m_nCourse);
			//ユーザー名書き込み
			baStringBuf = m_strUserName.getBytes();
			iLength = baStringBuf.length;
			// The loop starts at byte 32, the first byte not kept, and steps back while it sees a
			// continuation byte. For example, eleven three-byte characters make 33 bytes: bytes 32
			// and 31 are continuations and 30 is a lead byte, so 30 bytes, ten whole characters,
			// are kept.
			if(iLength > 32){
				// 文字の途中で切らない (UTF-8 の続きのバイトは 10xxxxxx)
				for(iLength = 32 ; (baStringBuf[iLength] & 0xC0) == 0x80 ; iLength--);
			}
			for(i=0 ; i<32 ; i++){
				if(i < iLength) {
					baSaveDat[i + 144] = baStringBuf[i];
				}else {
					baSaveDat[i + 144] = 0;
				}
			}
			// UserID書き込み
			baStringBuf = m_strUserID.getBytes();
			// The user id is cut at 128 bytes with no check for character boundaries.
			iLength = baStringBuf.length;
			for(i=0 ; i<128 ; i++){
				if(i < iLength) {
					baSaveDat[i + 176] = baStringBuf[i];
				}else {
					baSaveDat[i + 176] = 0;
				}
			}

			BsFile.write(m_Context, "auth2.dat", baSaveDat, baSaveDat.length);
		}
	}

	//承認ファイル読み込み処理
	private void loadFiles() {
		//情報が無い場合は新規作成→保存
		if(null != m_Context){

			BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 Loading auth file...");

			int i;
			//変数準備
			int resultAuth;
			// Buffer sizes match the save layouts; the receipt buffer uses the current
			// m_nReceiptBufferSize.
			byte[] datAuth = new byte[256 * 4];
			byte[] datReceipt = new byte[m_nReceiptBufferSize + 128];
			//ファイルチェック
			resultAuth = BsFile.read( m_Context, "auth2.dat", datAuth, datAuth.length);
			//auth.datのチェック
			//CRCと空ファイルのチェック
			if( resultAuth == 0 && BsFile.byteToInt(datAuth, 0) != 0){
				// A read result of 0 and a non-zero marker at offset 0 mean a record written by
				// saveAuthFile, which always stores 1 there.
				i = 0;
				i++;
				m_nUserStatus = BsFile.byteToInt(datAuth, i*4);
				i++;
				//UID
				String str;
				// trim() also removes the zero padding, because it strips every char up to U+0020
				// and NUL is below that.
				str = new String(datAuth, 8, 128);
				str = str.trim();
				m_strUID = "";
				m_strUID = str;
				// CarrierID course
				m_nCarrierID = BsFile.byteToInt(datAuth,136);
				m_nCourse = BsFile.byteToInt(datAuth,140);
				//ユーザー名
				str = new String(datAuth, 144, 32);
				str = str.trim();
				m_strUserName = "";
				m_strUserName= str;
				// UserID
				str = new String(datAuth, 176, 128);
				str = str.trim();
				m_strUserID = "";
				m_strUserID= str;

				if (BsLog.isEnable()) {
					BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 Reading settings from file.");
					BsLog.warning(TAG, "[BsSDK]"+":********************************************************************************");
					BsLog.warning(TAG, "[BsSDK]"+" loadFiles *********************************");
					BsLog.warning(TAG, "[BsSDK]"+":m_nUserStatus = " + Integer.toString(m_nUserStatus));
					BsLog.warning(TAG, "[BsSDK]"+":m_strUID = " + m_strUID);
					BsLog.warning(TAG, "[BsSDK]"+":m_nCarrierID = " + Integer.toString(m_nCarrierID));
					BsLog.warning(TAG, "[BsSDK]"+":m_nCourse = " + Integer.toString(m_nCourse));
					BsLog.warning(TAG, "[BsSDK]"+":m_strUserName = " + m_strUserName);
					BsLog.warning(TAG, "m_strUserID = " + m_strUserID);
					BsLog.warning(TAG, "[BsSDK]"+":********************************************************************************");
				}
			}else{
				//ファイルが壊れている場合何もしないで既存の変数を保存
				saveAuthFile();
				BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 CRC error, resetting Auth File");
			}

			BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 Loading receipt file...");
			resultAuth = BsFile.read( m_Context, "receipt.dat", datReceipt, datReceipt.length);

			// レシートのチェック
			//CRCと空ファイルのチェック
			if( resultAuth == 0 && BsFile.byteToInt(datReceipt, 0) != 0){
				// レシートデータ読み込み
				String str;
			    // The text is the bytes after the 4-byte marker, trimmed of zero padding.
			    str = new String(datReceipt, 4, m_nReceiptBufferSize);
	            str = str.trim();
				i = m_nReceiptBufferSize + 4;
				m_Receipt = "";
				m_Receipt = str;
				if (BsLog.isEnable()) {
					BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 Reading receipt info from file.");
					BsLog.warning(TAG, "[BsSDK]"+":********************************************************************************");
					BsLog.warning(TAG, "[BsSDK]"+" loadFiles *********************************");
					BsLog.warning(TAG, "[BsSDK]"+":m_Receipt = " + m_Receipt);
					BsLog.warning(TAG, "[BsSDK]"+":********************************************************************************");
				}
			}else if(resultAuth == -1){
				//ファイルが壊れている場合何もしないで既存の変数を保存
				saveReceipt();
				BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 CRC error, resetting receipt File");
			}else{
				BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 File does not exist");
			}
		}
		BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 Loading auth file... OK");
		BsLog.warning(TAG, "[BsSDK]"+":BsTableGamesAuth3 Loading receipt file... OK");
	}

	/*
	 * @brief	携帯キャリア取得
	 */
	public int getTelecomsCarrier(Context context) {
		// Maps the network operator name by substring after upper-casing. Only the first two
		// matched names give a carrier; the third matched name and everything else return
		// CARRIER_UNKNOWN. Nothing in the auth state is read or written.
		if (context == null) {
			if (BsLog.isEnable()) {
				BsLog.error(TAG, "[ERROR] getTelecomsCarrier() context == null.");
			}
	        return CARRIER_UNKNOWN;
		}

		TelephonyManager tm = (TelephonyManager)context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		if (tm != null) {
	        String operatorName = tm.getNetworkOperatorName();
	        operatorName = operatorName.toUpperCase(Locale.ENGLISH); // ロケールに依存しない大文字化
	        if (BsLog.isEnable()) {
	            BsLog.info(TAG, "getTelecomsCarrier() operatorName = "+operatorName);
	        }
	        String strCarrier = "";
	        if(operatorName.contains("KDDI")){
	            strCarrier = "KDDI";
	            if (BsLog.isEnable()) {
	                BsLog.info(TAG, "getTelecomsCarrier() "+strCarrier);
	            }
	            return CARRIER_AU;
	        }
	        else if(operatorName.contains("DOCOMO")){
	            strCarrier = "DOCOMO";
	            if (BsLog.isEnable()) {
	                BsLog.info(TAG, "getTelecomsCarrier() "+strCarrier);
	            }
	            return CARRIER_DOCOMO;
	        }
	        else if(operatorName.contains("SOFTBANK")){
	            strCarrier = "SOFTBANK";
	            if (BsLog.isEnable()) {
	                BsLog.info(TAG, "getTelecomsCarrier() "+strCarrier);
	            }
	            return CARRIER_UNKNOWN;
	        }
		}

        if (BsLog.isEnable()) {
            BsLog.info(TAG, "getTelecomsCarrier() UNKNOWN");
        }
        return CARRIER_UNKNOWN;
	}

	// JSONキー取得（PREFIX付き）
	private int getJsonInt2(JSONObject jObj, String key){
		// A missing key gives 0, and a value that is not a number is logged and also gives 0, so
		// callers cannot tell absent from zero. {"status":"1"} gives 1, since getInt converts
		// numeric strings.
		int nRet = 0;
		key = getJsonKeyPrefix() + key;
		try{
			if(jObj.has(key)){
				nRet = jObj.getInt(key);
			}
		}catch(JSONException e){
			if (BsLog.isEnable()) {
				BsLog.error(TAG, "getJsonInt() key="+key+", e="+e.toString());
				e.printStackTrace();
			}
		}
		return nRet;
	}
	private long getJsonLong2(JSONObject jObj, String key){
		// Same rules as getJsonInt2, with 0L as the result for a missing or non-numeric value.
		long nRet = 0;
		key = getJsonKeyPrefix() + key;
		try{
			if(jObj.has(key)){
				nRet = jObj.getLong(key);
			}
		}catch(JSONException e){
			if (BsLog.isEnable()) {
				BsLog.error(TAG, "getJsonLong() key="+key+", e="+e.toString());
				e.printStackTrace();
			}
		}
		return nRet;
	}
	// URLデコードした文字列を取得
	private String getJsonDecodedString2(JSONObject jObj, String key){
		// A missing key gives "". Present values are URL-decoded as UTF-8, so "a+b%21" becomes "a
		// b!". A malformed escape throws IllegalArgumentException, which is not caught here and
		// reaches the caller.
		String sRet = "";
		key = getJsonKeyPrefix() + key;
		try{
			if(jObj.has(key)){
				sRet = URLDecoder.decode(jObj.getString(key), "UTF-8");
			}
		}catch(JSONException|UnsupportedEncodingException e){
			if (BsLog.isEnable()) {
				BsLog.error(TAG, "getJsonDecodedString() key="+key+", e="+e.toString());
				e.printStackTrace();
			}
		}
		return sRet;
	}

	// 外部から閉じた時通知するリスナーをセット
	public static void setCarrierWebViewEventListener(CarrierWebViewEventListener listener) {
		// There is one static listener slot: each call replaces the previous listener, and null
		// leaves no listener to call.
		m_CarrierWebViewListener = listener;
	}

}
