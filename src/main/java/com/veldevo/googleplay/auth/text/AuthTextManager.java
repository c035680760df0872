/*
 * Holds every user-facing string used by the auth dialogs in one eagerly created instance reached
 * through get(). Each text is a plain field with a getter and a setter, and all start as empty
 * strings, so nothing meaningful is shown until a caller sets them. Dialogs read these values when
 * they build their content, so a setter must run before the dialog in question is built or shown
 * to take effect.
 */
package com.veldevo.googleplay.auth.text;

/*
 * 利用者向けの文字列を保持するクラス
 */
public class AuthTextManager {
	
	//クラス名
	public static final String TAG = "TextManager";
	
	/**
	 * Created when the class is initialised; the private constructor leaves get() as the only way
	 * to reach it.
	 */
	private static final AuthTextManager instance = new AuthTextManager();
	
	private AuthTextManager(){
		
	}
	
	public static AuthTextManager get(){
		return instance;
	}
	
	//課金選択ダイアログのタイトル
	private String authSelectDialogTitle   = "";
	/**
	 * Read by AuthSelectDialog only when its dialog is first built; setting it afterwards does not
	 * change the reused dialog.
	 */
	public String getAuthSelectDialogTitle(){
		return authSelectDialogTitle;
	}
	/**
	 * Setters store whatever they get, null included; a null text later makes AuthSelectDialog
	 * keep the layout's own label and makes MessageDialogBase omit that part.
	 */
	public void setAuthSelectDialogTitle(String title){
		authSelectDialogTitle = title;
	}
	
	//課金選択ダイアログのメッセージ
	private String authSelectDialogMessage = "";
	/**
	 * Put into the selection dialog's text view only on first build, and only if the layout has
	 * that view.
	 */
	public String getAuthSelectDialogMessage(){
		return authSelectDialogMessage;
	}
	public void setAuthSelectDialogMessage(String message){
		authSelectDialogMessage = message;
	}
	
	//会員ボタン文言(auの時)
	private String authSelectDialogMemberAu = "";
	/**
	 * Used for the member button for every carrier other than UNKNOWN, SOFTBANK and DOCOMO.
	 */
	public String getAuthSelectDialogMemberAu(){
		return authSelectDialogMemberAu;
	}	
	public void setAuthSelectDialogMemberAu(String text){
		authSelectDialogMemberAu = text;
	}
	
	//会員ボタン文言(Docomoの時)
	private String authSelectDialogMemberDocomo = "";
	/**
	 * Replaces the au member label only when the carrier is DOCOMO.
	 */
	public String getAuthSelectDialogMemberDocomo(){
		return authSelectDialogMemberDocomo;
	}	
	public void setAuthSelectDialogMemberDocomo(String text){
		authSelectDialogMemberDocomo = text;
	}
	
	//キャリアボタン文言(auの時)
	private String authSelectDialogCarrierAu = "";
	public String getAuthSelectDialogCarrierAu(){
		return authSelectDialogCarrierAu;
	}	
	public void setAuthSelectDialogCarrierAu(String text){
		authSelectDialogCarrierAu = text;
	}
	
	//キャリアボタン文言(Docomoの時)
	private String authSelectDialogCarrierDocomo = "";
	public String getAuthSelectDialogCarrierDocomo(){
		return authSelectDialogCarrierDocomo;
	}	
	public void setAuthSelectDialogCarrierDocomo(String text){
		authSelectDialogCarrierDocomo = text;
	}
	
	//Google walletボタン文言
	private String authSelectDialogGooglewallet = "";
	public String getAuthSelectDialogGooglewallet(){
		return authSelectDialogGooglewallet;
	}	
	public void setAuthSelectDialogGooglewallet(String text){
		authSelectDialogGooglewallet = text;
	}
	
	//トライアルボタン文言
	private String authSelectDialogPlayTrial = "";
	/**
	 * Set as the trial button's text even when that button is hidden.
	 */
	public String getAuthSelectDialogPlayTrial(){
		return authSelectDialogPlayTrial;
	}	
	public void setAuthSelectDialogPlayTrial(String text){
		authSelectDialogPlayTrial = text;
	}
	
	//課金方法説明ダイアログのタイトル
	private String billingInfoTitle = "";
	/**
	 * Serves both as the carrier-based BillingInfoDialog title and as the label of the selection
	 * dialog's billing-info button.
	 */
	public String getBillingInfoTitle(){
		return billingInfoTitle;
	}
	public void setBillingInfoTitle(String text){
		billingInfoTitle = text;
	}
		
	//アバター無効時のダイアログ表示文字列
	private String avatarInvalidDialogMessage = "";
	public String getAvatarInvalidDialogMessage(){
		return avatarInvalidDialogMessage;
	}
	public void setAvatarInvalidDialogMessage(String text){
		avatarInvalidDialogMessage = text;
	}
	
	//アバター無効時のダイアログボタン文言
	private String avatarInvalidDialogButton = "";
	/**
	 * Empty by default, which makes AvatarInvalidDialog show no button at all until it is set,
	 * leaving cancel as the only way to close it.
	 */
	public String getAvatarInvalidDialogButton(){
		return avatarInvalidDialogButton;
	}
	public void setAvatarInvalidDialogButton(String text){
		avatarInvalidDialogButton = text;
	}
	
	//auの課金案内文言
	public String mBillingInfoAu = "";
	/**
	 * These three billing texts are public fields, unlike the rest, so they can also be written
	 * directly without the setters.
	 */
	public String getBillingInfoAu(){
		return mBillingInfoAu;
	}
	public void setBillingInfoAu(String text){
		mBillingInfoAu = text;
	}
	
	//docomoの課金案内文言
	public String mBillingInfoDocomo = "";
	public String getBillingInfoDocomo(){
		return mBillingInfoDocomo;
	}
	public void setBillingInfoDocomo(String text){
		mBillingInfoDocomo = text;
	}
	
	//Google wallet案内文言
	public String mBillingInfoGooglewallet = "";
	/**
	 * Appended after the au or docomo text, or used alone for other carriers, when
	 * BillingInfoDialog is built for a carrier.
	 */
	public String getBillingInfoGooglewallet(){
		return mBillingInfoGooglewallet;
	}
	public void setBillingInfoGooglewallet(String text){
		mBillingInfoGooglewallet = text;
	}

	//トライアル機能の説明
	private String trialInfoDialogMessage = "";
	public String getTrialInfoDialogMessage(){
		return trialInfoDialogMessage;
	}
	public void setTrialInfoDialogMessage(String text){
		trialInfoDialogMessage = text;
	}
	
	//トライアル機能説明のボタン文言
	private String trialInfoDialogButton = "";
	public String getTrialInfoDialogButton(){
		return trialInfoDialogButton;
	}
	public void setTrialInfoDialogButton(String text){
		trialInfoDialogButton = text;
	}
	
	//トライアル無効時のダイアログ表示文字列
	private String trialInvalidDialogMessage = "";
	public String getTrialInvalidDialogMessage(){
		return trialInvalidDialogMessage;
	}
	public void setTrialInvalidDialogMessage(String text){
		trialInvalidDialogMessage = text;
	}
	
	//トライアル無効時のポジティブボタン文言
	private String trialInvalidDialogPositiveButton = "";
	public String getTrialInvalidDialogPositiveButton(){
		return trialInvalidDialogPositiveButton;
	}
	public void setTrialInvalidDialogPositiveButton(String text){
		trialInvalidDialogPositiveButton = text;
	}

	//トライアル無効時のネガティブボタン文言
	private String trialInvalidDialogNegativeButton = "";
	/**
	 * Left empty, this removes the negative button from TrialInvalidDialog, leaving only the
	 * positive button and cancel.
	 */
	public String getTrialInvalidDialogNegativeButton(){
		return trialInvalidDialogNegativeButton;
	}
	public void setTrialInvalidDialogNegativeButton(String text){
		trialInvalidDialogNegativeButton = text;
	}
}
