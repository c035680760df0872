/*
 * Runs a polled login chain that ends in an authentication request and keeps the result in static
 * fields behind one shared instance. The caller runs init once, then connect to pick the first
 * step, then calls getConnectState repeatedly; each call advances connectStep and returns
 * connectState. With no stored UID, the chain first asks a server for the carrier code. It then
 * gets a UID either from cookies set during a WebView login run on a handler, or from a second
 * HTTP request, and finally posts the UID to the auth URL. HTTP progress is read from the shared
 * BsHttp object, and a successful auth result is written to a fixed-layout 1024-byte file that
 * init reads back on the next start.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field except dialog, webView and jsonError is static, so all callers see one shared state;
 * the private constructor leaves get() as the only way to obtain an instance.
 */
public class BsTableGamesAuth2 {
	public static final String TAG = "BsTableGamesAuth2";

	/*
	 * 内部パラメータ
	 */
	// URL
	private static final String	dockomoURL		= "https://auth-service.example/android/login/spmode_app/check_id";
	private static final String	auURL					= "https://auth-service.example/android/login/auone_app/check_id";
	private static final String	plalaURL			= "https://auth-service.example/android/n_ps/regist/entry/plala_member";
	private static final String	carrierURL		= "https://auth-service.example/android/n_ps/device/carrier";

	// キャリアコード
	public static final int		CARRIER_UNKNOWN	= 0;
	/**
	 * Carrier codes arrive in the "carrier" field of the carrier-server and auth replies; 20 and
	 * 21 lead to the WebView login, 22 to the extra UID request, and 0 ends the chain with
	 * IEC_GETUNIQUEID_UNKNOWN.
	 */
	public static final int		CARRIER_DOCOMO		= 20;
	public static final int		CARRIER_AU				= 21;
	public static final int		CARRIER_PLALA		= 22;

	// 内部エラーコード
	public static final int IEC_NOERROR									= 0;	// エラーなし
	/**
	 * Each failing step has its own codes, so getInternalErrorCode tells where the chain stopped;
	 * they are written only through setError, together with connectState.
	 */
	public static final int IEC_GETCARRIER_INVLID				= -1;	// キャリアIDエラー
	public static final int IEC_GETCARRIER_CONERR			= -2;	// キャリアID接続エラー
	public static final int IEC_GETCARRIER_CONOUT				= -3;	// キャリアID接続タイムアウト
	public static final int IEC_GETUNIQUEID_UNKNOWN		= -4;	// キャリア不明
	public static final int IEC_GETUNIQUEID_INVALID		= -5;	// ユニークIDが不正
	public static final int IEC_GETUIDFORPLALA_RECVFAILED	= -6;	// PLALA用UID受信失敗
	public static final int IEC_GETUIDFORPLALA_INVALID		= -7;	// PLALA用UIDが不正
	public static final int IEC_GETUIDFORPLALA_CONERR		= -8;	// PLALA用UID接続エラー
	public static final int IEC_GETUIDFORPLALA_CONOUT		= -9;	// PLALA用UID接続タイムアウト
	public static final int IEC_AUTH_INVALID						= -10;	// 承認パラメータが不正
	public static final int IEC_AUTH_CONERR						= -11;	// 承認接続エラー
	public static final int IEC_AUTH_CONOUT						= -12;	// 承認タイムアウト

	// 内部接続ステップ
	private static final int INTERNAL_NONE									= 0;	// 初期化状態
	private static final int INTERNAL_WAIT									= 1;	// 待機中
	/**
	 * The _INIT steps 10, 30 and 40 send a request and their cases fall through into the waiting
	 * case below them in the same call, so the order of cases in the switch matters; 20 instead
	 * posts the login dialog and then waits in 21.
	 */
	private static final int INTERNAL_GETCARRIER_INIT				= 10;	// キャリアID取得開始
	private static final int INTERNAL_GETCARRIER							= 11;	// キャリアID取得中
	private static final int INTERNAL_GETUIDFORPLALA_INIT		= 30;	// PLALA用UID取得開始
	private static final int INTERNAL_GETUIDFORPLALA				= 31;	// PLALA用UID取得中
	private static final int INTERNAL_GETSUID_INIT						= 20;	// SUID取得開始
	private static final int INTERNAL_GETSUID								= 21;	// SUID取得中
	private static final int INTERNAL_AUTH_INIT								= 40;	// 承認送信開始
	private static final int INTERNAL_AUTH									= 41;	// 承認送信中

	// 接続ステート用定数
	public static final int CONNECTSTATE_NONE = 0;		// 未接続の場合
	/**
	 * Negative states and CONNECTSTATE_FINISH are end results; each is set together with a step of
	 * 0, so later polls return them unchanged until connect or cancel is called.
	 */
	public static final int CONNECTSTATE_CONNECTING = 1;	// 接続中の場合
	public static final int CONNECTSTATE_FINISH = 2;		// 処理完了の場合
	public static final int CONNECTSTATE_FAILED = -1;		// 接続失敗の場合
	public static final int CONNECTSTATE_TIMEOUT = -2;		// タイムアウトの場合
	public static final int CONNECTSTATE_LOGINCANCEL = -3;	// ログインキャンセルの場合
	public static final int CONNECTSTATE_SERVER_MAINTENANCE = -4;	// メンテナス

	// 認証状態
	public static final int AUTHSTATUS_FREEMEMBER	= 0;		// 無課金会員
	/**
	 * Read from the "status" field of the auth reply or from the saved file; a reply without
	 * "status" leaves -1, since the field is reset first.
	 */
	public static final int AUTHSTATUS_PAIDMEMBER	= 1;		// 課金会員
	public static final int AUTHSTATUS_UNKNOWN	= -1;		// 未承認

	// 認証時の更新コード
	public static final int UPDATE_NONE	= 0;					// アップデートは不要
	public static final int UPDATE_FORCE	= 1;					// アップデートは強制
	public static final int UPDATE_VOLUNTARY	= 2;			// アップデートは自由

	// 卓番号
	public static final int COURSE_UNKNOWN	= 0;
	/**
	 * The values are powers of two, but the code only compares course with ==, never as a bit
	 * mask.
	 */
	public static final int COURSE_315	= 1;
	public static final int COURSE_525	= 2;
	public static final int COURSE_1050	= 4;
	public static final int COURSE_94	= 8;
	public static final int COURSE_220	= 16;


	/*
	 * 各内部変数(SDK呼び出し側が使用の場合はgetterを使う)
	 */
	// 接続ステート
	private static int connectState = CONNECTSTATE_NONE;

	// 認証したユーザーステータス
	private static int userStatus;

	// 更新の種別
	// 0:UPDATE_NONE		:更新必要なし
	// 1:UPDATE_FORCE		:更新は強制
	// 2:UPDATE_VOLUNTARY	:更新は自由
	private static int updateKind = UPDATE_NONE;

	// 自分のUID
	// キャリアよりPLALA用UIDを取得した場合も自ら保持する
	private static String uid;

	// 自分のキャリア
	private static int carrierID = CARRIER_UNKNOWN;

	// 自分のプレイしている卓
	private static int course = COURSE_UNKNOWN;

	// 自分の名前
	private static String userName = "";
	/**
	 * getMaintenanceMessage returns this same string.
	 */
	private static String message = "";

	// 94卓のユーザー判定
	private static boolean user94 = false;

	// 94卓のキャンペーン用
	private static boolean campaign94 = false;
	private static String campaignMessage94 = "";

	// アップデートURL
	private static String updateURL = "";
	// アップデート文言
	private static String updateMessage = "";
	// アップデートキャンセル文言
	private static String updateCancelMessage = "";

	// Tipsメッセージ
	private static String[] tipsMessages;

	// プレゼントメダル配り中
	private static boolean presentMedal = false;
	private static String presentMedalMessage = "";
	private static String whatJongMedalURL = "";

	// 内部エラーコードのため、詳細を取得しなけれならない場合は使用して下さい
	// 内部エラーコード
	private static int internalErrorCode = 0;

	// 内部接続ステップ
	private static int connectStep = INTERNAL_NONE;

	/**
	 * Rebuilt by showLoginWebView each time the login runnable runs; the key and page callbacks
	 * read these fields, so they act on the most recent dialog.
	 */
	private Dialog dialog = null;
	private WebView webView = null;
	/**
	 * Created once in init on the calling thread, so the login dialog is built on that thread's
	 * looper and not on whatever thread calls getConnectState.
	 */
	private static Handler handler;

	// JSONException
	private JSONException jsonError;

	// 認証用URL
	private static String authUrl = "";
	// app_id
	private static int appId = 0;
	// version_code
	private static int versionCode = 0;
	// app_keyname
	private static String appKeyName = "";

	// コンテキスト
	private static Context context = null;
	// WebView用レイアウトID
	private static int webViewLayoutID = 0;
	// WebViewID
	private static int webViewID = 0;

	// WebViewでのUID取得状態と確認用URL
	private static int uidState = 0;
	/**
	 * uidState holds the number parsed from the X-CARRIER-ID cookie: step 21 treats 0 as still
	 * waiting, -1 as failure, and 1 or 2 as ready. checkUrl is the page the runnable loads, so it
	 * must be set before the runnable is posted.
	 */
	private static String checkUrl = "";

	/**
	 * Set only when the UID cookie arrives while the dialog is visible; isSucceededLoginOnWebView
	 * reads it and clears it.
	 */
	private static boolean loginSucceeded = false;

	// ユーザーID
	private static String userID = "";

	private static String newsTitle = "";
	private static String newsMessage = "";
	private static boolean newsFlag = false;

	// サーバーメンテナンス
	private static boolean serverMaintenance = false;
	private static String maintenanceURL = "";

	/////////////////////////////////////////////////////////////////////////////////////////////
	// コンストラクタ(内部からのみ作成可能)
	private BsTableGamesAuth2() {
		// フィールド初期化
		resetFields();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 各フィールドの初期化
	private void resetFields() {
		context = null;
		instance = null;
		jsonError = null;

		// 接続ステート
		connectState = CONNECTSTATE_NONE;

		// 認証したユーザーステータス
		userStatus = AUTHSTATUS_UNKNOWN;

		// 更新の種別
		updateKind = UPDATE_NONE;

		// 自分のUID
		uid = "";

		// 自分のキャリア
		carrierID = CARRIER_UNKNOWN;

		// 自分のプレイしている卓
		course = COURSE_UNKNOWN;

		// 自分の名前
		userName = "";
		message = "";

		// 94卓のユーザー判定
		user94 = false;

		// 94卓のキャンペーン用
		campaign94 = false;
		campaignMessage94 = "";

		// アップデートURL
		updateURL = "";
		// アップデート文言
		updateMessage = "";
		// アップデートキャンセル文言
		updateCancelMessage = "";

		// Tipsメッセージ
		tipsMessages = null;

		// プレゼントメダル配り中
		presentMedal = false;
		presentMedalMessage = "";
		whatJongMedalURL = "";

		// 内部接続ステップ
		connectStep = INTERNAL_NONE;

		uidState = 0;
		checkUrl = "";

		loginSucceeded = false;

		userID = "";
		
		newsTitle= "";
		newsMessage = "";
		newsFlag = false;
		
		serverMaintenance = false;
		maintenanceURL = "";
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// インスタンスの取得
	public static BsTableGamesAuth2 get() {
		// nullチェック
		if (instance == null) {

			// The new object is stored after the constructor returns, so the instance = null
			// inside resetFields does not undo it.
			BsLog.warning("[BsSDK]:p = null", "************");
			// null なのでインスタンスを作成
			instance = new BsTableGamesAuth2();

		}
		return instance;
	}
	private static BsTableGamesAuth2 instance = null;

	/////////////////////////////////////////////////////////////////////////////////////////////
	// コンテキストの設定
	public int init(Context context , int webViewLayoutID , int webViewID) {

		// コンテキスト保存
		BsTableGamesAuth2.context = context;

		// コンテキストから、各リソースを取得する必要があるため
		BsTableGamesAuth2.webViewLayoutID = webViewLayoutID;
		BsLog.warning("[BsSDK]:m_nWebViewLayoutID = ", Integer.toString(BsTableGamesAuth2.webViewLayoutID));
		BsTableGamesAuth2.webViewID = webViewID;
		BsLog.warning("[BsSDK]:m_nWebViewID = ", Integer.toString(BsTableGamesAuth2.webViewID));

		///////////////////////////////////////////
		// ハンドラーの作成
		if (BsTableGamesAuth2.handler == null) {
			// The no-argument Handler binds to the looper of the thread calling init, so init must
			// run on a looper thread. init then returns userStatus as read from auth2.dat, or the
			// -1 set by the constructor when no valid file exists.
			BsTableGamesAuth2.handler = new Handler();
		}

		// 認証ファイルのロード
		loadAuthFile();

		/////////////////////////////////////////////////////
		// 認証ステータスを返却
		return userStatus;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// パラメータのセット
	public void connect(String strAuthUrl , int nAppID , int nVersionCode){
		this.connect(strAuthUrl, nAppID, nVersionCode, null, null);
	}

	public void connect(String strAuthUrl , int nAppID , int nVersionCode , String strAppKeyName){
		this.connect(strAuthUrl, nAppID, nVersionCode, strAppKeyName, null);
	}

	/**
	 * Stores the request parameters and picks the first step; nothing is sent until the next
	 * getConnectState call. Passing "delete" as _uid drops the stored UID, so connect(url, 1, 2,
	 * null, "delete") leads to step 10 and a fresh carrier lookup, while any other non-empty _uid
	 * goes straight to authentication.
	 */
	public void connect(String strAuthUrl , int nAppID , int nVersionCode , String strAppKeyName , String _uid){
		// パラメータ保存
		authUrl = strAuthUrl;
		appId = nAppID;
		versionCode = nVersionCode;
		appKeyName = strAppKeyName;

		// Cleared here so that a WebView login flag from an earlier run is not reported for this
		// one.
		loginSucceeded = false;

		///////////////////////////////////////////
		// 接続ステート変更
		connectState = CONNECTSTATE_CONNECTING;

		///////////////////////////////////////////
		// UIDの有効性チェック
		if (_uid != null && _uid.equals("delete")) {
			// reset
			uid = null;
			_uid = null;
		}

		// When no UID is passed, a UID kept from the file or a previous auth goes directly to step
		// 40, and an empty one starts at the carrier lookup.
		if (_uid == null || _uid.equals("")) {

			///////////////////////////////////////////
			// UIDの存在チェック
			if (hasUid()) {
				// UID存在
				connectStep = INTERNAL_AUTH_INIT;	// 認証送信へ
			}else{
				// UID無し
				connectStep = INTERNAL_GETCARRIER_INIT;	// キャリアID取得へ
			}
		} else {
			// UID指定あり
			uid = _uid;
			connectStep = INTERNAL_AUTH_INIT;	// 認証送信へ
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// connect中,完了後にステートを返す
	public synchronized int getConnectState() {

		///////////////////////////////////////////
		// 内部ステップを参照して分岐
		switch (connectStep) {

			///////////////////////////////////////////
			//	初期化状態　何もしない
			case INTERNAL_NONE://0
				// Each call acts on the current step: _INIT cases send a request, waiting cases
				// look at BsHttp or uidState, and the method returns connectState as it stands
				// afterwards. Step 0 does nothing, and every end result leaves the machine there.
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_NONE");
				break;


			///////////////////////////////////////////
			//  待機中
			case INTERNAL_WAIT:// 1
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_WAIT");
				break;

			///////////////////////////////////////////
			//  キャリアID取得開始
			case INTERNAL_GETCARRIER_INIT:// 10
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_GETCARRIER_INIT");

				// 非同期通信開始
				requestCarrier();
				// There is no break, so after starting the request the same call falls into the
				// waiting case and checks BsHttp once straight away.
				connectStep = INTERNAL_GETCARRIER;// 11

			///////////////////////////////////////////
			//  キャリアID取得中
			case INTERNAL_GETCARRIER:// 11
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_GETCARRIER");

				// A BsHttp state of 1 means a reply is ready, 2 a connection error and 4 a
				// timeout; any other value leaves the step at 11, so the next poll checks again.
				switch (BsHttp.get().getState()) {
					case 1: {

						// キャリアID取得完了
						String resultRecv = null;
						resultRecv = BsHttp.get().getString();
						JSONObject jsonData;
						try {
							// The reply is trimmed before parsing; text that is not a JSON object
							// raises JSONException and fails with IEC_GETCARRIER_INVLID.
							resultRecv = resultRecv.trim();
							jsonData	= new JSONObject( resultRecv );

							try {
								// A reply without "carrier" keeps the previous carrierID, which
								// after resetFields is 0, so step 20 then fails with
								// IEC_GETUNIQUEID_UNKNOWN.
								carrierID = jsonData.getInt("carrier");
							} catch (Exception e) {

							}

							BsLog.warning("[BsSDK]:m_nCarrierID = ", Integer.toString(carrierID));

							connectStep = INTERNAL_GETSUID_INIT;// 20


						} catch (JSONException e) {
							// Kept for getJsonError, so the caller can see why the reply did not
							// parse.
							jsonError	= e;
							setError(
									CONNECTSTATE_FAILED, IEC_GETCARRIER_INVLID);
							BsLog.warning("[BsSDK]:getConnectState param error = ", BsHttp.get().getError());
						}
					}
					break;
					case 2: {
						setError(
							CONNECTSTATE_FAILED, IEC_GETCARRIER_CONERR);
						if( BsHttp.get().getError() != null )
						{
					BsLog.warning("[BsSDK]:getConnectState error = ", BsHttp.get().getError());
						}
					}
					break;
					case 4: {
						setError(
							CONNECTSTATE_TIMEOUT, IEC_GETCARRIER_CONOUT);
					}
					break;

					default:
						break;
				}

				break;

			///////////////////////////////////////////
			//  PLALA用UID取得開始
			case INTERNAL_GETUIDFORPLALA_INIT:// 30
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_GETUIDFORPLALA_INIT");

				// 非同期通信開始
				requestPlalaUid();
				// Falls through like step 10, sending the device model and polling at once.
				connectStep = INTERNAL_GETUIDFORPLALA;// 31

			///////////////////////////////////////////
			//  PLALA用UID取得中
			case INTERNAL_GETUIDFORPLALA:// 31
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_GETUIDFORPLALA");

				switch (BsHttp.get().getState()) {
					case 1: {

						// PLALA用UID取得完了
						String resultRecv = null;
						resultRecv = BsHttp.get().getString();
						JSONObject jsonData;
						try {
							resultRecv = resultRecv.trim();
							jsonData	= new JSONObject( resultRecv );

							try {
								// The "result" flag is held in course, where 1 means the UID was
								// issued; the auth step later replaces course with the real value.
								course = jsonData.getInt("result");
							} catch (Exception e) {

							}

							BsLog.warning("[BsSDK]:result = ", Integer.toString(course));

							if (course == 1) {
								// 成功
								try {
									// A missing "uuid" leaves uid as it was, and the chain still
									// moves on to authentication with it.
									uid = URLDecoder.decode(jsonData.getString("uuid"));
								} catch (Exception e) {

								}

								BsLog.warning("[BsSDK]:m_strUID = ", uid);

								connectStep = INTERNAL_AUTH_INIT;// 40
							} else {
								// PLALA用UID取得失敗
								setError(
									CONNECTSTATE_FAILED, IEC_GETUIDFORPLALA_RECVFAILED);
							}


						} catch (JSONException e) {
							jsonError	= e;
							setError(
									CONNECTSTATE_FAILED, IEC_GETUIDFORPLALA_INVALID);
							BsLog.warning("[BsSDK]:getConnectState param error = ", BsHttp.get().getError());
						}
					}
					break;
					case 2: {
						setError(
							CONNECTSTATE_FAILED, IEC_GETUIDFORPLALA_CONERR);
						if( BsHttp.get().getError() != null )
						{
					BsLog.warning("[BsSDK]:getConnectState error = ", BsHttp.get().getError());
						}
					}
					break;
					case 4: {
						setError(
							CONNECTSTATE_TIMEOUT, IEC_GETUIDFORPLALA_CONOUT);
					}
					break;

					default:
						break;
				}

				break;

			///////////////////////////////////////////
			//  キャリアID取得完了
			case INTERNAL_GETSUID_INIT:// 20
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_GETUNIQUEID_INIT");

				// Cleared before the dialog is posted, so a cookie value from an earlier login
				// cannot let step 21 pass at once.
				uidState = 0;

				///////////////////////////////////////////
				// Dialog作成
				switch (carrierID) {
					case CARRIER_UNKNOWN://0
						BsLog.warning("[BsSDK]:getConnectState ", "CARRIER_UNKNOWN");
						// エラー、キャリア不明
						setError(
							CONNECTSTATE_FAILED, IEC_GETUNIQUEID_UNKNOWN);
						break;
					case CARRIER_DOCOMO://20
						BsLog.warning("[BsSDK]:getConnectState ", "CARRIER_DOCOMO");
						checkUrl = dockomoURL;
						// With no handler the step stays at 20, so every later poll repeats this
						// check until a handler exists.
						if ( handler == null) {
							BsLog.warning("[BsSDK]:m_Handler = null ", "******:");
						} else {

							// The dialog is built and shown on the handler's thread; this poll
							// only moves to step 21 and waits for onPageFinished to set uidState.
							handler.post(showDialogRunnable);
							connectStep = INTERNAL_GETSUID;// 21
						}

						break;
					case CARRIER_AU://21
						BsLog.warning("[BsSDK]:getConnectState ", "CARRIER_AU");
						checkUrl = auURL;

						if ( handler == null) {
							BsLog.warning("[BsSDK]:m_Handler = null ", "******:");
						} else {

							handler.post(showDialogRunnable);
							connectStep = INTERNAL_GETSUID;// 21
						}

						break;
					case CARRIER_PLALA://22
						BsLog.warning("[BsSDK]:getConnectState ", "CARRIER_PLALA");
						// This carrier needs no WebView; its UID comes from the request started in
						// step 30.
						connectStep = INTERNAL_GETUIDFORPLALA_INIT;// 30
						break;
					// Any other carrier code leaves the step at 20, so each later poll runs this
					// switch again with the same result.
					default:
						break;
				}
				break;

			///////////////////////////////////////////
			// Dialog内でcookie情報を受け取り終わるまで待機する。
			case INTERNAL_GETSUID:// 21

				// uidState is written by the WebView's onPageFinished; any value other than -1, 1
				// or 2 keeps the step waiting.
				switch( uidState ) {
					case -1:
						BsLog.warning("[BsSDK]:INTERNAL_GETSUID in", "-1");
						setError(
								CONNECTSTATE_FAILED, IEC_GETUNIQUEID_INVALID);

					break;
					case 0:
						BsLog.warning("[BsSDK]:INTERNAL_GETUID in", "connecting");
						break;
					case 1:
					case 2:
						BsLog.warning("[BsSDK]:INTERNAL_GETUID in", Integer.toString(uidState));
						// uid is written inside the cookie loop before uidState is set after it,
						// so the auth request that follows carries the cookie's UID when one was
						// present.
						connectStep = INTERNAL_AUTH_INIT;// 40
						break;
					default:
						break;
				}
				break;


			///////////////////////////////////////////
			//  認証送信開始
			case INTERNAL_AUTH_INIT:// 40
				// Like the other _INIT cases, this falls through, so the request is sent and
				// BsHttp is checked in one call.
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_AUTH_INIT");

				// 認証先URLにUIDを問い合わせ開始
				sendAuthRequest(authUrl , appId , versionCode , appKeyName);
				connectStep = INTERNAL_AUTH;// 41

			///////////////////////////////////////////
			//  認証送信中
			case INTERNAL_AUTH:// 41
				BsLog.warning("[BsSDK]:getConnectState ", "INTERNAL_AUTH");

				if( connectState != CONNECTSTATE_CONNECTING ) break;

				switch (BsHttp.get().getState()) {
					case 1: {

						// 認証が完了
						String strJson = BsHttp.get().getString();
						BsLog.warning("[BsSDK]:result = ", strJson);

						// 値を初期化する
						userStatus = AUTHSTATUS_UNKNOWN;
						updateKind = UPDATE_NONE;
						uid = "";
						carrierID = CARRIER_UNKNOWN;
						course = COURSE_UNKNOWN;
						userName = "";
						message = "";
						user94 = false;
						campaign94 = false;
						campaignMessage94 = "";
						updateURL = "";
						updateMessage = "";
						updateCancelMessage = "";
						tipsMessages = null;
						presentMedal = false;
						presentMedalMessage = "";
						whatJongMedalURL = "";
						userID = "";
						newsTitle= "";
						newsMessage = "";
						newsFlag = false;
						serverMaintenance = false;
						maintenanceURL = "";

						JSONObject	jsonData;
						try {
							strJson = strJson.trim();
							jsonData = new JSONObject( strJson );

							// Each key has its own try block, so a missing or mistyped key leaves
							// only that field at its default and never fails the whole reply.
							try {
								userStatus = jsonData.getInt("status");
							} catch (Exception e) {

							}

							try {
								updateKind = jsonData.getInt("verup");
							} catch (Exception e) {

							}

							try {
								uid = URLDecoder.decode(jsonData.getString("uid"));
							} catch (Exception e) {

							}

							try {
								carrierID = jsonData.getInt("carrier");
							} catch (Exception e) {

							}

							try {
								course = jsonData.getInt("course");
							} catch (Exception e) {

							}

							try {
								userName = URLDecoder.decode(jsonData.getString("name"));
							} catch (Exception e) {

							}

							try {
								message = URLDecoder.decode(jsonData.getString("message"));
							} catch (Exception e) {

							}

							try {
								// A flag counts as set only when the number is exactly 1; 0, 2 or
								// a missing key all give false.
								campaign94 = (jsonData.getInt("campaign94") == 1);
							} catch (Exception e) {

							}

							try {
								campaignMessage94 = URLDecoder.decode(jsonData.getString("message94"));
							} catch (Exception e) {

							}

							try {
								updateURL = URLDecoder.decode(jsonData.getString("update_url"));
							} catch (Exception e) {

							}

							try {
								updateMessage = URLDecoder.decode(jsonData.getString("update_msg"));
							} catch (Exception e) {

							}

							try {
								updateCancelMessage = URLDecoder.decode(jsonData.getString("cancel_msg"));
							} catch (Exception e) {

							}

							try {
								// tips message
								JSONArray  jsonArray = new JSONArray();
								jsonArray = jsonData.getJSONArray("tips_message");

								// An empty array is stored as null, the same as a missing key, so
								// getTipsMessages returns either null or at least one string.
								if( jsonArray.length() <= 0 ) {
									tipsMessages = null;
								} else {
									tipsMessages = new String[jsonArray.length()];
									for( int i=0; i<jsonArray.length(); i++ ) {
										// Each tip is URL-decoded like the other text fields; an
										// error on any element sets the whole list to null in the
										// catch.
										tipsMessages[i] = new String( URLDecoder.decode( jsonArray.getString( i ) ) );
									}
								}

							} catch (Exception e) {
								tipsMessages = null;
							}

							try {
								presentMedal = (jsonData.getInt("presend_medal") == 1);
							} catch (Exception e) {

							}

							try {
								presentMedalMessage = URLDecoder.decode(jsonData.getString("presend_medal_message"));
							} catch (Exception e) {

							}

							try {
								whatJongMedalURL = URLDecoder.decode(jsonData.getString("presend_medal_url"));
							} catch (Exception e) {

							}

							try {
								userID = URLDecoder.decode(jsonData.getString("user_id"));
							} catch (Exception e) {

							}
							
							try {
								newsTitle = URLDecoder.decode(jsonData.getString("news_title"));
							} catch (Exception e) {

							}

							try {
								newsMessage = URLDecoder.decode(jsonData.getString("news_message"));
							} catch (Exception e) {

							}

							try {
								newsFlag = (jsonData.getInt("news_flag") == 1);
							} catch (Exception e) {

							}
							
							try {
								serverMaintenance = (jsonData.getInt("maintenance") == 1);
							} catch (Exception e) {

							}

							try {
								maintenanceURL = (URLDecoder.decode(jsonData.getString("maintenance_url")));
							} catch (Exception e) {

							}

						} catch (JSONException e) {
							jsonError	= e;
							setError(
									CONNECTSTATE_FAILED, IEC_AUTH_INVALID);
							BsLog.warning("[BsSDK]:getConnectState param error = ", BsHttp.get().getError());
						}

						// サーバーメンテナンス時
						if (serverMaintenance == true) {
							// メンテナンスのステータスに変更
							connectState = CONNECTSTATE_SERVER_MAINTENANCE;
							// Maintenance takes precedence over the normal result: the auth data
							// is not saved, and the state stays -4 until the next connect.
							connectStep = 0;
						} else {

							// 認証処理完了
							if( connectState != CONNECTSTATE_FAILED ) {
								// 94卓判定
								if (course == COURSE_94) {
									// Only a course of exactly 8 marks the user; a course of 24
									// would not, since no bit test is made.
									user94 = true;
								}

								// ロードした情報を保存する。
								saveAuthFile();

								// A reply that failed to parse has already set FAILED, so it is
								// neither saved nor reported as finished; otherwise auth2.dat is
								// written before FINISH is returned.
								connectState = CONNECTSTATE_FINISH;
								connectStep = 0;
							}
						}
					}
					break;
					case 2: {
						connectState = CONNECTSTATE_FAILED;
						setError(
							CONNECTSTATE_FAILED, IEC_AUTH_CONERR);
						if( BsHttp.get().getError() != null )
						{
					BsLog.warning("[BsSDK]:getConnectState error = ", BsHttp.get().getError());
						}
					}
					break;
					// Timeouts report CONNECTSTATE_TIMEOUT rather than FAILED, so callers can tell
					// the two apart.
					case 4: {
						setError(
							CONNECTSTATE_TIMEOUT, IEC_AUTH_CONOUT);
					}
					break;

					default:
						break;
				}

				break;

			default:
				break;
		}

		return connectState;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// キャリアごとのUniqueIDを取得する。
	private Runnable showDialogRunnable = new Runnable() {
		// showLoginWebView assigns dialog, so dialog is non-null by the time it is shown or
		// checked below.
		@Override
		public synchronized void run() {
			if (dialog != null) {
				dialog = null;
			}
			showLoginWebView(checkUrl);
			// For carrier code 20 on a connection other than Wi-Fi, the page loads without the
			// dialog being shown, and its cookies are still read in onPageFinished. In every other
			// case the dialog is shown.
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
			NetworkInfo info = manager.getActiveNetworkInfo();   

			if (carrierID == CARRIER_DOCOMO &&
				info.getType() != ConnectivityManager.TYPE_WIFI) {   
				// NOP
			} else {
				dialog.show();
			}
			// A dialog that was never shown is dismissed here; loginSucceeded then stays false,
			// because onPageFinished sets it only for a showing dialog.
			if (!dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Inflates the layout given to init, finds the WebView by its id, wires the URL and cookie
	 * callbacks, starts loading url, and creates, but does not show, a dialog holding the layout.
	 */
	private void showLoginWebView(String url) {
		if (webView != null) {
			webView = null;
		}

		// コンテキストから、各リソースを取得する必要があるため
		BsLog.warning("[BsSDK]:m_nWebViewLayoutID = ", Integer.toString(webViewLayoutID));
		BsLog.warning("[BsSDK]:m_nWebViewID = ", Integer.toString(webViewID));

		// Inflated with no parent because the view becomes the dialog's content below.
		View settingsLayout = LayoutInflater.from(context).inflate(webViewLayoutID, null );

		webView = (WebView)settingsLayout.findViewById(webViewID);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.setWebViewClient(new WebViewClient() {
			// Links with the three listed schemes are sent to an external activity and return
			// true, so the WebView does not try to load them; a failure to start one is only
			// logged. Every other URL loads in the WebView.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
				BsLog.warning("[BsSDK]:shouldOverrideUrlLoading", "urlStr = " + urlStr);
				if (urlStr.startsWith("control-auoneidsetting://") ||
					urlStr.startsWith("ast-servicestart://") ||
					urlStr.startsWith("auonemkt://")) {
					BsLog.warning("[BsSDK]:shouldOverrideUrlLoading", "Intent = " + urlStr);

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlStr));
						context.startActivity(intent);
					} catch (Exception e) {
						BsLog.warning("[BsSDK]:shouldOverrideUrlLoading", "Error");
					}
					return true;
				}
				BsLog.warning("[BsSDK]:shouldOverrideUrlLoading", "none");
				return false;
			}

			@Override
			public void onPageFinished(WebView view ,String url)
			{
				// Runs after each page load; the cookies for that URL are how the login pages hand
				// back the carrier number and UID.
				BsLog.warning("[BsSDK]:onPageFinished url = ", url);
				String cookieStr = CookieManager.getInstance().getCookie(url);
				// If the URL has no cookies at all, the chain ends with IEC_GETUNIQUEID_INVALID
				// and the dialog is closed.
				if( cookieStr == null ) {
					BsLog.warning("cookie is null", "********************");
					//エラーのセット
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
					setError(CONNECTSTATE_FAILED, IEC_GETUNIQUEID_INVALID);
				} else {
					// cookieからキャリアIDとUIDを取得
					String [] buf = cookieStr.split(";");
					// Stays empty unless an X-CARRIER-ID pair is found; in that case uidState is
					// left as it was.
					String strCarrierID = new String();
					for( int i=0; i<buf.length; i++ ) {
						buf[i] = buf[i].trim();
						BsLog.warning("[BsSDK]:pair = ", buf[i]);
						if( buf[i].indexOf("X-CARRIER-ID") != -1 ) {
							int j = buf[i].indexOf("X-CARRIER-ID=");
							// The value is cut at the length of the name plus "=", so the pair
							// must start with it: "X-CARRIER-ID=1" gives "1". The same holds for
							// X-TABLEGAMES-UID below.
							strCarrierID = buf[i].substring("X-CARRIER-ID=".length());
							BsLog.warning("[BsSDK]:X-CARRIER-ID= = ", strCarrierID);
						}
						if( buf[i].indexOf("X-TABLEGAMES-UID") != -1 ) {
							int j = buf[i].indexOf("X-TABLEGAMES-UID=");
							String strUID = buf[i].substring("X-TABLEGAMES-UID=".length());
							BsLog.warning("[BsSDK]:strUID = ", strUID);
							// UIDを変数に保存
							uid = strUID;

							// loginSucceeded records whether the dialog was visible when the UID
							// arrived, and the dialog is dismissed either way. dismiss does not
							// fire the cancel listener, so this does not count as a cancelled
							// login.
							if (dialog != null) {
								if (dialog.isShowing()) {
									loginSucceeded = true;
								}
								dialog.dismiss();
							}
						}
					}
					// キャリアIDをUID取得状態とする
					if (!strCarrierID.equals("")) {
						// The cookie number becomes uidState, which step 21 reads: 1 or 2 move on
						// to auth, and -1 fails.
						uidState = Integer.parseInt(strCarrierID);
					}
				}
			}
		});

		// Clearing the history before the first load means canGoBack in the key listener sees only
		// pages from this login.
		webView.clearHistory();
		webView.loadUrl(url);

		dialog = new Dialog(context);
		dialog.setContentView(settingsLayout);

		// 端末の戻るボタンで、WebView内の戻る処理を優先する。
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back first steps back through the WebView's pages. Only when there is no page to
				// go back to does it return false, letting the dialog cancel and run onCancel.
				if (event.getAction() == KeyEvent.ACTION_DOWN ) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}
					}
				}
				return false;
			}

		});

		// A user cancel ends the chain with CONNECTSTATE_LOGINCANCEL and step 0, without touching
		// internalErrorCode.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				connectState = CONNECTSTATE_LOGINCANCEL;
				connectStep = 0;
			}
		});

		// Touches outside the dialog do not cancel it, so on the user's side only Back can end the
		// login.
		dialog.setCanceledOnTouchOutside(false);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 認証サーバーにUID他を送信
	private void sendAuthRequest(String strAuthUrl , int nAppID , int nVersionCode , String strAppKeyName){

		// Jsonをつくる
		JSONObject json = new JSONObject();
		// The body is "json=" followed by the URL-encoded JSON object of uid, app_id and
		// version_code. If building it throws, the request still goes out with whatever str held
		// by then.
		String str = "";
		String	strUrlEncode;

		try {
			// jsonデータをつくる。
			json.put("uid", uid );
			json.put("app_id", nAppID);
			json.put("version_code", nVersionCode);
			// app_keyname is sent only alongside a non-empty uid.
			if (uid != null && !uid.equals("")) {
				json.put("app_keyname", strAppKeyName);
			}
			BsLog.warning("2 [BsSDK]:connect dstData = ", json.toString());

			// UrlEncodeする
			strUrlEncode = URLEncoder.encode(json.toString());

			// 前に「json=」をつける
	                str				= "json=";
			// The encoded object follows the prefix, so every body starts "json=%7B", the encoded
			// brace, with the keys and values percent-encoded after it.
			str		+= strUrlEncode;
		}
		catch( Exception p_Exception ) {}


		/////////////////
		// 認証送信
		BsHttp.get().connect( strAuthUrl , str );

	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// サーバーからのPLALA用UID認証
	private void requestPlalaUid() {

		// Jsonをつくる
		JSONObject json = new JSONObject();
		// Uses the same "json=" body format as sendAuthRequest but carries only Build.MODEL; step
		// 31 reads the reply.
		String str = "";
		String strUrlEncode;

		try {
			// jsonデータをつくる。
			json.put("model", android.os.Build.MODEL);
			BsLog.warning("[BsSDK]:getUIDConnectForPlala dstData = ", json.toString());

			// UrlEncodeする
			strUrlEncode = URLEncoder.encode(json.toString());

			// 前に「json=」をつける
	                str				= "json=";
			str		+= strUrlEncode;
		}
		catch( Exception p_Exception ) {}


		/////////////////
		// 認証送信
		BsLog.warning("[BsSDK]:getUIDConnectForPlala URL =  ", plalaURL );
		BsHttp.get().connect( plalaURL , str );
		/////////////////
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// UIDがローカルに存在するかチェック
	private boolean hasUid() {

		// A null uid, set by the "delete" option in connect, counts the same as an empty one.
		if( uid == null ) {
			return false;
		}
		else if( uid.equals( "" ) ) {
			return false;
		}


		return true;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// サーバーから、キャリアIDの問い合わせ
	private void requestCarrier() {


		/////////////////
		// キャリアID問い合わせ
		BsLog.warning("[BsSDK]:getCarrierOnServer URL =  ", carrierURL );
		// Sent with a null body; step 11 reads the reply.
		BsHttp.get().connect( carrierURL , null );
		/////////////////

	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// エラーのセット
	private void setError(int p_nConnectState , int p_nInternalErrorCode) {

		// Resetting the step to INTERNAL_NONE stops the chain, so later polls just return the
		// error state until connect is called again.
		internalErrorCode = p_nInternalErrorCode;

		connectState = p_nConnectState;

		connectStep = INTERNAL_NONE;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 内部エラーコード用getter
	public int getInternalErrorCode() {
		// Only setError writes this, so it keeps the last error code even after a later successful
		// run.
		return internalErrorCode;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// ユーザーステータス用getter
	public synchronized int getUserStatus() {
		return userStatus;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 更新有無の判定
	public synchronized boolean isExistUpdate() {
		boolean flag = false;
		// Any nonzero verup counts, so both UPDATE_FORCE and UPDATE_VOLUNTARY return true.
		if (updateKind != UPDATE_NONE) {
			flag = true;
		}

		return flag;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 更新種別用getter
	public synchronized int getUpdateKind() {
		return updateKind;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// UID用getter
	public synchronized String getUID() {
		// Empty after a reply without "uid"; after connect with "delete" it can be null until a
		// UID is obtained.
		return uid;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// キャリアID用getter
	public synchronized int getCarrierID() {
		return carrierID;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized int getCourse() {
		// Holds the "result" flag of step 31 until the auth reply replaces it.
		return course;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized String getName() {
		return userName;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized String getMessage() {
		return message;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 無課金かの判定
	public synchronized boolean isFreeMember() {

		// Both -1 and 1 give false, so a user with unknown status is not counted as free.
		if (userStatus == AUTHSTATUS_FREEMEMBER) {
			return true;
		}

		return false;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 94卓のユーザーかの判定
	public synchronized boolean isUser94() {

		return user94;
	}


	public synchronized boolean isCampaign94() {

		return campaign94;
	}

	public synchronized String getCampaignMessage94() {

		return campaignMessage94;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Tipsメッセージの取得
	public synchronized String[] getTipsMessages() {
		// Returns the stored array itself, so changes made by the caller show up in later calls
		// until the next auth reply replaces it.
		return tipsMessages;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// プレゼントメダルの判定
	public synchronized boolean isPresentMedal() {

		return presentMedal;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// プレゼントメダルメッセージの取得
	public synchronized String getPresentMedalMessage() {
		return presentMedalMessage;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// プレゼントメダルURLの取得
	public synchronized String getWhatJongMedalURL() {
		return whatJongMedalURL;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// JsonException
	public synchronized JSONException getJsonError() {
		// Holds the error from the last reply that failed to parse; a later successful reply does
		// not clear it.
		return jsonError;
	}

    public synchronized String getUpdateURL() {
		return updateURL;
	}

	public synchronized String getUpdateMessage() {
		return updateMessage;
	}

	public synchronized String getUpdateCancelMessage() {
		return updateCancelMessage;
	}

    public synchronized String getUserID() {
		return userID;
	}
    
    public synchronized String getNewsTitle() {
        return newsTitle;
    }
    
    public synchronized String getNewsMessage() {
        return newsMessage;
    }
    
    public synchronized boolean isNews() {
        return newsFlag;
    }
    
	/**
	 * Cancels the current BsHttp request and stops the chain without setting an error code.
	 */
	public synchronized void cancel() {
		// 通信をキャンセルする
		BsHttp.get().cancel();

		// 非接続にする
		connectState = CONNECTSTATE_NONE;
		connectStep = INTERNAL_NONE;
	}

	public synchronized boolean isSucceededLoginOnWebView() {
		// Works as a read-once flag: the first call after a visible WebView login returns true,
		// and later calls return false.
		boolean flag = loginSucceeded;

		loginSucceeded = false;

		return flag;
	}

	public synchronized boolean isServerMaintenance() {
		return serverMaintenance;
	}

    public synchronized String getMaintenanceURL() {
		return maintenanceURL;
	}

    public synchronized boolean isExistMaintenanceURL() {

		// Both null and the empty string count as no maintenance URL.
		if (maintenanceURL == null ||
			maintenanceURL.equals("")) {
			return false;
		}

		return true;
	}

	public synchronized String getMaintenanceMessage() {
		// Returns the same string as getMessage; the server's "message" field serves both.
		return message;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 認証ファイルの書き込み
	private void saveAuthFile() {

		// Fills a 1024-byte buffer: version 1 at offset 0, status at 4, the UID in 128 bytes from
		// 8, carrier at 136, course at 140, the name in 32 bytes from 144, and the user ID in 128
		// bytes from 176 up to 304; the rest stays zero. Without a context nothing is written.
		if( context == null ) return;

		byte [] data;
		data = new byte[1024];

		BsLog.warning( "****************************************", "****************************************");
		BsLog.warning( "[BsSDK] saveFiles", "*********************************" );

		BsLog.warning("m_nUserStatus = ", Integer.toString(userStatus));
		BsLog.warning("m_strUID = ", uid);
		BsLog.warning("m_nCarrierID = ", Integer.toString(carrierID));
		BsLog.warning("m_nCourse = ", Integer.toString(course));
		BsLog.warning("m_strUserName = ", userName);
		BsLog.warning("m_strUserID = ", userID);

		BsLog.warning( "****************************************", "****************************************");

		// バージョン
		BsFile.intToByte(data, 0, 1);

		// 認証ステータス
		BsFile.intToByte(data, 4, userStatus);

		// uidのサイズ
		int	nUIDSize = 128;

		// UID
		byte[] bytesString = uid.getBytes();

		// Strings are copied byte by byte and padded with zeros; a UID longer than 128 bytes is
		// cut at that point.
		for( int i=0; i<nUIDSize; i++ ) {
			if( i < bytesString.length ) {
				data[8+i] = bytesString[i];
			}else{
				data[8+i] = (byte)(0);
			}
		}

		// キャリアID
		BsFile.intToByte(data, 136, carrierID);

		// 卓
		BsFile.intToByte(data, 140, course);

		// ユーザー名
		int	nUserNameSize = 32;

		byte[] byteUserNameString = userName.getBytes();
		int nUserNameLength = byteUserNameString.length;
		// A name over 32 bytes is cut at the start of a character. For eleven 3-byte characters
		// (33 bytes), bytes 32 and 31 are continuation bytes, so the length drops to 30 and ten
		// whole characters are kept.
		if( nUserNameLength > nUserNameSize ) {
			// 文字の途中で切らない (UTF-8 の続きのバイトは 10xxxxxx)
			for( nUserNameLength = nUserNameSize; (byteUserNameString[nUserNameLength] & 0xC0) == 0x80; nUserNameLength-- );
		}

		for( int i=0; i<nUserNameSize; i++ ) {
			if( i < nUserNameLength ) {
				data[144+i] = byteUserNameString[i];
			}else{
				data[144+i] = (byte)(0);
			}
		}

		// userID
		int	nUserIDSize = 128;

		// The user ID is cut at 128 bytes, like the UID.
		byte[] byteUserIDString = userID.getBytes();
		
		for( int i=0; i<nUserIDSize; i++ ) {
			if( i < byteUserIDString.length ) {
				data[176+i] = byteUserIDString[i];
			}else{
				data[176+i] = (byte)(0);
			}
		}

		// ファイル書き込み
		BsFile.write(context, "auth2.dat" ,data, data.length);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// 認証ファイルの読み込み
	private void loadAuthFile() {

		// Reads the same layout that saveAuthFile writes; without a context nothing is read, and
		// the fields keep their current values.
		if( context != null ) {

			byte [] data;
			data = new byte[1024];

			BsLog.warning("[BsSDK]:BsTableGamesAuth2", "Loading auth file...");

			// ファイルの読み込み
			int error = BsFile.read(context, "auth2.dat" , data, data.length);
			// The file counts as valid when the read succeeds and the version int is nonzero.
			// Otherwise the current fields, which on first start are the defaults, are written out
			// so the next read finds a file.
			if ((error == 0) && (BsFile.byteToInt(data, 0) != 0)) {
				int idx;

				// 認証ステータス
				userStatus = BsFile.byteToInt(data, 4);

				// UID
				idx = 4+4;
				int uidsize = 128;
				uid = "";
				uid = new String(data, 8, uidsize);
				// trim also removes the zero padding, since it strips every char up to a space; a
				// stored "abc" plus 125 zeros reads back as "abc".
				uid = uid.trim();

				// ここで各情報を読み出す。
				// キャリアID
				idx += uidsize;
				// idx follows the same offsets as saveAuthFile: 8 + 128 = 136 for the carrier,
				// then 140 for the course, 144 for the name and 176 for the user ID.
				carrierID = BsFile.byteToInt(data, idx);

				// 卓
				idx += 4;
				course = BsFile.byteToInt(data, idx);

				// ユーザー名
				idx += 4;
				int strsize = 32;
				userName = "";
				userName = new String(data, idx, strsize);
				userName = userName.trim();

				// userID
				idx += strsize;
				int useridsize = 128;
				userID = "";
				userID = new String(data, idx, useridsize );
				userID = userID.trim();

				BsLog.warning("[BsSDK]:BsTableGamesAuth2", "Reading settings from file.");
				BsLog.warning("[BsSDK]:****************************************","****************************************");
				BsLog.warning("[BsSDK] loadFiles", "*********************************");

				BsLog.warning("[BsSDK]:m_nUserStatus = ", Integer.toString(userStatus));
				BsLog.warning("[BsSDK]:m_strUID = ", uid);
				BsLog.warning("[BsSDK]:m_nCarrierID = ", Integer.toString(carrierID));
				BsLog.warning("[BsSDK]:m_nCourse = ", Integer.toString(course));
				BsLog.warning("[BsSDK]:m_strUserName = ", userName);
				BsLog.warning("m_strUserID = ", userID);

				BsLog.warning("[BsSDK]:****************************************","****************************************");
			}else{
				// 読み込めなかった場合は現在の値で認証ファイルを作成する
				saveAuthFile();
				BsLog.warning("[BsSDK]:BsTableGamesAuth2", "CRC error, resetting Auth File");
			}
		}

		BsLog.warning("[BsSDK]:BsTableGamesAuth2", "Loading auth file... OK");
	}
}
