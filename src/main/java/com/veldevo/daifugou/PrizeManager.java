/*
 * Runs a prize campaign flow as a single shared state machine: the game calls initialize and
 * setUserParam, then keeps calling connect, and each call acts on the current State. Init posts a
 * prize-info request whose reply fills the prize fields and picks Finish, TempFinish or PrizeShow.
 * PrizeShow either starts an entry or shows a WebView dialog. MailAndNameCheck either moves on to
 * the entry request or opens the name/mail editor. Network callbacks and dialog listeners change
 * the state asynchronously, and all UI work is posted to mHandler. connect returns true once the
 * flow is done, failed, or was never set up.
 */
package com.veldevo.daifugou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

class PrizeManager {
	/**
	 * Billing platform; it decides which identity keys go into each request JSON. setUserParam
	 * rejects Unknown.
	 */
	public enum Platform {
		Unknown(0),
		SmartPass(1),
		AppPass(2),
		GooglePlay(3);
		final int id;
        Platform(int id){
            this.id = id;
        }
		int getId(){
			return id;
		}
	}
    // シングルトン
	private static final PrizeManager self = new PrizeManager();
	/**
	 * Returns the one instance created when the class loads, so every caller shares the same state
	 * and dialogs.
	 */
	public static PrizeManager get(){
		return self;
	}

	private PrizeManager(){}

    ////////////////////////////////
    // 定数宣言 ==============================
	// ユーザ状態
	enum State {
		// 不明
		Unknown(0),
		// 初期化
		Init(1),
		// プライズ情報取得中
		Connect(2),
		// プライズ情報表示中
		ShowDialog(3),
		// エントリー初期化
		EntryConnectInit(4),
		// エントリー中
		EntryConnect(5),
		// エントリ完了
		EntryComplete(6),
		// エントリ時のメール・名前チェック待ち
		MailAndNameCheck(7),
		// メール・名前の編集中
		MailAndNameEditing(8),
		// プライズ表示
		PrizeShow(9),
		// エラー
		Error(100),
		// 一時処理局面
		TempFinish(900),
		// 完了
		Finish(999);

		final int id;
		State(int id){
			this.id = id;
		}
		int getId(){
			return id;
		}
	}

	// プライズ種類
	enum PrizeType {
		// バトル
		Battle(1),
		// プライズ
		Prize(2);
		/**
		 * Matched against the server's tournament_type stored in mPrizeType; any value other than
		 * Prize(2) ends the flow in onPrizeGetInfoFinish.
		 */
		final int id;
		PrizeType(int id){
			this.id = id;
		}
		int getId(){
			return id;
		}
	}

	// エントリフラグ
	enum EntryFlag {
		// プライズ未開催中
		NoOpen(0),
		// プライズ開催中でエントリー無し
		OpenNoEntry(1),
		// エントリー済み
		OpenEntry(2);
		/**
		 * Matched against the server's flag stored in mPrizeFlag: 0 means no prize is running, 1
		 * means running but not entered, 2 means already entered.
		 */
		final int id;
		EntryFlag(int id){
			this.id = id;
		}
		int getId(){
			return id;
		}
	}
	
    ////////////////////////////////
    // 変数宣言 ==============================
	// Context
	private Context mContext = null;
	// Handler
	private Handler mHandler = null;
	// 状態
	private State mState = State.Unknown;
	// 状態 : 過去保持
	private State mOldState = State.Unknown;
	// 初期化済みフラグ
	private boolean mIsInit = false;
	// ユーザ設定済みフラグ
	private boolean mIsSetUser = false;
	// 賞品が存在するフラグ（プライズを開催中かどうか）
	private boolean	mIsExistPrize = false;
	// 課金プラットフォーム
	private Platform mPlatForm = Platform.Unknown;
	// AppID
	private int mAppId = 0;
	// Imsi
	private String mImsi = "";
	// Imei
	private String mImei = "";
	// Uid
	private String mUid = "";
	// プライズ情報取得ＵＲＬ
	private String mURLPrizeInfo = "";
	// プライズ表示ＵＲＬ
	private String mURLPrizeShow = "";
	// メールアドレス（端末に登録されているメールアドレス）
	private String mMail = "";
	// 名前（エントリー時に使用</br>初回のみエントリーする、という所でユーザの入力時に更新）
	private String mName = "";
	// 名前登録済み？ サーバから取得
	private boolean mNameRegistered = true;
	// エントリー完了時にプライズ表示処理を行うかどうか
	private boolean mShowPrizeAfterEntry = false;
	// すでにメールが登録されている場合は、エントリー完了ダイアログの表示を行わない処理
	private boolean mNotShowCompleteIfAlreadyEntry = false;
	
	////////////////////////////////
	// サーバ連携で得られた情報 ==============================
	// フラグ
	private int mPrizeFlag = 0;
	// エントリーURL
	private String mPrizeEntryURL = "";
	// プライズのタイトル
	private String mPrizeTitle = "";
	// プライズの本文
	private String mPrizeMsg = "";
	// プライズの種類
	private int mPrizeType = 0;
	// プライズの開始
	private String mPrizeStartAt = "";
	// プライズの終了
	private String mPrizeEndAt = "";
	// 表示するWeb
	private Dialog	mDialogShowPrize = null;
	// エントリー完了ダイアログ
	private AlertDialog entryCompleteDialog = null;
	// プライズエントリーダイアログ
	private AlertDialog prizeEntryDialog = null;
	// 名前更新リスナー
	NameUpdateListener mNameUpdateListener = null;
	// 通信ダイアログリスナー
	ConnectionDialogListener mConnectionDialogListener = null;

	////////////////////////////////
	// プライズ初期化 ==============================
	public boolean initialize(Context context, Handler handler, int appId, String urlPrizeInfo, String urlPrizeShow,NameUpdateListener nameUpdateListener,ConnectionDialogListener connectionDialogListener ){
		
		// パラメータ確認
		if( context==null || handler==null || urlPrizeInfo == null || appId<=0 ){
			// On failure the earlier fields are left as they were, but a false mIsInit makes
			// connect return true without doing anything.
			mIsInit = false;
			if(BsLog.isEnable()){BsLog.warning("PrizeManager", "initialize failed");}
			return mIsInit;
		}
		// 現在のコンテキストを保持
		mContext = context;
		// ハンドラ
		mHandler = handler;
		// AppID
		mAppId = appId;
		// プライズURL
		mURLPrizeInfo = urlPrizeInfo; 
		mURLPrizeShow = urlPrizeShow;
		// プライズ表示フラグ
		mShowPrizeAfterEntry = false;
		// Clears per-session choices so a show request or a skip-complete choice from an earlier
		// run does not carry over.
		mNotShowCompleteIfAlreadyEntry = false;
		mNameUpdateListener = nameUpdateListener;
		mConnectionDialogListener = connectionDialogListener;

		// 名前・メールアドレス登録ダイアログの初期化
		NameAndMailDialog.initialize(handler, context);

		// 状態は初期化
		setState(State.Init);
		// プライズクリア
		prizeClear();
		// 初期化済みフラグ
		mIsInit = true;
		if(BsLog.isEnable()){BsLog.warning("PrizeManager", "initialize success");}

		// Always true on this path; the state is now Init, so the next connect sends the info
		// request.
		return mIsInit;
	}

	////////////////////////////////
	// ゲームよりパラメータを取得する ==============================
	public boolean setUserParam(Platform platForm,
			final String imsi,
			final String imei,
			final String uid,
			final boolean enc){
		
		// パラメータ確認
		if( platForm == Platform.Unknown || imsi == null || imei == null || uid == null ){
			if(BsLog.isEnable()){BsLog.warning("PrizeManager", "setUserParam failed");}
			// A failed call clears the flag even if an earlier call succeeded, so connect stops
			// working until valid values are set.
			mIsSetUser = false;
			return mIsSetUser;
		}
		// プラットフォーム
		mPlatForm = platForm;
        // When enc is false, the raw IMSI/IMEI are first passed through BsHttp's stringEncryption;
        // when true, the caller's values are stored as given. The uid is always stored as given.
        mImsi = (enc == false) ? BsHttp.get().stringEncryption( imsi ) : imsi;
        mImei = (enc == false) ? BsHttp.get().stringEncryption( imei ) : imei;
		mUid  = uid;
		// ユーザ設定フラグ
		mIsSetUser = true;
		if(BsLog.isEnable()){BsLog.warning("PrizeManager", "setUserParam success");}

		return mIsSetUser;
	}

	////////////////////////////////
	// プライズ状態をリセット ==============================
	public void reset(){
		// 状態は初期化
		mState = State.Init;
		// Assigned directly rather than through setState, so the previous state is discarded
		// instead of being kept as mOldState.
		mOldState = State.Unknown;
		// プライズクリア
		prizeClear();
	}
	
	////////////////////////////////
	// プライズ情報の取得プロセス開始（表示する場合は、その後）
	public void showPrizeProcess(){
		// If an earlier fetch already stopped at TempFinish with a running prize, display starts
		// at once without a new request.
		if( mState==State.TempFinish && isExistPrize() ){
			showPrizeInfo();
		}
		else{
			// ステータスをプライズ表示待ちにする
			mShowPrizeAfterEntry = true;
			// If prize data is already loaded and open, rerun the finish step; with
			// mShowPrizeAfterEntry now true it ends in PrizeShow. For example, type 2 with flag 1
			// goes to TempFinish, then PrizeShow, and the next connect starts the entry.
			if(mPrizeType == PrizeType.Prize.getId() && mPrizeFlag != EntryFlag.NoOpen.getId()){
				onPrizeGetInfoFinish(); 
			}
			else{
				// 情報を取得する
				if(mConnectionDialogListener!=null){
					// The matching onDismiss comes from dismissConnectionDialog, which fires
					// because mShowPrizeAfterEntry was set above.
					mConnectionDialogListener.onShow();
				}
				// Back to Init so the next connect call fetches prize info again.
				setState(State.Init);
			}
		}
	}

	////////////////////////////////
	// プライズ情報の取得プロセス開始（表示する場合は、その後）
	public boolean connect(){
		// Each call advances at most one step and returns false while work is pending, so the
		// caller is expected to poll it, for example once per frame.
		if( mIsInit && mIsSetUser ){
			switch( mState ){
			case Init:
				taskInit();
				break;
        	case EntryConnectInit:
        		taskEntryConnectInit();
        		break;
        	// エントリー時のメールアドレス・名前の更新チェック
        	case MailAndNameCheck:
        		// Both already known: go straight to the entry request. Otherwise the editor opens
        		// and sets MailAndNameEditing, which connect ignores until a dialog listener picks
        		// the next state.
        		if( isMailRegist() && isNameRegistered() ){
        			// 名前・メールアドレスとも登録済みなのでエントリーへ
        			setState(State.EntryConnectInit);
        		}
        		else{
            		// メールアドレスと名前の編集ダイアログ表示へ
        			executeInputNameAndMail(NameAndMailDialog.EDIT_DIALOG_TYPE_TOURNAMENT_NAME_EMAIL);
        		}
        		break;
        	// プライズ開始処理
			case PrizeShow:
				// showPrizeInfo returns false unless the state is TempFinish or PrizeShow with a
				// running prize.
				if(!showPrizeInfo()){
					// 何らかのエラーが発生したとき
					BsLog.info("PrizeManager", "PrizeShow showPrizeInfo failed.");
					setState(State.Finish);
				}
				break;
			// 最終的に完了なら true
			case Finish:
			// TempFinish counts as done but keeps the prize data, so a later showPrizeProcess can
			// resume from it.
			case TempFinish:
				return true;
            case Error:
                return true;
			// Connect, EntryConnect, ShowDialog, MailAndNameEditing, EntryComplete and Unknown all
			// wait here on a callback or a dialog.
			default:
				break;
			}
			// 処理継続中は false
			return false;
		}
		
		// 初期化・ユーザ設定が済んでいない場合は true
		return true;
	}
	
	////////////////////////////////
	// 名前・メールアドレスの入力ダイアログ表示
	public void executeInputNameAndMail( final int showType ){

		// With the tournament email type and a mail address already stored, a successful entry skips the
		// completion dialog and goes to Finish instead.
		mNotShowCompleteIfAlreadyEntry = isMailRegist() && (showType == NameAndMailDialog.EDIT_DIALOG_TYPE_TOURNAMENT_EMAIL); 
		// メール・名前の登録 リスナー作成
		NameAndMailEditListener nmEditListener = new NameAndMailEditListener(){

			// Cancelling the editor ends the whole flow, not only the dialog.
			public void onCancel(int showType) {
				// キャンセルが選ばれたので終了
				setState(State.Finish);
				NameAndMailDialog.closeDialog();
				// Cleared so a later, unrelated entry still shows its completion dialog.
				mNotShowCompleteIfAlreadyEntry = false;
			}

			// Runs after the user confirms the editor; the MailAndNameEditing state set after the
			// show call stays until this or onCancel replaces it.
			public void onFinish(final int showType) {
				
				// 名前とメールアドレスの最終チェックまでは行わない
				
				// 名前更新（サーバ側が名前をデフォルトで持っているので更新のみ）
				if( !isNameRegistered() ){
					// The name is taken only when the server flagged it as unregistered;
					// taskEntryConnectInit then sends it with regist_name.
					mName = NameAndMailDialog.getInputName();
				}
				// The tournament email type lets an already stored address be overwritten by the typed one.
				if( !isMailRegist() || ((showType == NameAndMailDialog.EDIT_DIALOG_TYPE_TOURNAMENT_EMAIL)) ){
					mMail = NameAndMailDialog.getInputMailAddress();
				}

				// 情報を確認後は、エントリー処理開始
				setState(State.EntryConnectInit);
			}
		};
		// メール・名前を登録するダイアログの表示
		NameAndMailDialog.createAndShowRegistNameAndMailDialog(showType, nmEditListener);
		// 表示中ステータス
		setState(State.MailAndNameEditing);
	}

	////////////////////////////////
	// プライズ情報の表示・・ただし、メールアドレスまたは、名前が未登録の場合は登録を命令し、通信終了
	public boolean showPrizeInfo(){
		
		// Becomes true whenever the state and prize checks pass, whichever flag branch runs.
		boolean ret = false;
		if(BsLog.isEnable()){BsLog.warning("PrizeManager", "showPrizeInfo : state = " + mState + " : existPrize = " + mIsExistPrize);}
		if( (mState == State.TempFinish|| mState == State.PrizeShow) && mIsExistPrize ){
			// The pending show request is consumed here; an entry started below sets it again in
			// taskEntryConnectInit.
			mShowPrizeAfterEntry = false;
			// Not entered yet: entryPrize sets MailAndNameCheck, which the next connect handles.
			if( mPrizeFlag == EntryFlag.OpenNoEntry.getId() ){
				// エントリー処理へ
				entryPrize();
			}
			else{
				if( mPrizeFlag == EntryFlag.OpenEntry.getId() ){
					if( isMailRegist() && isNameRegistered() ){
						// エントリーが完了しているので、すぐにプライズ表示。
						setState(State.ShowDialog);
						// Shows the WebView dialog built by mRunnableCreatePrize; if that
						// reference is still null, the posted runnable shows nothing.
						mHandler.post( mRunnableShowPrize );
					}
					else{
						// メールアドレスと名前の編集ダイアログ表示へ
		                executeInputNameAndMail(NameAndMailDialog.EDIT_DIALOG_TYPE_TOURNAMENT_NAME_EMAIL);
					}
				}
			}
			ret = true;
		}
		
		return ret;
	}
	public boolean	isExistPrize(){
		return mIsExistPrize;
	}
	////////////////////////////////
	// メールアドレスの登録済み判定
	public boolean isMailRegist(){
		// Both null and "" count as no address.
		return( mMail!=null && !TextUtils.isEmpty(mMail) );
	}
	////////////////////////////////
	// 名前の登録済み判定
	public boolean isNameRegistered(){
		// Starts true and changes only through the server's force_name_change value or
		// setNameRegistered.
		return mNameRegistered;
	}
	////////////////////////////////
	// 名前のセット（登録済みとします）
	public void setNameRegistered(){
		mNameRegistered = true;
	}
	public void setMail(String mail){
		mMail = mail;
	}
	public String getMailAddress(){
		return mMail;
	}
	
	////////////////////////////////
	// プライズ変数クリア
	private void prizeClear(){
    	// プライズ変数
		mPrizeFlag = 0;
		mPrizeEntryURL = "";
    	mPrizeTitle = "";
    	mPrizeMsg = "";
		mPrizeType = 0;
		mIsExistPrize = false;
		// Drops the dialog reference without dismissing it, so onPrizeGetInfoFinish builds a fresh
		// one for the next entered prize.
		mDialogShowPrize = null;
	}

	////////////////////////////////
	// 初期化コネクションタスク
	private void taskInit(){

        if(BsLog.isEnable()){BsLog.warning("PrizeManager", "do taskInit");}
		// JSONObjectの生成
		JSONObject json = new JSONObject();
        // The request identifies the user by IMSI, IMEI and app id, plus platform-specific keys
        // added below.
        try {
        	// IMSI
            json.put("imsi", mImsi);
            // IMEI
            json.put("imei", mImei);
            // AppID
			json.put("app_id", mAppId);
			// プラットフォーム別
			switch(mPlatForm){
			case SmartPass:
				json.put("openid", mUid);
				break;
			case AppPass:
				json.put("openid", mUid);
				break;
			// Google Play sends uid and carrier instead of openid, and marks the request with
			// entry_from_app.
			case GooglePlay:
				json.put("entry_from_app", 1);
				json.put("uid", mUid);
				json.put("carrier_id", BsTableGamesAuth3.get().getCarrierID());
				break;
			// Thrown to reach the outer catch, which sets Error before anything is sent.
			case Unknown:
				// ここに来る時点でエラー、と言うか おかしい
				throw new Exception("PlatForm Set Unknown");
			}
            
        	// Sent as a form body "json=<url-encoded JSON>". For example, {"app_id":5} becomes
        	// json=%7B%22app_id%22%3A5%7D.
        	String dstData = URLEncoder.encode(json.toString(), "UTF-8");
        	dstData = "json="+dstData;
        	// sendData reports back through the listener; the state is set to Connect right after
        	// the call returns.
        	ConnectionManager.get().sendData(mURLPrizeInfo, dstData, new ConnectionResponseListener(){
				public void onComplete(byte[] downloadData) {
					// WebAPIとの通信結果
					try {
						// JSONObjectで処理する
		                String retStr = new String( downloadData );
                        if(BsLog.isEnable()){BsLog.warning("PrizeManager", "taskInit retStr = " + retStr);}
						// 状態初期化と変数のクリア
						prizeClear();
               			// A reply that is not JSON, or that lacks a key read in
               			// onApplyPrizeGetInfo, throws and lands in the catch below.
               			JSONObject json = new JSONObject( retStr );
               			onApplyPrizeGetInfo(json, "");
					}
					catch( Exception e ){
                        if(BsLog.isEnable()){BsLog.warning("PrizeManager", "taskInit() receive JsonObject create error e=" + e );}
						// Clears any fields already copied from a partly read reply before the
						// flow is marked as Error.
						prizeClear();
						setState(State.Error);
						dismissConnectionDialog();
					}
				}
				@Override
				public void onFailed(int responseCode,String responseMessage){
					BsLog.error("PrizeManager", "taskInit onFailed responseCode=" + responseCode + ", responseMessage=" + responseMessage);
					setState(State.Error);
					dismissConnectionDialog();
				}
        	});
        	// 接続中にする
            setState(State.Connect);
        } 
        catch (Exception e) {
            // Only JSON building or encoding failures land here; network errors come through
            // onFailed.
            if(BsLog.isEnable()){BsLog.warning("PrizeManager", "send JsonObject create error e=" + e );}
            // エラー表示遷移へ
            setState(State.Error);
        }
	}
	////////////////////////////////
	// プライズ情報取得APIの結果を格納後
	public void onApplyPrizeGetInfo( final JSONObject resultJson, String key ) throws Exception {
		// getInt and getString throw when a key is missing, so every key read here except
		// force_name_change is required. String values are URL-decoded, so "a+b%40c" becomes "a
		// b@c".
		mPrizeFlag = resultJson.getInt("flag");
		mPrizeTitle = URLDecoder.decode( resultJson.getString("title"), "UTF-8" );
		mPrizeMsg  = URLDecoder.decode( resultJson.getString("body"), "UTF-8" );
		mPrizeEntryURL  = URLDecoder.decode( resultJson.getString("entry_url"), "UTF-8" );
		mPrizeType = resultJson.getInt("tournament_type");
		mPrizeStartAt = URLDecoder.decode( resultJson.getString("start_at"), "UTF-8" );
		mPrizeEndAt = URLDecoder.decode( resultJson.getString("end_at"), "UTF-8" );
		// メールアドレス
		mMail = URLDecoder.decode( resultJson.getString("mail"), "UTF-8" );
		// 名前の強制変更フラグが 0 なら登録済み
		String nameRegisteredKey = "force_name_change";
		// The key is optional; when it is absent, mNameRegistered keeps its previous value.
		if(resultJson.has(nameRegisteredKey)){
			mNameRegistered = ( resultJson.getInt(nameRegisteredKey)==0 );
		} 
		
		// 取得後の処理へ
		onPrizeGetInfoFinish();
		
		// A failed request or reply dismisses the connection dialog in taskInit.
		dismissConnectionDialog();
	}
	////////////////////////////////
	// 接続中ダイアログを閉じる
	private void dismissConnectionDialog(){
		// Only when a show was requested, matching the onShow() in showPrizeProcess.
		if( mShowPrizeAfterEntry && mConnectionDialogListener!=null ){
			// Skipped when a show was never requested, so the game only gets onDismiss after its
			// own onShow.
			mConnectionDialogListener.onDismiss();
		}
	}
	////////////////////////////////
	// プライズ情報取得後の処理
	private void onPrizeGetInfoFinish(){

		// プライズなら、ここで確認の処理を行う
		if( mPrizeType == PrizeType.Prize.getId() ){
			// フラグ確認（非公開なら、何もせずに終了）
			if( mPrizeFlag == EntryFlag.NoOpen.getId() ){
				// Not running: no prize, so connect reports done.
				mIsExistPrize = false;
				setState(State.Finish);
			}
			else {
				mIsExistPrize = true;
				// TempFinish lets connect report done while the prize data stays loaded for
				// showPrizeProcess.
				setState(State.TempFinish);
				// プライズ表示なら表示待ちへ
				if( mDialogShowPrize == null && mPrizeFlag == EntryFlag.OpenEntry.getId() ){
					// The WebView dialog is built ahead of time only for users who have already
					// entered, posted so it is made on the handler's thread.
					mHandler.post( mRunnableCreatePrize );
				}
				if( mShowPrizeAfterEntry ){
					BsLog.info("PrizeManager", "onPrizeGetInfoFinish mShowPrizeAfterEntry==true set PrizeShow.");
					// A pending show request turns into PrizeShow, which the next connect turns
					// into showPrizeInfo.
					setState(State.PrizeShow);
				}
			}
		}
		else {
			// Any tournament_type other than Prize ends the flow without showing anything.
			setState(State.Finish);
		}
	}
	////////////////////////////////
	// プライズエントリー初期化コネクション処理
	private void taskEntryConnectInit(){
		
		// The entry request needs platform ids; without them the flow stops as Error.
		if(mPlatForm == Platform.Unknown){
			// ここに来る時点でエラー、と言うか おかしい
			setState(State.Error);
			return;
		}
		
		// 成功した場合、プライズ表示は後続処理
		mShowPrizeAfterEntry = true;

		// Unlike the info request, this one always sends openid, uid and carrier together,
		// whatever the platform.
		JSONObject json = new JSONObject();
		try{
        	// IMSI
            json.put("imsi", mImsi);
            // IMEI
            json.put("imei", mImei);
            // OPENID
            json.put("openid", mUid);
            // AppID
			json.put("app_id", mAppId);
            // ゲームプラットフォーム
            json.put("from_app", 1);
            // メールアドレス
            if( isMailRegist() ){
                // メールアドレス
                json.put("gmail", mMail);
                // regist_mail asks the server to store the address; it is only sent when one is
                // present.
                json.put("regist_mail", 1);
            }
            // 名前
            if( (isNameRegistered() == false) && (mName!=null) && (!mName.isEmpty())){
            	// The name goes only when the server said it is unregistered and the user typed a
            	// non-empty one.
            	json.put("regist_name", 1);
            	json.put("name", mName);
            }
            
            // その他（UIDとCARRIER）
            json.put("uid", mUid);
            json.put("carrier", BsTableGamesAuth3.get().getCarrierID());

            // Same json= form encoding as in taskInit.
            String dstData = URLEncoder.encode(json.toString(), "UTF-8");
    		dstData = "json="+dstData;
        	// Goes to entry_url from the info reply; before a successful fetch that URL is the
        	// empty string set by prizeClear.
        	ConnectionManager.get().sendData(mPrizeEntryURL, dstData, new ConnectionResponseListener(){
				public void onComplete(byte[] downloadData) {
					int retCode = 0;
					// WebAPIとの通信結果
					try {
						// JSONObjectで処理する
		                String retStr = new String( downloadData );
                        if(BsLog.isEnable()){BsLog.warning("PrizeManager", "taskEntryConnectInit retStr = " + retStr);}
						JSONObject json = new JSONObject( retStr );
						// リターン確認
						retCode = json.getInt("ret");
						// ログ                        
						BsLog.info("PrizeManager", "taskEntryConnect retCode=" + retCode + ", strBuf=" + retStr);
					}
					catch( Exception e ){
						// An unreadable reply is treated as code 0 and judged by
						// checkNameRegistResult like any other code.
						retCode = 0;
					}
        			boolean checkSuccess = NameAndMailDialog.checkNameRegistResult(retCode);
        			if( checkSuccess == false ){
        	 	    	// On a rejected entry, the state stays in editing while the name/mail
        	 	    	// dialog is still open so the user can retry; otherwise it drops to
        	 	    	// TempFinish with the prize data kept.
        	 	    	if(NameAndMailDialog.getDialog() == null)
        	 	    		setState(State.TempFinish);
        	 	    	else
                			setState(State.MailAndNameEditing);
        			}
        			else{
            	 		// 新規エントリーの時だけ、エントリー完了ダイアログの表示を行う
            			NameAndMailDialog.closeDialog();
            			// The game is told about the new name only when this entry actually
            			// registered one.
            			if( !isNameRegistered() && (mNameUpdateListener!=null) ){
            				mNameUpdateListener.onUpdate(mName);
            			}
            			// Set by executeInputNameAndMail for the email-only type with a stored
            			// address; the flow ends without the completion dialog.
            			if( mNotShowCompleteIfAlreadyEntry ){
            				setState(State.Finish);
            				mNotShowCompleteIfAlreadyEntry = false;
            			}
            			else{
	            			// Shows the completion dialog; closing it returns to Init (see
	            			// showEntryCompleteDialog).
	            			mHandler.post( runnableShowEntryComplete );
	            			setState(State.EntryComplete);
            			}
        			}
				}
				@Override
				public void onFailed(int responseCode,String responseMessage){
					BsLog.error("PrizeManager", "taskEntryConnectInit onFailed responseCode=" + responseCode + ", responseMessage=" + responseMessage);
	 	    		// A network failure shows the dialog's error message and stops the flow as
	 	    		// Error.
	 	    		NameAndMailDialog.showMessageErrorDialog();
					setState(State.Error);
				}
        	});
        	// Marks the request as in flight so connect waits for the callback.
        	setState(State.EntryConnect);
		}
        catch(Exception e){
        	setState(State.Error);
        }
	}
	////////////////////////////////
	// ステータス設定
	private void setState(State state){
		// The old state is saved on every transition; reset is the only place that changes it
		// without going through here.
		mOldState = mState;
		mState = state;
		if(BsLog.isEnable()){BsLog.warning("PrizeManager", "setState state = " + state.toString());}
	}
	////////////////////////////////
	// プライズ表示を行う場合
	private void showPrizeEntry( final int prizeFlag ){
	    mHandler.post(new Runnable() {
	        public void run() {
				if( prizeEntryDialog == null ){

			        LayoutInflater inflater = 
			            (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        // 読み込むレイアウトの指定
			        int prize_greeting_id	= R.layout.prize_entry;
			        FrameLayout prize_info = (FrameLayout)inflater.inflate(prize_greeting_id, null, false);

			        // パラメータを設定する
					prizeEntryDialog = new AlertDialog.Builder(mContext)
					.setView(prize_info)
					.create();
					
					// タイトル
					TextView titleText = (TextView)prize_info.findViewById(R.id.title);
					titleText.setText(mPrizeTitle);
					TextView msgText = (TextView)prize_info.findViewById(R.id.message);
					msgText.setText(mPrizeMsg);
					TextView startTextView = (TextView)prize_info.findViewById(R.id.start_date);
					if( startTextView!=null ){
						startTextView.setText(mPrizeStartAt);
					}
					TextView endTextView   = (TextView)prize_info.findViewById(R.id.end_date);
					if( endTextView!=null ){
						endTextView.setText("～"+mPrizeEndAt);
					}

					Button btnPositive = (Button) prize_info.findViewById( R.id.btnPositive );
					Button btnNegative = (Button) prize_info.findViewById( R.id.btnNegative );
		    		// リスナ作成
		    		prizeEntryDialog.setOnCancelListener(
		    			new DialogInterface.OnCancelListener() {
		    				public void onCancel(DialogInterface dlg) {
		    					// ダイアログキャンセルが呼ばれたとき 
		    					setState(State.Finish);
		    					closePrizeEntryDialog();
		    				}
		    			}
		    		);
		    		// OPENNOENTRYの場合は「参加」と「閉じる」
		    		// OPENENTRYの場合は「景品をGETする」と「ゲームに戻る」
					if( prizeFlag == EntryFlag.OpenNoEntry.getId() ){
						btnPositive.setText( "参加" );
						btnPositive.setOnClickListener(
				    		new View.OnClickListener(){
				    			@Override
				    			public void onClick( View v ) {
				    				closePrizeEntryDialog();
				    				entryPrize();
				    			}
				    		}
						);
						btnNegative.setText( "閉じる" );
					}
					else if( mPrizeFlag == EntryFlag.OpenEntry.getId() ){
						btnPositive.setText( "景品をGETする" );
						btnPositive.setOnClickListener(
				    		new View.OnClickListener(){
				    			@Override
				    			public void onClick( View v ) {
				    				closePrizeEntryDialog();
				    				if( isMailRegist() && isNameRegistered() ){
				    					mHandler.post( mRunnableShowPrize );
				    				}
				    				else{
				    					// メールアドレスと名前の編集ダイアログ表示へ
				    					executeInputNameAndMail(NameAndMailDialog.EDIT_DIALOG_TYPE_TOURNAMENT_NAME_EMAIL);
				    				}
				    			}
				    		}
			    		);
						btnNegative.setText( "ゲームに戻る" );
				    }
					btnNegative.setOnClickListener(
				    		new View.OnClickListener(){
				    			@Override
				    			public void onClick( View v ) {
			    					// ダイアログキャンセルが呼ばれたとき 
			    					setState(State.Finish);
				    				closePrizeEntryDialog();
				    			}
				    		}
				    );
		    		// ダイアログを表示
		    		prizeEntryDialog.show();
				}
        	}
        });
	}
	////////////////////////////////
	// プライズエントリダイアログを閉じる
	private void closePrizeEntryDialog(){
		if(prizeEntryDialog!=null){
			prizeEntryDialog.dismiss();
			prizeEntryDialog = null;
		}
	}
	////////////////////////////////
	// プライズへのエントリー処理
	private void entryPrize(){

		// 各プラットフォームに応じた処理を追加
		switch(mPlatForm){
		// Every known platform takes the same path to the name/mail check on the next connect.
		case SmartPass:
			setState(State.MailAndNameCheck);
			break;
		case AppPass:
			setState(State.MailAndNameCheck);
			break;
		case GooglePlay:
			setState(State.MailAndNameCheck);
			break;
		// With no platform there is no way to enter, so the flow just ends.
		case Unknown:
			// ここが不明は論外
			setState(State.Finish);
			break;
		}
	}
	////////////////////////////////
	// プライズ用のURL作成
	private void createPrizeDialog(){
        // WebViewの生成・初期化
        WebView webview = new WebView(mContext);
		// The WebView is created here on mContext, so this must run on the thread behind mHandler
		// (see the runnables below).
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        webview.setLayoutParams(layoutParams);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptEnabled(true);
        // URL内のリンクをクリックした場合に、WebViewで読み込む設定
        webview.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load clicked links itself instead of passing them
            // to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		         return false;
            }
        });

		// JSONObjectの生成
		JSONObject json = new JSONObject();
    	String dstData;
        try {
        	// IMSI
            json.put("imsi", mImsi);
            // IMEI
            json.put("imei", mImei);
			// プラットフォーム別
			switch(mPlatForm){
			case SmartPass:
				json.put("openid", mUid);
				break;
			case AppPass:
				json.put("openid", mUid);
				json.put("carrier_id", 24);
				break;
			case GooglePlay:
				json.put("carrier_id", BsTableGamesAuth3.get().getCarrierID());
				json.put("uid", mUid);
				break;
			case Unknown:
				// ここに来る時点でエラー、と言うか おかしい
				throw new Exception("PlatForm Set Unknown");
			}

	        // JSONをエンコード
        	dstData = URLEncoder.encode(json.toString(), "UTF-8");
			dstData = "json="+dstData;
        }
        catch( Exception e ){
        	// If the body cannot be built, no dialog is made, so mDialogShowPrize stays null and
        	// mRunnableShowPrize shows nothing.
        	if(BsLog.isEnable()){BsLog.warning("PrizeManager", "createPrizeDialog() send jsonObject failed. e=" + e);}
            return;
        }

        // ＪＳＯＮを渡す
        webview.postUrl( mURLPrizeShow, dstData.getBytes() );

    	try {
	        // プライズ表示用ダイアログの生成
	        mDialogShowPrize = new Dialog(mContext);
	        mDialogShowPrize.requestWindowFeature( Window.FEATURE_NO_TITLE );
	        mDialogShowPrize.setContentView( webview );
		    Window window = mDialogShowPrize.getWindow();
		    if(window != null){
			    if(null != window.getAttributes()){
			    	window.getAttributes().windowAnimations = R.style.MyScaleAnimation;
			    }
			    // Full-screen size is set on the window after setContentView so the WebView fills
			    // the screen.
			    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		    }
	        mDialogShowPrize.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	public void onCancel( DialogInterface dialog) {
	        		// Cancelling ends the flow and schedules a fresh dialog, so the next show
	        		// reloads the page instead of reusing this one.
	        		mHandler.post( mRunnableCreatePrize );
	                setState(State.Finish);
	        	}
	        });
	        // 外側タッチでのキャンセルを無効にする
	        mDialogShowPrize.setCanceledOnTouchOutside(false);
	    }
	    catch( Exception e ){ 
	    	if(BsLog.isEnable()){BsLog.warning("PrizeManager", "createPrizeDialog() setWebView failed. e=" + e);}
	    }
	}
	
	////////////////////////////////
	// メールアドレス有効確認
	private boolean checkMailAddress( final String mail ){
		boolean ret = false;
		// 入力チェック用
	 	if(mail.contains("@")){
	 		String mailAray[] = mail.split("@");
	 		if( (mailAray[0].length() > 0) && (mailAray[0].length() <= 64) ){
	 			if( !mailAray[0].contains("..") &&
	 					!(mailAray[0].indexOf(".")==0)&&
	 					!(mailAray[0].lastIndexOf(".")==0)){
	 				if( mailAray[0].matches( "[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+" ) == true ){
	 					if( mailAray[1].matches( "[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+" ) == true ){
	 						ret = true;
	 					}
	 				}
	 			}
	 		}
	 	}
	 	return ret;
	}
	
	////////////////////////////////
	// 表示要求を出すUI系は、全て mHandler.post
	private Runnable mRunnableCreatePrize = new Runnable(){
		public void run(){
			// The old reference is dropped first; if createPrizeDialog fails early, it stays null.
			mDialogShowPrize = null;
			createPrizeDialog();
			
		}
	};
	private Runnable mRunnableShowPrize = new Runnable(){
		public void run(){
			// Does nothing when no dialog has been built yet.
			if( mDialogShowPrize != null ){
				mDialogShowPrize.show();
			}
		}
	};
	private Runnable runnableShowEntryComplete = new Runnable(){
		@Override
		public void run() {
			showEntryCompleteDialog();	
		}
	};
	
	////////////////////////////////
	// エントリー完了ダイアログの表示
	private void showEntryCompleteDialog(){
		
		// Only one completion dialog can exist; a second call while it is open does nothing.
		if( entryCompleteDialog == null ){

	        LayoutInflater inflater = 
	            (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // 読み込むレイアウトの指定
	        int layoutId	= R.layout.prize_complete;
	        FrameLayout layoutInfo = (FrameLayout)inflater.inflate(layoutId, null, false);

	        // パラメータを設定する
	        entryCompleteDialog = new AlertDialog.Builder(mContext).setView(layoutInfo).create();
	        
	        // リスナ設定
    		entryCompleteDialog.setOnCancelListener(
    			new DialogInterface.OnCancelListener() {
    				public void onCancel(DialogInterface dlg) {
    					// ダイアログキャンセルが呼ばれたとき 
    					closeEntryCompleteDialog();
    					// Going back to Init makes the next connect fetch prize info again. With
    					// mShowPrizeAfterEntry still true from taskEntryConnectInit, a reply with
    					// flag 2 leads to TempFinish, then PrizeShow, and then ShowDialog, which
    					// shows the prize page.
    					setState(State.Init);
    				}
    			}
    		);

	        // ボタン設定
	        Button closeButton = (Button) layoutInfo.findViewById( R.id.close_button );
	        // The close button is optional in the layout; without it, only cancelling closes the
	        // dialog.
	        if( closeButton != null ){
	        	closeButton.setOnClickListener(
			    		new View.OnClickListener(){
			    			@Override
			    			public void onClick( View v ) {
		    					// 閉じるボタンが押されたとき 
			    				closeEntryCompleteDialog();
			    				setState(State.Init);
			    			}
			    		}
	        	);
	        }
	        
	        // エントリー完了ダイアログ表示
	        entryCompleteDialog.setCanceledOnTouchOutside(false);
	        entryCompleteDialog.show();
		}
	}
	/**
	 * Clearing the reference lets showEntryCompleteDialog build a new dialog next time.
	 */
	private void closeEntryCompleteDialog(){
		if(entryCompleteDialog != null){
			entryCompleteDialog.dismiss();
			entryCompleteDialog=null;
		}
	}
}
