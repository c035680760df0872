package com.veldevo.googleplay.auth.layout;

/**
 * <p>課金選択ダイアログ(AuthSelectDialog)のレイアウトとビューのリソースID</p>
 * <p>アプリ側のR.layout / R.idを返す。</p>
 */
public interface AuthSelectDialogLayoutIds {

	//ダイアログ全体のレイアウトID
	int getMainLayoutId();

	//メッセージ表示用TextViewのID
	int getTextViewId();

	//課金方法案内ボタンのID
	int getInfoButtonId();

	//携帯会員ボタンのID
	int getMemberButtonId();

	//携帯キャリア登録ボタンのID
	int getCarrierButtonId();

	//Google walletボタンのID
	int getGooglewalletButtonId();

	//トライアルボタンのID
	int getTrialButtonId();
}
