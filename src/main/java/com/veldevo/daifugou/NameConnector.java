/*
 * Runs name registration and name lookup against a server with a static state machine.
 * checkNameAndStartEditIfNotRegistered opens the name dialog in the NameEditing state, and a valid
 * save moves it to NameUpdateConnectInit. connect starts a request when it finds an Init state; it
 * returns false while work remains and true once idle, so a caller can poll it.
 * startGetNameProcess starts the lookup at once. Both requests send the app id, uid and carrier as
 * URL-encoded JSON in a "json=" field. Response callbacks return the state to None or NameEditing,
 * and results go to the NameUpdateListener and to PrizeManager.
 */
package com.veldevo.daifugou;

import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

class NameConnector {

	private static int mAppId = 0;
	private static String mName = "";
	private static String mUrlNameRegist = "";
	private static String mUrlNameGet = "";

	/**
	 * initialize must run before connect, which switches on this value.
	 */
	private static State mState;
	enum State {
		None,				// なにもしてない
		NameEditing,		// ユーザーの名前編集中
		NameUpdateConnectInit,	// ユーザーの名前サーバ編集の事前設定
		NameUpdateConnect,		// ユーザーの名前サーバ編集の送信中
		NameGetConnectInit,		// ユーザーの名前取得の事前設定
		NameGetConnect,				// ユーザーの名前取得の送信中
	}

	private static NameUpdateListener mNameUpdateListener = null;

	public static void initialize(
			int appId,
			String urlNameRegist,
			String urlNameGet,
			NameUpdateListener nameUpdateListener) {
		mAppId = appId;
		mUrlNameRegist = urlNameRegist;
		mUrlNameGet = urlNameGet;
		mNameUpdateListener = nameUpdateListener;
		mState = State.None;
	}

	/**
	 * サーバ側の名前チェック。
	 * 既にサーバに名前が登録されている場合はこのメソッドから帰り、
	 * 名前が登録されていない場合は、名前の登録へ移行する。
	 * @return true:既にサーバに名前が登録されている状態
	 */
	public static boolean checkNameAndStartEditIfNotRegistered()
	{
		if (PrizeManager.get().isNameRegistered())
		{
			return true;
		}
		else
		{
			// The dialog callbacks only change state; no request goes out until connect sees
			// NameUpdateConnectInit.
			setState(State.NameEditing);
			NameAndMailDialog.createAndShowRegistNameAndMailDialog(
					NameAndMailDialog.EDIT_DIALOG_TYPE_ONLINEBATTLE_NAME,
					new NameAndMailEditListener() {
						@Override
						public void onCancel(final int showType) {
							setState(State.None);
							// The dialog's close button does not dismiss it, so cancel closes it
							// here.
							NameAndMailDialog.closeDialog();
						}
						@Override
						public void onFinish(final int showType) {
							setState(State.NameUpdateConnectInit);
							// Read after the dialog's own check has passed, so this is the name
							// sent as regist_name.
							mName = NameAndMailDialog.getInputName();
						}
					});
			return false;
		}
	}

	/**
	 * 名前取得プロセスを開始する。
	 */
	public static void startGetNameProcess()
	{
		setState(State.NameGetConnectInit);
		connect();
	}

	/**
	 * サーバ接続処理開始。
	 * @return false:処理を続ける, true:処理完了
	 */
	public static boolean connect()
	{
		// Each Init state starts one request and moves to its in-flight state, so later polls do
		// not send it again. Editing and in-flight states only report that work remains.
		switch (mState)
		{
		case None:
			// なにもしなくていい;
			return true;
		case NameUpdateConnectInit:
			nameUpdateConnectInit();
			break;
		case NameGetConnectInit:
			nameGetConnectInit();
			break;
		case NameEditing:
			break;
		case NameUpdateConnect:
			break;
		case NameGetConnect:
			break;
		}

		return false;
	}

	/**
	 * Builds a body such as "json=" plus the URL-encoded object
	 * {"app_id":…,"uid":…,"carrier":…,"regist_name":…}. If building it throws, the state drops to
	 * None and nothing is sent.
	 */
	private static void nameUpdateConnectInit() {
		final String urlString = mUrlNameRegist;

		String dstDataEncode;
		JSONObject json = new JSONObject();
		try {
			BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
			json.put("app_id", mAppId);
			json.put("uid", auth.getUID());
			json.put("carrier", auth.getCarrierID());
			json.put("regist_name", mName);

			String dstData = json.toString();
			dstDataEncode = URLEncoder.encode(dstData, "UTF-8");
			dstDataEncode = "json="+dstDataEncode;
		} catch (Exception e) {
			if (BsLog.isEnable()) BsLog.warning("NameConnector", "nameUpdateConnectInit create error e="+e);
			setState(State.None);
			return;
		}

		final String dstData = dstDataEncode;
		// Set before sending, so a connect poll during the request falls into the
		// NameUpdateConnect case and sends nothing.
		setState(State.NameUpdateConnect);
		ConnectionManager.get().sendData(urlString, dstData, new ConnectionResponseListener() {
			public void onComplete(byte[] downloadData) {
				// Stays 0 when the reply is not JSON or lacks "ret", which the dialog then shows
				// as a connection error.
				int retCode = 0;
				String strBuf = new String(downloadData);
				try {
					JSONObject json = new JSONObject(strBuf);
					retCode = json.getInt("ret");
					BsLog.info("NameConnector", "nameUpdateConnectInit retCode="+retCode+", strBuf="+strBuf);
				} catch (Exception e) {}

				boolean checkSuccess = NameAndMailDialog.checkNameRegistResult(retCode);

				// On failure, the state returns to NameEditing while the dialog is open, so the
				// user can correct the name and save again; otherwise it returns to None.
				if (!checkSuccess) {
					if (NameAndMailDialog.getDialog() == null) {
						setState(State.None);
					} else {
						setState(State.NameEditing);
					}
				} else {
					if (mNameUpdateListener != null) {
						mNameUpdateListener.onUpdate(mName);
					}
					// Marking the name registered makes later calls to
					// checkNameAndStartEditIfNotRegistered return true without a dialog.
					PrizeManager.get().setNameRegistered();
					setState(State.None);
				}
			}
			public void onFailed(int responseCode, String responseMessage) {
				BsLog.info("NameConnector", "nameUpdateConnectInit responseCode="+responseCode+", responseMessage="+responseMessage);
				// A transport failure closes the dialog and shows a separate connection error,
				// ending the flow in None.
				NameAndMailDialog.closeDialog();
				NameAndMailDialog.showMessageErrorDialog();
				setState(State.None);
			}
		});
	}
	
	/**
	 * Same request body as the update, without regist_name.
	 */
	private static void nameGetConnectInit() {
		final String urlString = mUrlNameGet;

		String dstDataEncode;
		JSONObject json = new JSONObject();
		try {
			BsTableGamesAuth3 auth = BsTableGamesAuth3.get();
			json.put("app_id", mAppId);
			json.put("uid", auth.getUID());
			json.put("carrier", auth.getCarrierID());

			String dstData = json.toString();
			dstDataEncode = URLEncoder.encode(dstData, "UTF-8");
			dstDataEncode = "json="+dstDataEncode;
		} catch (Exception e) {
			if (BsLog.isEnable()) BsLog.warning("NameConnector", "nameGetConnectInit create error e="+e);
			setState(State.None);
			return;
		}

		final String dstData = dstDataEncode;
		setState(State.NameGetConnect);

		ConnectionManager.get().sendData(urlString, dstData, new ConnectionResponseListener() {
			public void onComplete(byte[] downloadData) {
				int retCode = 0;
				String strBuf = new String(downloadData);
				try {
					JSONObject json = new JSONObject(strBuf);
					retCode = json.getInt("ret");
					// Only ret 1 carries a name, which is URL-decoded before the listener gets it.
					// A nonzero force_name_change leaves the name unregistered, so the next check
					// opens the dialog again.
					if (retCode == 1) {
						String name = json.getString("name");
						name = URLDecoder.decode(name, "UTF-8");
						if (mNameUpdateListener != null) {
							mNameUpdateListener.onUpdate(name);
						}
						boolean nameRegistered = true;
						if (json.getInt("force_name_change") != 0) {
							nameRegistered = false;
						}
						if (nameRegistered) {
							PrizeManager.get().setNameRegistered();
						}
						BsLog.info("NameConnector", "nameGetConnectInit name="+name + ", nameRegistered="+nameRegistered);
					}
					BsLog.info("NameConnector", "nameGetConnectInit retCode="+retCode+", strBuf="+strBuf);
				} catch (Exception e) {}
				// Returns to None whatever the reply, including when parsing throws into the empty
				// catch.
				setState(State.None);
			}
			public void onFailed(int responseCode, String responseMessage) {
				BsLog.info("NameConnector", "nameGetConnectInit responseCode="+responseCode+", responseMessage="+responseMessage);
				setState(State.None);
			}
		});
	}

	/**
	 * Logs every transition, old and new state.
	 */
	private static void setState(State state) {
		BsLog.info("NameConnector", "setState mState="+mState+" to state="+state);
		mState = state;
	}
}
