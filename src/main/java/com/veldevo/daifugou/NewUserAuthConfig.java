/*
 * Holds the Google Play subscription product id and public key that NewUserAuthManager passes to
 * BillingManager. It also copies the localized texts for the auth selection, billing info, avatar
 * and trial dialogs from the app's string resources into AuthTextManager.
 * NewUserAuthManager.initialize calls initialize before it starts billing, so the texts are loaded
 * first.
 */
package com.veldevo.daifugou;

import android.app.Activity;

import com.veldevo.googleplay.auth.text.AuthTextManager;

/**
 * Has only static members and is used without creating an instance.
 */
public class NewUserAuthConfig {

    // Googleplay Billing 設定
    // googleplay console に登録されていることを確認してください
    public static final String SubscriptionItemName = "daifugou_price_500"; // 定期購読商品ID

    // Base64 エンコードされた公開鍵
    // googleplayのリソース管理からコピーしたものに置き換える
    public static final String Base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";


    /**
     * Reads each text through Activity.getString, so the values follow the activity's current
     * resource configuration, such as its locale. Every setter runs on each call, so calling this
     * again reloads all nineteen texts from resources.
     */
    public static void initialize(Activity activity){
        // テキスト設定
        AuthTextManager atm = AuthTextManager.get();
        atm.setAuthSelectDialogTitle(activity.getString(R.string.auth_select_dialog_title));
        atm.setAuthSelectDialogMessage(activity.getString(R.string.auth_select_dialog_message));
        atm.setAuthSelectDialogMemberAu(activity.getString(R.string.auth_select_dialog_member_au));
        atm.setAuthSelectDialogMemberDocomo(activity.getString(R.string.auth_select_dialog_member_docomo));
        atm.setAuthSelectDialogCarrierAu(activity.getString(R.string.auth_select_dialog_carrier_au));
        atm.setAuthSelectDialogCarrierDocomo(activity.getString(R.string.auth_select_dialog_carrier_docomo));
        atm.setAuthSelectDialogGooglewallet(activity.getString(R.string.auth_select_dialog_googlewallet));
        atm.setAuthSelectDialogPlayTrial(activity.getString(R.string.auth_select_dialog_play_trial));
        atm.setBillingInfoTitle(activity.getString(R.string.billing_info_title));
        atm.setAvatarInvalidDialogMessage(activity.getString(R.string.avatar_invalid_dialog_message));
        atm.setAvatarInvalidDialogButton(activity.getString(R.string.avatar_invalid_dialog_button));
        atm.setBillingInfoAu(activity.getString(R.string.billing_info_au));
        atm.setBillingInfoDocomo(activity.getString(R.string.billing_info_docomo));
        atm.setBillingInfoGooglewallet(activity.getString(R.string.billing_info_googlewallet));
        atm.setTrialInfoDialogMessage(activity.getString(R.string.trial_info_dialog_message));
        atm.setTrialInfoDialogButton(activity.getString(R.string.trial_info_dialog_button));
        atm.setTrialInvalidDialogMessage(activity.getString(R.string.trial_invalid_dialog_message));
        atm.setTrialInvalidDialogPositiveButton(activity.getString(R.string.trial_invalid_dialog_positive_button));
        atm.setTrialInvalidDialogNegativeButton(activity.getString(R.string.trial_invalid_dialog_negative_button));
    }
}
