/*
 * Runs the game's data-transfer flow. A chain of modal dialogs collects either a new password or a
 * code/password pair, and polled HTTP requests issue a code, check a code and convert the user
 * data, with each JSON reply parsed into fields of this object. One eagerly created instance,
 * reached through get(), holds all state, and initialize must run first because it sets the
 * activity, handler, URLs and UserData that later calls use. The caller polls updateTakeover, or
 * updateReceiptUser for the receipt check; each poll advances takeoverState or checkState, starts
 * a request when connState is NONE and otherwise reads it through updateConnect, which dispatches
 * replies by connType. Dialogs are built in runnables posted to the handler, and their buttons
 * only write the next state for the following poll to act on.
 */
package com.veldevo.daifugou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.googleplay.billing.manager.BillingManager;
import com.veldevo.googleplay.util.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No method here is synchronized: dialog listeners on the handler's thread and the polling caller
 * both write takeoverState and connState, so the caller must poll from the thread the handler
 * posts to, or accept that writes can interleave.
 */
public class UserDataManager {
    //イベントのステータス
    public enum ConnectState{
        /**
         * NONE tells updateTakeover to start a new request on its next poll, setBsHttpConnect
         * moves it to CONNECT, and only the analyze methods or a failed BsHttp state move it on to
         * FINISH or ERROR.
         */
        NONE,           //初期化
        INIT,           //接続準備
        CONNECT,        //通信中
        FINISH,         //終了
        ERROR,          //エラーで終了

    }
    //通信のステータス
    private ConnectState connState;

    //コネクトタイプ
    public enum ConnectType{
        /**
         * connType records which request is in flight so that updateConnect and runnableShowDialog
         * can pick the parser and the dialog; each init method sets it right after starting its
         * request.
         */
        NONE,                   //無し
        PACKAGE_LIST,           //パッケージチェック通信
        TAKEOVER_DEVICE,        //引き継ぎ端末取得接続
        CHECK_RECEIPT_WAIT,     //レシート待ち
        CHECK_RECEIPT_DEVICE,   //レシート引き継ぎ端末判定接続
        ISSUE_CODE,             //引き継ぎコード発行接続
        CHECK_TAKEOVER,         //引き継ぎコードチェック接続
        USERDATA_CONVERT,       //データ変換接続
        CHECK_RECEIPT_USER,     //レシート引き継ぎユーザ判定接続
    }
    //コネクトタイプ
    private ConnectType connType;

    //引き継ぎステータス
    public enum TakeoverState{
        NONE,           //無し
        SELECT,         //選択状態
        POLICY,         //利用規約状態
        SET_PASSWORD,   //パスワード設定状態
        ISSUE_CONNECT,  //引き継ぎコード発行接続状態
        SHOW_CODE,      //引き継ぎコード表示状態
        ENTRY_PASSWORD, //パスワード入力状態
        CHECK_CONNECT,  //引き継ぎコードチェック接続状態
        CHECK_USER,     //引き継ぎユーザ情報表示状態
        CONVERT_CONNECT,//データ変換接続
        COMPLETE,       //引き継ぎ完了状態
        ERROR,          //通信などエラー状態
        REAUTH,         //再認証状態
        FINISH,         //終了
    }
    //引き継ぎステータス
    private TakeoverState takeoverState;

    //引き継ぎステータス
    public enum CheckState{
        NONE,           //無し
        RECEIPT_CHECK,  //レシート引き継ぎユーザチェック
        TAKEOVER_CONFIRM,//引き継ぎ確認待ち
        FINISH,         //終了
    }
    /**
     * checkState is kept apart from takeoverState because the receipt check is polled through
     * updateReceiptUser and can run without the code-entry dialogs.
     */
    private CheckState checkState;

    /**
     * Created when the class loads; initialize resets this same object rather than replacing it,
     * so references taken from get() stay valid across restarts of the flow.
     */
    private static final  UserDataManager self = new UserDataManager();
    public static UserDataManager get() {
        return self;
    }

    public static final String TAG = "UserDataManager";

    /**
     * initialize does not reset this flag, so a value set earlier survives and decides which
     * resource strings initConnectURL loads.
     */
    private boolean isDebug = false;

    private Activity activity = null;
    private Handler handler = null;
    private UserData userData = null;
    private int appID;
    private String url_issue_code = null;
    private String url_check_code = null;
    private String url_userdata_convert = null;
    /**
     * Not loaded by initConnectURL; only initTakeOverDeviceConnect stores it, so that a later
     * retry from the CHECK_RECEIPT_WAIT branch of updateConnect can reuse the same address.
     */
    private String url_check_uuid = null;
    private String url_receipt = null;

    /**
     * Cleared by initPackageConnect, filled by analyzePackageList, and passed to UserData whenever
     * a UUID is set, searched for or created.
     */
    private List<String> packageList = new ArrayList<String>();

    /**
     * The code comes either from the server reply in analyzeIssueCode or from the entry dialog;
     * the password comes from whichever dialog last accepted one, and both are sent again by the
     * check and convert requests.
     */
    private String takeOverCode = null;
    private String takeOverPassword = null;

    /**
     * setBsHttpConnect resets these to 0 and an empty string for every request, so only the
     * analyze methods of the current reply can fill them, and showErrorDialog falls back to a
     * resource text when the message is empty.
     */
    private int errorCode;
    private String errorMessage = null;

    /**
     * Filled by analyzeCheckTaskover or analyzeCheckReceiptUser before a dialog is posted; nowUser
     * is the account on this device, changeUser the one the data would be taken from.
     */
    private TakeoverData changeUser;
    private TakeoverData nowUser;

    /**
     * A null dialog field means that dialog is not showing; every show method builds only when its
     * field is null and every close method dismisses and nulls it, so a repeated show call does
     * nothing.
     */
    private AlertDialog takeoverSelectDialog = null;
    private AlertDialog userPolicyDialog = null;
    private AlertDialog takeoverSetPasswordDialog = null;
    private AlertDialog takeoverCodeDialog = null;
    private AlertDialog enterTakeoverCodeDialog = null;
    private AlertDialog checkUserDialog = null;
    private AlertDialog takeoverCompleteDialog = null;
    private AlertDialog errorDialog = null;
    private AlertDialog takeoverConfirmDialog = null;
    /**
     * These views are shared by the set-password and the code-entry dialogs, so they always point
     * at whichever of the two was opened last; checkPassword and checkTakeoverCode read them.
     */
    private EditText passwordEditText = null;
    private EditText codeEditText = null;
    private TextView passwordWarningText = null;


    private boolean isCreateErrorDialog = false;

    /**
     * Must be called before any other method, since the URL loading, UserData setup and every
     * dialog use the activity, and every posted runnable uses the handler, which should run on the
     * thread that owns the activity's views.
     */
    public void initialize(Activity activity, Handler handler, int app_id){
        this.activity = activity;
        this.handler = handler;
        appID = app_id;

        connState = ConnectState.NONE;
        connType = ConnectType.NONE;

        takeoverState = TakeoverState.NONE;
        checkState = CheckState.NONE;

        // The fields are nulled without dismiss, so a dialog still showing from an earlier run
        // stays on screen but is no longer tracked or closed by closeAllDialog.
        takeoverSelectDialog = null;
        userPolicyDialog = null;
        takeoverSetPasswordDialog = null;
        takeoverCodeDialog = null;
        enterTakeoverCodeDialog = null;
        checkUserDialog = null;
        takeoverCompleteDialog = null;
        errorDialog = null;
        takeoverConfirmDialog = null;
        passwordEditText = null;
        codeEditText = null;
        passwordWarningText = null;

        isCreateErrorDialog = false;

        // A fresh UserData is built on every initialize, so any UUID it held before is reloaded
        // through its own initialize call.
        userData = new UserData();
        userData.initialize(this.activity);

        initConnectURL();
    }

    //引き継ぎ接続先の設定
    private void initConnectURL(){
        // Loads only four addresses; which resource set is used depends on isDebug at the time of
        // the call.
        if (isDebug) {
            url_issue_code = activity.getString(R.string.url_issue_code_dev);
            url_check_code = activity.getString(R.string.url_check_code_dev);
            url_userdata_convert = activity.getString(R.string.url_userdata_convert_dev);
            url_receipt = activity.getString(R.string.url_check_receipt_dev);
        } else {
            url_issue_code = activity.getString(R.string.url_issue_code);
            url_check_code = activity.getString(R.string.url_check_code);
            url_userdata_convert = activity.getString(R.string.url_userdata_convert);
            url_receipt = activity.getString(R.string.url_check_receipt);
        }
    }

    //デバッグモード設定
    public void setDebugMode(boolean flag){
        // Reloads the URLs at once, which reads resources through activity, so this has to follow
        // initialize.
        isDebug = flag;
        initConnectURL();
    }

    //UUIDの設定
    public void setAndroidUUID(String uuid){
        // Before initialize userData is null and the UUID is silently ignored; afterwards the
        // current packageList goes along so UserData can use it when storing the value.
        if(userData != null){
            userData.setUUID(activity, uuid, packageList);
        }
    }

    //UUIDの取得
    public String getAndroidUUID(){
        if(userData != null){
            return userData.getUUID();
        }else{
            return null;
        }
    }

    //コネクトのステータス取得
    public ConnectState getConnState(){
        return connState;
    }

    //コネクトのタイプ取得
    public ConnectType getConnType(){
        return connType;
    }

    //引き継ぎステータス取得
    public TakeoverState getTakeoverState(){
        return takeoverState;
    }

    //ステータスの初期化
    public void clearTakeover(){
        // Resets only the takeover state; open dialogs, connState and the stored code and password
        // are left as they are.
        takeoverState = TakeoverState.NONE;
    }

    //終了ステータス設定
    public void finishTakeover(){
        // closeAllDialog leaves takeoverConfirmDialog open, since that one belongs to the receipt
        // check and is closed by finishReceiptUser.
        closeAllDialog();
        takeoverState = TakeoverState.FINISH;
    }
    //ユーザチェック終了
    public void finishReceiptUser(){
        // Called from every end of the receipt check, including each confirm-dialog button, so the
        // dialog is closed and updateReceiptUser returns true on its next poll.
        closeConfirmTakeoverDialog();
        checkState = CheckState.FINISH;
    }

    //ダイアログをすべて閉じるメソッド
    public void closeAllDialog(){
        // Each closer checks its field for null, so this can be called whether or not any dialog
        // is showing.
        closeTakeoverSelectDialog();
        closeUserPolicyDialog();
        closeSettingPasswordDialog();
        closeTakeoverCodeDialog();
        closeEnterTakeoverCodeDialog();
        closeTakeoverUserDialog();
        closeTakeoverCompleteDialog();
        closeErrorDialog();
    }

    //引き継ぎファイルチェック
    public void checkSearchUUID(){
        if (userData != null) {
            // Does nothing before initialize; otherwise UserData searches for a stored UUID using
            // the package names loaded so far.
            userData.searchUUIDFile(activity, packageList);
        }
    }

    //更新
    public void updateTakeover(){
        // Intended to be called repeatedly. Only the three connect states and ERROR act here; the
        // others wait for a dialog button to write the next state. For example, after a valid
        // password, connState is NONE and the state is ISSUE_CONNECT: the first poll starts the
        // request and sets CONNECT, later polls read it until FINISH posts the code dialog and
        // moves to SHOW_CODE.
        switch(takeoverState) {
            case NONE:      //無し
                break;
            case SELECT:    //選択
                break;
            case POLICY:    //利用規約
                break;
            case SET_PASSWORD:  //パスワード設定
                break;
            case ISSUE_CONNECT: //引き継ぎコード発行接続状態
                // connState NONE marks the first poll in this state, because every button that
                // enters a connect state sets NONE first; without that reset the poll would read
                // the previous request's result.
                if (connState == ConnectState.NONE) {
                    initIssueCodeConnect(url_issue_code);
                }else {
                    updateIssueConnect();
                }
                break;
            case SHOW_CODE: //引き継ぎコード表示
                break;
            case ENTRY_PASSWORD:    //パスワード入力
                 break;
            case CHECK_CONNECT: //引き継ぎコードチェック接続状態
                if (connState == ConnectState.NONE) {
                    initCheckTakeoverConnect(url_check_code);
                }else{
                    updateCheckCode();
                }
                break;
            case CHECK_USER:    //引き継ぎユーザ情報表示
                break;
            case CONVERT_CONNECT:   // データ変換接続
                if (connState == ConnectState.NONE) {
                    initUserDataConvertConnect(url_userdata_convert);
                }else{
                    updateUserDataConvert();
                }
                break;
            case COMPLETE:  //引き継ぎ完了状態
                break;
            case ERROR: //エラー状態
                // errorDialog stays null until the posted runnable runs, so several polls can post
                // it more than once; the null check inside showErrorDialog lets only the first one
                // build a dialog.
                if(errorDialog == null){
                    handler.post(runnableErrorDialog);
                    isCreateErrorDialog = true;
                }
                break;
            case REAUTH:
                break;
            case FINISH:
                break;
            default:
                break;

        }
    }

    //エラーダイアログ
    private void showErrorDialog(){
        // Both the close button and a cancel end the flow at FINISH; there is no retry from this
        // dialog.
        if(errorDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_error, null, false);
            errorDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeErrorDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            TextView message = (TextView)layoutInfo.findViewById(R.id.messageText);
            if(message != null){
                // A network NG or TIMEOUT leaves errorMessage empty from setBsHttpConnect, so
                // those failures show the generic resource text, while server error codes that set
                // a message show that message.
                if((errorMessage != null) && (errorMessage.length() > 0)){
                    message.setText(errorMessage);
                }else{
                    message.setText(activity.getText(R.string.con_error_message));
                }
            }

            Button okButton = (Button)layoutInfo.findViewById(R.id.close_button);
            if(okButton != null){
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeErrorDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            // With outside touches ignored, only the buttons or a cancel through the back key can
            // end the dialog, and every one of those paths writes a new state.
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.show();
        }
    }

    //エラーダイアログ閉じる
    private void closeErrorDialog(){
        // The flag is cleared even when no dialog exists, so it always ends false after a close.
        if(errorDialog != null){
            errorDialog.dismiss();
            errorDialog = null;
        }
        isCreateErrorDialog = false;
    }
    //ランナブルエラーダイアログ
    private Runnable runnableErrorDialog = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread, where the dialog views may be created.
            showErrorDialog();
        }
    };

    //引き継ぎダイアログ表示ランナブル
    private Runnable runnableShowTakeoverSelect = new Runnable() {
        @Override
        public void run() {
            showTakeoverSelectDialotg();
        }
    };

    //引き継ぎセレクトダイアログ作成
    public void createTakeoverSelectDialog(){
        // Entry point of the takeover flow; the state becomes SELECT only when the posted runnable
        // runs, not when this returns.
        handler.post(runnableShowTakeoverSelect);
    }

    //引き継ぎセレクトダイアログ表示
    public void showTakeoverSelectDialotg(){
        // Public, so it can also be called directly from the handler's thread; if the dialog
        // already exists neither a new dialog nor a state change happens.
        if (takeoverSelectDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_select, null, false);
            takeoverSelectDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            takeoverSelectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeTakeoverSelectDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            //選択ダイアログ閉じるボタン
            ImageButton closeButton = (ImageButton)layoutInfo.findViewById(R.id.closeButton);
            if(closeButton != null){
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeTakeoverSelectDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            //選択ダイアログ引き継ぎコード発行ボタン
            Button issueButton = (Button)layoutInfo.findViewById(R.id.issue_code_button);
            if(issueButton != null){
                issueButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Every transition here follows the same order: close the current dialog,
                        // show the next one, then set the matching state, so the poll never sees a
                        // state without its dialog.
                        closeTakeoverSelectDialog();
                        showUserPolicyDialog();
                        takeoverState = TakeoverState.POLICY;
                    }
                });
            }

            //選択ダイアログパスワードを入力して引き継ぎボタン
            Button enterButton = (Button)layoutInfo.findViewById(R.id.enter_code_button);
            if(enterButton != null){
                enterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeTakeoverSelectDialog();
                        showEnterTakeoverCodeDialog();
                        takeoverState = TakeoverState.ENTRY_PASSWORD;
                    }
                });
            }

            takeoverSelectDialog.setCanceledOnTouchOutside(false);
            takeoverSelectDialog.show();

            // Set after show, so a state of SELECT always means the dialog was built in this call.
            takeoverState = TakeoverState.SELECT;
        }
    }

    //引き継ぎセレクトダイアログを閉じる
    public void closeTakeoverSelectDialog(){
        if(takeoverSelectDialog != null){
            takeoverSelectDialog.dismiss();
            takeoverSelectDialog = null;
        }
    }

    //引き継ぎコード発行ダイアログ
    //引き継ぎコード発行に当たっての注意事項を表示するダイアログ

    public void showUserPolicyDialog(){
        // Shown only from the select dialog; agreeing moves on to the password dialog, while
        // closing or cancelling ends at FINISH.
        if (userPolicyDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_policy, null, false);
            userPolicyDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            userPolicyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeUserPolicyDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            //ダイアログ閉じるボタン
            ImageButton closeButton = (ImageButton)layoutInfo.findViewById(R.id.closeButton);
            if(closeButton != null){
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeUserPolicyDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            Button policyButton = (Button)layoutInfo.findViewById(R.id.policy_agreement_button);
            if(policyButton != null){
                policyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeUserPolicyDialog();
                        showSettingPasswordDialog();
                        takeoverState = TakeoverState.SET_PASSWORD;
                    }
                });
            }

            userPolicyDialog.setCanceledOnTouchOutside(false);
            userPolicyDialog.show();

        }
    }

    //引き継ぎコード発行注意事項ダイアログを閉じる
    public void closeUserPolicyDialog(){
        if(userPolicyDialog != null){
            userPolicyDialog.dismiss();
            userPolicyDialog = null;
        }
    }

    //引き継ぎコード発行パスワード設定ダイアログ
    //引き継ぎコード発行時に使用パスワードを入力するダイアログ
    public void showSettingPasswordDialog(){
        // Stores the edit and warning views in the shared fields so checkPassword and the button
        // handler can read them after the dialog is built.
        if (takeoverSetPasswordDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_set_password, null, false);
            takeoverSetPasswordDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            passwordEditText = (EditText)layoutInfo.findViewById(R.id.passwordEdit);
            passwordWarningText = (TextView)layoutInfo.findViewById(R.id.passwordWarning);

            takeoverSetPasswordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeSettingPasswordDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            //ダイアログ閉じるボタン
            ImageButton closeButton = (ImageButton)layoutInfo.findViewById(R.id.closeButton);
            if(closeButton != null){
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeSettingPasswordDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            //パスワードを設定ボタン
            Button setButton = (Button)layoutInfo.findViewById(R.id.set_password_button);
            if(setButton != null){
                setButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a password passing checkPassword is stored; an invalid one keeps
                        // the dialog open and shows the warning text instead.
                        if(checkPassword()) {
                            takeOverPassword = passwordEditText.getText().toString();
                            closeSettingPasswordDialog();
                            // The reset to NONE is what makes the next updateTakeover poll call
                            // initIssueCodeConnect rather than read an old result.
                            connState = ConnectState.NONE;
                            takeoverState = TakeoverState.ISSUE_CONNECT;
                        }else{
                            passwordWarningText.setText(R.string.text_password_warning);
                            passwordWarningText.setTextColor(Color.RED);
                        }
                    }
                });
            }

            // passwordEditText is used here without a null check, so the layout has to contain the
            // passwordEdit view.
            passwordEditText.setFocusable(true);

            takeoverSetPasswordDialog.setCanceledOnTouchOutside(false);
            takeoverSetPasswordDialog.show();

        }
    }

    //引き継ぎコード発行パスワード入力ダイアログを閉じる
    public void closeSettingPasswordDialog(){
        // Clears passwordEditText with the dialog but leaves passwordWarningText pointing at the
        // closed dialog's view until another dialog replaces it.
        if(takeoverSetPasswordDialog != null){
            takeoverSetPasswordDialog.dismiss();
            takeoverSetPasswordDialog = null;
            passwordEditText = null;
        }
    }

    //引き継ぎコードのチェック
    private boolean checkTakeoverCode(){
        // Accepts exactly nine digits: "123456789" passes, "12345678" fails on length and
        // "12345678a" fails the pattern. Returns false when no entry dialog is open.
        boolean isCheck = false;

        if(codeEditText != null){
            String str = codeEditText.getText().toString();
            if(str.length() == 9){
                if(str.matches("[0-9]+")){
                    isCheck = true;
                }
            }
        }
        return isCheck;
    }

    //パスワードのチェック
    private boolean checkPassword(){
        // Accepts six to fifteen ASCII letters and digits: "abc123" passes, "abc12" is too short
        // and "abc_123" fails the pattern. Returns false when no password view is open.
        boolean isCheck = false;

        if(passwordEditText != null){
            String str = passwordEditText.getText().toString();
            if((str.length() >= 6) && (str.length() <= 15)){
                if(str.matches("[0-9a-zA-Z]+")){
                    isCheck = true;
                }
            }
        }
        return isCheck;
    }

    //引き継ぎコード表示ダイアログ
    //発行した引き継ぎコードを表示するダイアログ
    private void showTakeoverCodeDialog(){
        // Shows the code from the server and the password in plain text, with the issue date taken
        // from the device clock when the dialog is built rather than from the reply.
        if (takeoverCodeDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_show_code, null, false);
            takeoverCodeDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            takeoverCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeTakeoverCodeDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            //コード表示ダイアログの完了ボタン
            Button closeButton = (Button)layoutInfo.findViewById(R.id.close_takeover_button);
            if(closeButton != null){
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing is the only way on, and it ends the flow at FINISH; the code is
                        // not shown again later.
                        closeTakeoverCodeDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            //引き継ぎコード表示
            EditText codeText = (EditText)layoutInfo.findViewById(R.id.takeoverCodeText);
            if(codeText != null){
                codeText.setText(takeOverCode);
            }

            //引き継ぎパスワード表示
            EditText passwordText = (EditText)layoutInfo.findViewById(R.id.takeoverPasswordText);
            if(passwordText != null){
                passwordText.setText(takeOverPassword);
            }

            //引き継ぎコード発行日時
            TextView issueDate = (TextView)layoutInfo.findViewById(R.id.issueDate);
            if(issueDate != null){
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH counts from zero, hence the +1; numbers are printed without
                // padding.
                issueDate.setText(calendar.get(Calendar.YEAR) +"年"+(calendar.get(Calendar.MONTH)+1)+"月"+calendar.get(Calendar.DATE)+"日");
            }

            takeoverCodeDialog.setCanceledOnTouchOutside(false);
            takeoverCodeDialog.show();
        }
    }

    //引き継ぎコード表示ダイアログを閉じる
    private void closeTakeoverCodeDialog(){
        if(takeoverCodeDialog != null){
            takeoverCodeDialog.dismiss();
            takeoverCodeDialog = null;
        }
    }

    //引き継ぎコード入力ダイアログ
    //別端末で引き継ぎコードを発行した場合そのコードとパスワードを入力するダイアログ
    private void showEnterTakeoverCodeDialog(){
        // Replaces the shared edit and warning fields with this dialog's views, so both checks now
        // read the entered code and password.
        if (enterTakeoverCodeDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_enter_password, null, false);
            enterTakeoverCodeDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            enterTakeoverCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeEnterTakeoverCodeDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });

            //入力ダイアログ閉じるボタン
            ImageButton button = (ImageButton)layoutInfo.findViewById(R.id.closeButton);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeEnterTakeoverCodeDialog();
                        takeoverState = TakeoverState.FINISH;
                    }
                });
            }

            passwordEditText = (EditText)layoutInfo.findViewById(R.id.takeoverPasswordEdit);
            codeEditText = (EditText)layoutInfo.findViewById(R.id.takeoverCodeEdit);
            passwordWarningText = (TextView)layoutInfo.findViewById(R.id.passwordWarning);

            //入力完了ボタン
            Button enterEndButton = (Button)layoutInfo.findViewById(R.id.enter_end_button);
            if(enterEndButton != null){
                enterEndButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both checks must pass before anything is stored; on failure only the
                        // warning view is made visible, with whatever text the layout gives it.
                        if(checkTakeoverCode() && checkPassword()) {
                            takeOverPassword = passwordEditText.getText().toString();
                            takeOverCode = codeEditText.getText().toString();
                            closeEnterTakeoverCodeDialog();
                            // As with issuing, NONE makes the next poll start the check request
                            // with the new code and password.
                            connState = ConnectState.NONE;
                            takeoverState = TakeoverState.CHECK_CONNECT;
                        }else{
                            if(passwordWarningText != null){
                                passwordWarningText.setVisibility(TextView.VISIBLE);
                            }
                        }
                    }
                });
            }

            enterTakeoverCodeDialog.setCanceledOnTouchOutside(false);
            enterTakeoverCodeDialog.show();
        }
    }

    //引き継ぎコード入力ダイアログを閉じる
    private void closeEnterTakeoverCodeDialog(){
        // Clears all three shared views together, so the checks return false until another dialog
        // sets them again.
        if(enterTakeoverCodeDialog != null){
            enterTakeoverCodeDialog.dismiss();
            enterTakeoverCodeDialog = null;
            passwordEditText = null;
            codeEditText = null;
            passwordWarningText = null;
        }
    }

    //引き継ぎユーザ表示ダイアログ
    //入力した引き継ぎコードが正しかった場合、引き継ぎデータを表示するダイアログ
    private void showTakeoverUserDialog(){
        // Reads nowUser and changeUser, which analyzeCheckTaskover filled before the runnable was
        // posted, so this dialog must only be reached after a successful check.
        if (checkUserDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_check_user, null, false);
            checkUserDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            checkUserDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeTakeoverUserDialog();
                    takeoverState = TakeoverState.FINISH;
                }
            });
            //モダンユーザ　ユーザ名表示
            TextView beforeUserNameText = (TextView)layoutInfo.findViewById(R.id.beforeUserNameText);
            if(beforeUserNameText != null){
                beforeUserNameText.setText(nowUser.name);
            }
            //モダンユーザ　ユーザID表示
            TextView beforeUserIdText = (TextView)layoutInfo.findViewById(R.id.beforeUserIdText);
            if(beforeUserIdText != null){
                // Concatenating with an empty string turns the number into text; TextView.setText
                // with an int would be taken as a resource id.
                beforeUserIdText.setText(""+ nowUser.userID);
            }
            //モダンユーザ　ＧＰ表示
            TextView beforeUserGPText = (TextView)layoutInfo.findViewById(R.id.beforeUserGPText);
            if(beforeUserGPText != null){
                beforeUserGPText.setText(""+ nowUser.gp);
            }

            //引き継ぎユーザ　ユーザ名表示
            TextView afterUserNameText = (TextView)layoutInfo.findViewById(R.id.afterUserNameText);
            if(afterUserNameText != null){
                afterUserNameText.setText(changeUser.name);
            }
            //引き継ぎユーザ　ユーザID表示
            TextView afterUserIdText = (TextView)layoutInfo.findViewById(R.id.afterUserIdText);
            if(afterUserIdText != null){
                afterUserIdText.setText(""+ changeUser.userID);
            }
            //引き継ぎユーザ　ＧＰ表示
            TextView afterUserGPText = (TextView)layoutInfo.findViewById(R.id.afterUserGPText);
            if(afterUserGPText != null){
                afterUserGPText.setText(""+ changeUser.gp);
            }

            //はいボタン
            Button button = (Button)layoutInfo.findViewById(R.id.yes_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming starts the convert request on the next poll, again with
                        // connState reset to NONE first.
                        closeTakeoverUserDialog();
                        connState = ConnectState.NONE;
                        takeoverState = TakeoverState.CONVERT_CONNECT;
                    }
                });
            }
            //いいえボタン
            Button noButton = (Button)layoutInfo.findViewById(R.id.no_button);
            if(noButton != null){
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Declining returns to the entry dialog; the earlier code and password
                        // stay stored until a new entry overwrites them.
                        closeTakeoverUserDialog();
                        showEnterTakeoverCodeDialog();
                        takeoverState = TakeoverState.ENTRY_PASSWORD;
                    }
                });
            }
            checkUserDialog.setCanceledOnTouchOutside(false);
            checkUserDialog.show();


        }
    }

    //引き継ぎユーザダイアログを閉じる
    private void closeTakeoverUserDialog(){
        if(checkUserDialog != null){
            checkUserDialog.dismiss();
            checkUserDialog = null;
        }
    }

    //引き継ぎ完了ダイアログ
    //引き継ぎが完了した時表示するダイアログ
    private void showTakeoverCompleteDialog(){
        // Both closing and cancelling set REAUTH rather than FINISH; updateTakeover does nothing
        // in REAUTH, so the caller decides what happens next.
        if (takeoverCompleteDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_complete, null, false);
            takeoverCompleteDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            takeoverCompleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    closeTakeoverCompleteDialog();
                    takeoverState = TakeoverState.REAUTH;
                }
            });

            Button button = (Button)layoutInfo.findViewById(R.id.close_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeTakeoverCompleteDialog();
                        takeoverState = TakeoverState.REAUTH;
                    }
                });
            }

            takeoverCompleteDialog.setCanceledOnTouchOutside(false);
            takeoverCompleteDialog.show();
        }
    }

    //引き継ぎ完了ダイアログを閉じる
    private void closeTakeoverCompleteDialog(){
        if(takeoverCompleteDialog != null){
            takeoverCompleteDialog.dismiss();
            takeoverCompleteDialog = null;
        }
    }

    //通信開始
    private void setBsHttpConnect(String url){
        // Sends with no body, which makes setBsHttpConnect use the one-argument connect.
        setBsHttpConnect(url, null);
    }

    //通信開始（送信データあり）
    private void setBsHttpConnect(String url, String sendData){
        // BsHttp is used through one shared object, so any earlier request is cancelled before
        // this one starts.
        BsHttp.get().cancel();

        BsHttp.get().setTimeOut(60);

        // A null or empty body picks the bodiless connect; this also happens when an init method's
        // JSON building throws and leaves its body as an empty string.
        if((sendData != null) &&(sendData.length() > 0)) {
            BsHttp.get().connect(url,sendData);
        }else{
            BsHttp.get().connect(url);
        }

        // CONNECT is what stops updateTakeover from starting the request again, and the error
        // fields are cleared so a message from an earlier failure is not shown for this one.
        connState = ConnectState.CONNECT;

        errorCode = 0;
        errorMessage = "";
    }

    /**
     * Public, so it can also be polled for requests started outside the takeover flow, such as the
     * package list and device checks; each parser writes connState itself.
     */
    public void updateConnect(){
        // Only BsHttp states OK, NG and TIMEOUT are acted on. Any other state leaves connState at CONNECT,
        // so the caller keeps polling.
        switch(BsHttp.get().getState()){
            // OK hands the response to the parser chosen by connType. connType must still
            // hold the value set by the matching init call.
            case BsHttp.OK:
                switch (connType){
                    case PACKAGE_LIST:
                        analyzePackageList();
                        break;
                    // Nothing to parse: initTakeOverDeviceConnect sets this type only when it sets
                    // FINISH itself without sending anything.
                    case TAKEOVER_DEVICE:

                        break;
                    case ISSUE_CODE:
                        analyzeIssueCode();
                        break;
                    case CHECK_TAKEOVER:
                        analyzeCheckTaskover();
                        break;
                    case USERDATA_CONVERT:
                        analyzeUserDataConvert();
                        break;
                    case CHECK_RECEIPT_WAIT:
                        // When a completed request is seen while still waiting for billing, the
                        // device check is retried with the stored URL, which either waits again or
                        // sends the receipt request.
                        initTakeOverDeviceConnect(url_check_uuid);
                        break;
                    case CHECK_RECEIPT_DEVICE:
                        analyzeCheckReceiptDevice();
                        break;
                    case CHECK_RECEIPT_USER:
                        analyzeCheckReceiptUser();
                        break;
                    default:
                        break;

                }
                break;
            // NG and TIMEOUT both end the request as ERROR without reading a body.
            case BsHttp.NG:
            case BsHttp.TIMEOUT:
                connState = ConnectState.ERROR;
                break;
            default:
                break;
        }
    }

    /**
     * The list is cleared when the request starts, so a failed request leaves it empty rather than
     * holding names from an earlier load.
     */
    public void initPackageConnect(String url){
        setBsHttpConnect(url);

        connType = ConnectType.PACKAGE_LIST;
        packageList.clear();
    }

    /**
     * Appends each string of the reply's packageList array; a reply without that key or with
     * malformed JSON throws, and the request ends as ERROR with whatever names were added before
     * the failure.
     */
    private void analyzePackageList(){
        String strData = BsHttp.get().getString();

        try{
            JSONObject json = new JSONObject(strData);
            JSONArray array = json.getJSONArray("packageList");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String packageName = array.getString(i);
                    packageList.add(packageName);
                }
            }

            connState = ConnectState.FINISH;
        }catch(Exception e){
            Logger.error(TAG, "PackConnect:Exception = "+ e);
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Three outcomes: while the receipt check is unfinished only connType changes and nothing is
     * sent; with a receipt a request is sent with a fresh random uid; with no receipt a new UUID
     * is made locally and the request counts as finished at once.
     */
    public void initTakeOverDeviceConnect(String url){

        url_check_uuid = url;

        if(!NewUserAuthManager.get().isStartReceiptCheckFinished()){
            if(Logger.isEnable())Logger.debug(TAG,"initTakeOverDeviceConnect:BillingSetup NOT FINISH");

            // connState is left unchanged in this branch, so a caller polling it keeps seeing the
            // previous value until a retry succeeds.
            connType = ConnectType.CHECK_RECEIPT_WAIT;

        }else if(BillingManager.get().getReceiptData() != null){
            String receipt = BillingManager.get().getReceiptData().toJsonString();
            if(Logger.isEnable())Logger.debug(TAG,"checkReceiptUuid receipt = "+receipt);

            String sendData = "";

            try {
                JSONObject json = new JSONObject();
                json.put("carrier", 23);

                // A new random uid is generated for each attempt and sent along with the receipt.
                String uid = userData.createRandomUUID();
                if(Logger.isEnable())Logger.debug(TAG,"createRandomUUID = "+uid);

                json.put("uid", uid);
                json.put("receipt", receipt);

                // Every request body in this class has this form: the JSON text URL-encoded as
                // UTF-8 and sent as the json form field.
                sendData = URLEncoder.encode(json.toString(), "UTF-8");
                sendData = "json=" + sendData;

            } catch (Exception e) {
                Logger.error(TAG,"initTakeOverDeviceConnect:SendDataError = " + e);
            }

            setBsHttpConnect(url,sendData);
            connType = ConnectType.CHECK_RECEIPT_DEVICE;
        }else{
            if(Logger.isEnable())Logger.debug(TAG,"checkReceiptUuid receipt none createNewUUID");
            userData.createNewUUID(activity, packageList);

            connType = ConnectType.TAKEOVER_DEVICE;
            connState = ConnectState.FINISH;
        }
    }

    /**
     * status 0 is an error; status 1 with a non-empty uuid adopts that uuid and switches the auth
     * object to the receipt; anything else creates a new UUID. For example status 1 with an empty
     * uuid, or status 2, both end in createNewUUID. The uuid key is read whenever status is not 0,
     * so a reply missing it fails as ERROR.
     */
    private void analyzeCheckReceiptDevice(){
        String strData = BsHttp.get().getString();

        try{
            JSONObject json = new JSONObject(strData);

            int status = json.getInt("status");
            if(status == 0){
                //レシートチェックエラー
                connState = ConnectState.ERROR;

            }else{
                String uuid = json.getString("uuid");
                if(status == 1){
                    //引き継ぎ端末存在
                    if (uuid.length() > 0) {
                        // The uuid is stored first so that getAndroidUUID, read a few calls later,
                        // returns the adopted value when it is passed to setUID.
                        setAndroidUUID(uuid);

                        BsHttp.get().setCarrierId(23);
                        BsTableGamesAuth3.get().setUseCarrier(23,
                                BillingManager.get().getReceiptData().toJsonString(), true);
                        BsTableGamesAuth3.get().setUID(getAndroidUUID());
                    }
                }else{
                    //引き継ぎ端末なし
                    uuid = "";
                }
                if(uuid.length() <= 0){
                    userData.createNewUUID(activity,packageList);
                }
                connState = ConnectState.FINISH;
            }
        }catch(Exception e){
            Logger.error(TAG, "TakeOverDeviceConnect:Exception = "+ e);
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Sends the current device UUID and the encrypted password; if building the JSON throws, the
     * request is still sent, with no body.
     */
    public void initIssueCodeConnect(String url) {
        String sendData = "";

        try {
            JSONObject json = new JSONObject();
            json.put("a_uid", getAndroidUUID());
            json.put("carrier", 23);
            json.put("pass", new String(BsHttp.get().stringEncryption(takeOverPassword)));

            sendData = URLEncoder.encode(json.toString(), "UTF-8");
            sendData = "json=" + sendData;

        } catch (Exception e) {
            Logger.error(TAG,"initIssueCodeConnect:SendDataError = " + e);
        }

        setBsHttpConnect(url,sendData);
        connType = ConnectType.ISSUE_CODE;
    }

    /**
     * Polls the shared request: FINISH posts the dialog chosen by connType and moves to SHOW_CODE,
     * ERROR moves to the error state, and CONNECT leaves the state alone so the next poll reads
     * again.
     */
    private void updateIssueConnect(){
        updateConnect();

        if(connState == ConnectState.FINISH){
            handler.post(runnableShowDialog);
            takeoverState = TakeoverState.SHOW_CODE;
        }else if(connState == ConnectState.ERROR){
            takeoverState = TakeoverState.ERROR;
        }
    }

    /**
     * Success needs ret 1 and a non-empty code; every failure leaves errorMessage empty, so the
     * error dialog shows the generic text.
     */
    private void analyzeIssueCode(){
        String strData = BsHttp.get().getString();
        try{
            JSONObject json = new JSONObject(strData);

            int ret = json.getInt("ret");
            if(ret == 1){
                String code = json.getString("code");
                if(code.length() > 0){
                    takeOverCode = code;
                    connState = ConnectState.FINISH;
                }else {
                    connState = ConnectState.ERROR;
                }
            }else{
                connState = ConnectState.ERROR;
            }
        }catch(Exception e){
            Logger.error(TAG, "IssueCodeConnect:Exception = "+ e);
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Same body as the issue request plus the code entered by the user.
     */
    public void initCheckTakeoverConnect(String url) {
        String sendData = "";

        try {
            JSONObject json = new JSONObject();
            json.put("a_uid", getAndroidUUID());
            json.put("carrier", 23);
            json.put("pass", new String(BsHttp.get().stringEncryption(takeOverPassword)));
            json.put("code", takeOverCode);

            sendData = URLEncoder.encode(json.toString(), "UTF-8");
            sendData = "json=" + sendData;

        } catch (Exception e) {
            Logger.error(TAG,"initCheckTakeOverConnect:SendDataError = " + e);
        }
        setBsHttpConnect(url,sendData);
        connType = ConnectType.CHECK_TAKEOVER;
    }

    /**
     * Same pattern as updateIssueConnect, moving to CHECK_USER so the user-comparison dialog is
     * shown.
     */
    private void updateCheckCode(){
        updateConnect();

        if(connState == ConnectState.FINISH){
            handler.post(runnableShowDialog);
            takeoverState = TakeoverState.CHECK_USER;
        }else if(connState == ConnectState.ERROR){
            takeoverState = TakeoverState.ERROR;
        }

    }

    /**
     * On ret 1 the after_ fields go into changeUser and the before_ fields into nowUser. Otherwise
     * the error code picks a message; for example ret 0 with error 3 shows the invalid-code
     * message, while error 20 or an unknown code leaves the message empty. A missing error key
     * throws and also ends as ERROR.
     */
    private void analyzeCheckTaskover(){
        String strData = BsHttp.get().getString();

        try{
            JSONObject json = new JSONObject(strData);

            int ret = json.getInt("ret");
            if(ret == 1){
                changeUser = new TakeoverData();
                nowUser = new TakeoverData();

                changeUser.userID = json.getLong("after_user_id");
                changeUser.gp = json.getInt("after_gp");
                changeUser.name = json.getString("after_name");

                nowUser.userID = json.getLong("before_user_id");
                nowUser.gp = json.getInt("before_gp");
                nowUser.name = json.getString("before_name");

                connState = ConnectState.FINISH;
            }else{
                //エラーアリ
                errorCode = json.getInt("error");

                switch (errorCode){
                    case 1:
                    case 2:
                        errorMessage = "入力された情報が正しくありません。\n入力内容を確認して下さい。";
                        //入力内容間違い
                        break;
                    case 3:
                        errorMessage = "入力された引き継ぎコードは無効になっています。\n引き継ぎは行えません。";
                        //無効な引き継ぎコード
                        break;
                    case 4:
                        errorMessage = "入力された引き継ぎコードのユーザー情報を取得できません。";
                        //データ不備
                        break;
                    case 5:
                        errorMessage = "引き継ぎデータが現在のデータと一致しています。\n引き継ぎは行えません。";
                        //同一データ
                        break;
                    case 10:
                        errorMessage = "入力された引き継ぎコードはすでに引き継ぎが行われています。";
                        break;
                    case 20:
                        //データが無い
                        break;
                    default:
                        break;
                }

                connState = ConnectState.ERROR;
            }
        }catch(Exception e){
            Logger.error(TAG, "SetPasswordConnect:Exception = "+ e);
            connState = ConnectState.ERROR;
        }
    }

    /**
     * Adds the version, the receipt held by the auth object and the app id to the check fields, so
     * the server can convert the data for this device.
     */
    public void initUserDataConvertConnect(String url) {
        String sendData = "";

        try {
            JSONObject json = new JSONObject();
            json.put("a_uid", getAndroidUUID());
            json.put("carrier", 23);
            json.put("pass", new String(BsHttp.get().stringEncryption(takeOverPassword)));
            json.put("code", takeOverCode);
            json.put("ver", 1);
            json.put("receipt", BsTableGamesAuth3.get().getReceipt());
            json.put("app_id", appID);

            sendData = URLEncoder.encode(json.toString(), "UTF-8");
            sendData = "json=" + sendData;

        } catch (Exception e) {
            Logger.error(TAG,"initTakeOverUserConnect:SendDataError = " + e);
        }
        setBsHttpConnect(url,sendData);
        connType = ConnectType.USERDATA_CONVERT;
    }

    /**
     * Same pattern again, ending in COMPLETE and the completion dialog.
     */
    private void updateUserDataConvert(){
        updateConnect();

        if(connState == ConnectState.FINISH){
            handler.post(runnableShowDialog);
            takeoverState = TakeoverState.COMPLETE;
        }else if(connState == ConnectState.ERROR){
            takeoverState = TakeoverState.ERROR;
        }
    }

    /**
     * On success the auth object is switched to the carrier with the current receipt, or an empty
     * string when billing has none, and the device UUID. Error codes map to messages differently
     * from the check reply: 1 means a wrong code and 2 a wrong password, while 4, 5, 20 and
     * unknown codes use the generic text.
     */
    private void analyzeUserDataConvert(){
        String strData = BsHttp.get().getString();
        try{
            JSONObject json = new JSONObject(strData);

            int ret = json.getInt("ret");
            if(ret == 1){
                BsHttp.get().setCarrierId(23);

                String receipt = "";
                if (BillingManager.get().getReceiptData() != null) {
                    receipt = BillingManager.get().getReceiptData().toJsonString();
                }
                BsTableGamesAuth3.get().setUseCarrier(23,
                        receipt, true);
                BsTableGamesAuth3.get().setUID(getAndroidUUID());

                connState = ConnectState.FINISH;
            }else{
                //エラーアリ
                errorCode = json.getInt("error");

                switch (errorCode){
                    case 1:
                        //誤ったコード
                        errorMessage = "入力された引き継ぎコードが正しくありません。\n引き継ぎコードを確認して下さい。";
                        break;
                    case 2:
                        //パスワード無効
                        errorMessage = "入力されたパスワードが正しくありません。\nパスワードを確認して下さい。";
                        break;
                    case 3:
                        //お引き継ぎコード無効
                        errorMessage = "入力された引き継ぎコードは無効になっています。\n引き継ぎは行えません。";
                        break;
                    case 4:
                        //データ取得不可能　設定情報不備など
                        break;
                    case 5:
                        break;
                    case 10:
                        //入力されたお引き継ぎコードは既に引き継ぎが実行されています。
                        errorMessage = "入力された引き継ぎコードはすでに引き継ぎが行われています。";
                        break;
                    case 20:
                        break;
                    default:
                        break;
                }

                connState = ConnectState.ERROR;
            }
        }catch(Exception e){
            Logger.error(TAG, "SetPasswordConnect:Exception = "+ e);
            connState = ConnectState.ERROR;
        }
    }

    //レシート受信後のアップデート処理
    public boolean updateReceiptUser(){
        // Returns true only once checkState is FINISH; every path that ends the check goes through
        // finishReceiptUser, which sets it.
        boolean isFinish = false;
        switch(checkState){
            case NONE:
                break;
            case RECEIPT_CHECK:
                updateConnect();
                // A request that failed at network level ends the check as a refused one does,
                // with no takeover, so callers are not left polling.
                if(connState == ConnectState.ERROR){
                    finishReceiptUser();
                }
                break;
            case TAKEOVER_CONFIRM:
                // Waits for a confirm-dialog button or a cancel, each of which calls
                // finishReceiptUser.
                break;
            case FINISH:
                isFinish = true;
                break;
        }

        return isFinish;
    }

    /**
     * Uses url_receipt from initConnectURL and sends the key uid rather than a_uid; setting
     * RECEIPT_CHECK is what makes updateReceiptUser start polling.
     */
    public void initCheckReceiptUserConnect() {
        String sendData = "";

        try {
            JSONObject json = new JSONObject();
            json.put("uid", getAndroidUUID());
            json.put("carrier", 23);

            json.put("receipt", BsTableGamesAuth3.get().getReceipt());

            sendData = URLEncoder.encode(json.toString(), "UTF-8");
            sendData = "json=" + sendData;

        } catch (Exception e) {
            Logger.error(TAG,"initCheckReceiptUserConnect:SendDataError = " + e);
        }
        setBsHttpConnect(url_receipt,sendData);
        connType = ConnectType.CHECK_RECEIPT_USER;

        checkState = CheckState.RECEIPT_CHECK;
    }

    /**
     * ret 0 ends the check at once; status 1 loads both users, posts the confirm dialog and waits
     * in TAKEOVER_CONFIRM; any other status marks the receipt for a new user with
     * setReceiptTakeover(2) and ends the check.
     */
    private void analyzeCheckReceiptUser(){
        String strData = BsHttp.get().getString();
        if(Logger.isEnable())Logger.debug(TAG,"analyzeCheckReceiptUser:res = "+strData);

        try{
            JSONObject json = new JSONObject(strData);

            int ret = json.getInt("ret");
            if(ret == 0){
                connState = ConnectState.ERROR;
                finishReceiptUser();
            }else{
                int status = json.getInt("status");
                if(status == 1){
                    //ユーザ発見
                    changeUser = new TakeoverData();
                    nowUser = new TakeoverData();

                    changeUser.userID = json.getLong("change_user_id");
                    changeUser.gp = json.getInt("change_user_gp");
                    changeUser.name = json.getString("change_user_name");

                    nowUser.userID = json.getLong("now_user_id");
                    nowUser.gp = json.getInt("now_user_gp");
                    nowUser.name = json.getString("now_user_name");

                    handler.post(runnableShowConfirmTakeover);
                    checkState = CheckState.TAKEOVER_CONFIRM;
                }else{
                    //ユーザ無し　UIDで新規ユーザ
                    BsTableGamesAuth3.get().setReceiptTakeover(2);

                    finishReceiptUser();
                }

                // Both branches with a non-zero ret end the request as FINISH, so
                // updateReceiptUser does not take the network-error path for them.
                connState = ConnectState.FINISH;
            }
        }catch(Exception e){
            Logger.error(TAG, "TakeOverDeviceConnect:Exception = "+ e);
            // updateReceiptUser will also see ERROR and call finishReceiptUser a second time; that
            // repeat only sets FINISH again, since the dialog close checks for null.
            connState = ConnectState.ERROR;

            finishReceiptUser();
        }
    }

    //確認ダイアログ表示ランナブル
    private Runnable runnableShowConfirmTakeover = new Runnable() {
        @Override
        public void run() {
            showConfirmTakeoverDialog();
        }
    };

    //引き継ぎ確認ダイアログ表示
    private void showConfirmTakeoverDialog(){
        // Reuses the user-comparison layout with a different title; yes passes 1 to
        // setReceiptTakeover, while no and cancel pass 2, and every choice ends through
        // finishReceiptUser.
        if (takeoverConfirmDialog == null) {
            FrameLayout layoutInfo = (FrameLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.takeover_check_user, null, false);
            takeoverConfirmDialog = new AlertDialog.Builder(activity).setView(layoutInfo).create();

            takeoverConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    //キャンセルは新規ユーザに紐づけ
                    BsTableGamesAuth3.get().setReceiptTakeover(2);

                    finishReceiptUser();
                }
            });

            //タイトル変更
            TextView convertTitleText = (TextView)layoutInfo.findViewById(R.id.convertTitle);
            if(convertTitleText != null){
                convertTitleText.setText(activity.getText(R.string.text_hit_takeover_data));
            }

            //モダンユーザ　ユーザ名表示
            TextView beforeUserNameText = (TextView)layoutInfo.findViewById(R.id.beforeUserNameText);
            if(beforeUserNameText != null){
                beforeUserNameText.setText(nowUser.name);
            }
            //モダンユーザ　ユーザID表示
            TextView beforeUserIdText = (TextView)layoutInfo.findViewById(R.id.beforeUserIdText);
            if(beforeUserIdText != null){
                beforeUserIdText.setText(""+ nowUser.userID);
            }
            //モダンユーザ　ＧＰ表示
            TextView beforeUserGPText = (TextView)layoutInfo.findViewById(R.id.beforeUserGPText);
            if(beforeUserGPText != null){
                beforeUserGPText.setText(""+ nowUser.gp);
            }

            //引き継ぎユーザ　ユーザ名表示
            TextView afterUserNameText = (TextView)layoutInfo.findViewById(R.id.afterUserNameText);
            if(afterUserNameText != null){
                afterUserNameText.setText(changeUser.name);
            }
            //引き継ぎユーザ　ユーザID表示
            TextView afterUserIdText = (TextView)layoutInfo.findViewById(R.id.afterUserIdText);
            if(afterUserIdText != null){
                afterUserIdText.setText(""+ changeUser.userID);
            }
            //引き継ぎユーザ　ＧＰ表示
            TextView afterUserGPText = (TextView)layoutInfo.findViewById(R.id.afterUserGPText);
            if(afterUserGPText != null){
                afterUserGPText.setText(""+ changeUser.gp);
            }

            //はいボタン
            Button button = (Button)layoutInfo.findViewById(R.id.yes_button);
            if(button != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //はいは引き継ぎデータで継続
                        BsTableGamesAuth3.get().setReceiptTakeover(1);

                        finishReceiptUser();
                    }
                });
            }
            //いいえボタン
            Button noButton = (Button)layoutInfo.findViewById(R.id.no_button);
            if(noButton != null){
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //いいえは新規ユーザ作成
                        BsTableGamesAuth3.get().setReceiptTakeover(2);

                        finishReceiptUser();
                    }
                });
            }
            takeoverConfirmDialog.setCanceledOnTouchOutside(false);
            takeoverConfirmDialog.show();


        }
    }

    //引き継ぎ確認ユーザダイアログを閉じる
    private void closeConfirmTakeoverDialog(){
        if(takeoverConfirmDialog != null){
            takeoverConfirmDialog.dismiss();
            takeoverConfirmDialog = null;
        }
    }

    //ランナブルダイアログ
    private Runnable runnableShowDialog = new Runnable() {
        @Override
        public void run() {
            // connType is read when the runnable runs, not when it was posted, and each case shows
            // the dialog for the request whose success posted it.
            switch(connType) {
                case ISSUE_CODE:
                    showTakeoverCodeDialog();
                    break;
                case CHECK_TAKEOVER:
                    showTakeoverUserDialog();
                    break;
                case USERDATA_CONVERT:
                    showTakeoverCompleteDialog();
                    break;
                default:
                    break;
            }
        }
    };

    //引き継ぎユーザデータ
    private class TakeoverData{
        /**
         * Holds one account's id, name and gp as read from a reply, only for display in the
         * comparison dialogs.
         */
        long userID;
        String name;
        int gp;
    }
}
