/*
 * Message dialog holding a title and message fixed at construction, either composed from
 * AuthTextManager texts for a carrier or supplied directly; both button labels are null, so the
 * base class adds no buttons and the dialog closes only by cancelling.
 */
package com.veldevo.googleplay.auth.dialog;

import com.veldevo.googleplay.auth.text.AuthTextManager;
import com.veldevo.googleplay.device.TelecomsCarriers;

/*
 * 課金方法案内ダイアログ
 */
public class BillingInfoDialog extends MessageDialogBase
{
	public static final String TAG = "BillingInfoDialog";
	
	private String title;
	private String message;
	
	//コンストラクタ（キャリア付き）
	public BillingInfoDialog(TelecomsCarriers mCarriers) {
		title = AuthTextManager.get().getBillingInfoTitle();
		//KDDIの時は、au、Google walletの順に表示
		if(mCarriers == TelecomsCarriers.KDDI){
			message = AuthTextManager.get().getBillingInfoAu() +
				AuthTextManager.get().getBillingInfoGooglewallet();
		}
		//Docomoの時は、docomo、Google walletの順に表示
		else if(mCarriers == TelecomsCarriers.DOCOMO){
			message = AuthTextManager.get().getBillingInfoDocomo() +
				AuthTextManager.get().getBillingInfoGooglewallet();
		}
		else{
			message = AuthTextManager.get().getBillingInfoGooglewallet();
		}
	}
	
	//コンストラクタ（キャリアなし、独自テキスト定義の場合）
	public BillingInfoDialog(String newTitle, String newMessage){
		title   = newTitle;
		message = newMessage;
	}
	
	//タイトルの取得
	@Override
	protected String getDialogTitle() {
		return title;
	}

	//メッセージの取得
	@Override
	protected String getDialogMessage() {
		return message;
	}

	//OKボタンの文言取得
	@Override
	protected String getPositiveButtonLabel(){
		return null;
	}
	
	//NOボタンの文言取得
	@Override
	protected String getNegativeButtonLabel(){
		return null;
	}
}
