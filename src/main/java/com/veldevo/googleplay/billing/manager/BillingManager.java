/*
 * Keeps one shared billing session for an Activity. initialize checks store support and finds the
 * owned subscription on a worker thread, then publishes the results through the Handler.
 * requestBuy opens the purchase screen, and handleActivityResult turns its result into a single
 * listener callback. The setup flags, the owned receipt and the pending listener are fields shared
 * by these calls. requestBuy therefore fails until the handler has run the setup post. Only one
 * purchase can be pending at a time, because a later requestBuy replaces resultListener.
 */
package com.veldevo.googleplay.billing.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.veldevo.googleplay.billing.data.BillingReceipt;
import com.veldevo.googleplay.billing.listener.BillingHelperStartupListener;
import com.veldevo.googleplay.billing.listener.BillingResultListener;
import com.veldevo.googleplay.util.Logger;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

import standin.PlayStore;

/**
 * <p>Google Playのアプリ内課金(定期購読)を扱うクラス</p>
 * <p>ストアに接続して所持している定期購読を読み、購入画面の起動と結果の受け取りを行う。</p>
 * <p>レシートの正当性はレシートを受け取るサーバー側で確認する。</p>
 */
public class BillingManager {

	private static final String TAG = "BillingManager";

	// 購入画面のリクエストコード
	private static final int REQUEST_CODE = 10001;

	/**
	 * The single instance is created eagerly and get returns it; the private constructor stops any
	 * other instance from being made.
	 */
	private static final BillingManager self = new BillingManager();

	boolean isDebug = false;				//!< ログ出力
	String consumableItemMessage = null;	//!< 消費型アイテム購入時のサーバー応答
	String message = null;					//!< 課金の注意事項メッセージ

	private Activity activity = null;
	private Handler handler = null;
	private boolean setupDone = false;					//!< ストア接続済み
	private boolean subscriptionsSupported = false;	//!< 定期購読に対応
	private BillingReceipt receipt = null;				//!< 所持している定期購読のレシート
	private BillingResultListener resultListener = null;	//!< 購入処理中のリスナー
	private PurchaseType purchaseType = null;			//!< 購入処理中の種類
	private BillingReceipt purchasedReceipt = null;	//!< 購入処理で得たレシート

	private BillingManager(){
	}

	public static BillingManager get(){
		return self;
	}

	public void setLogEnable(boolean enable){
		isDebug = enable;
	}

	/**
	 * <p>ストアに接続して所持している定期購読を読み、handler上でlistenerに通知する。</p>
	 * <p>その後billingNotesUrlから課金の注意事項メッセージを読む。</p>
	 *
	 * @param base64PublicKey	Google Play の公開鍵(渡されたまま。レシートはサーバーで確認する)
	 */
	public void initialize(Activity activity, final Handler handler, String base64PublicKey, final String subscriptionSku,
			final String billingNotesUrl, final BillingHelperStartupListener listener){
		this.activity = activity;
		this.handler = handler;
		// Clearing state first means requestBuy fails and getReceiptData returns null until this
		// setup's post has run.
		setupDone = false;
		receipt = null;
		resultListener = null;

		new Thread(() -> {
			// Subscriptions are checked only when in-app billing answers OK; otherwise both flags
			// end up false.
			boolean supported = PlayStore.isBillingSupported(itemType(PurchaseType.Consumable)) == PlayStore.BILLING_RESPONSE_RESULT_OK;
			boolean subsSupported = supported
					&& PlayStore.isBillingSupported(itemType(PurchaseType.Subscription)) == PlayStore.BILLING_RESPONSE_RESULT_OK;
			BillingReceipt owned = null;
			if( subsSupported ){
				// If several purchases match the SKU, the last one in the list is kept. Records
				// that fail to parse are skipped.
				for( String data : PlayStore.getPurchases(itemType(PurchaseType.Subscription)) ){
					try{
						BillingReceipt r = new BillingReceipt(PurchaseType.Subscription, data);
						if( r.getProductId().equals(subscriptionSku) ){
							owned = r;
						}
					}catch(JSONException e){
						if( isDebug ){
							Logger.error(TAG, "[BillingAndroid] purchase data JSONException e = " + e);
						}
					}
				}
			}
			final BillingReceipt fOwned = owned;
			// Results are gathered on the worker thread but assigned inside the post, so the
			// fields change, and the listener is called, on the handler's thread.
			handler.post(() -> {
				setupDone = supported;
				subscriptionsSupported = subsSupported;
				receipt = fOwned;
				if( isDebug ){
					Logger.info(TAG, "[BillingAndroid] setup finished supported = " + supported + " receipt = " + (fOwned != null));
				}
				listener.onIabHelperSetupFinished();
				if( fOwned != null ){
					listener.onSubscriptionState(fOwned.getPurchaseState().getCode(), fOwned.getPurchaseTime());
				}else{
					// Without a matching receipt the listener still gets a state: UNKNOWN's code
					// with time 0.
					listener.onSubscriptionState(PurchaseState.UNKNOWN.getCode(), 0);
				}
			});
			// The notes are read after the post is queued, so the listener may run before message
			// is set.
			readBillingNotes(billingNotesUrl);
		}).start();
	}

	// 課金の注意事項メッセージの取得(BillingNotesResponseHandlerがmessageに保持する)
	private void readBillingNotes(String url){
		HttpClient client = new DefaultHttpClient();
		try{
			client.execute(new HttpGet(url), new BillingNotesResponseHandler(this));
		}catch(IOException e){
			if( isDebug ){
				Logger.error(TAG, "[BillingAndroid] billing notes IOException e = " + e);
			}
		}finally{
			// The connection manager is shut down whether the request succeeded or threw.
			client.getConnectionManager().shutdown();
		}
	}

	public BillingReceipt getReceiptData(){
		return receipt;
	}

	public boolean isSubscriptionItemPurchased(){
		return receipt != null && receipt.getPurchaseState() == PurchaseState.PURCHASED;
	}

	public boolean isSubscriptionsSupported(){
		return subscriptionsSupported;
	}

	/**
	 * <p>購入画面を起動する。結果はhandleActivityResultで受け取り、listenerに通知する。</p>
	 */
	public void requestBuy(PurchaseType type, String sku, BillingResultListener listener){
		// A subscription buy needs both setup and subscription support; an in-app buy needs only
		// setup.
		if( !setupDone || (type == PurchaseType.Subscription && !subscriptionsSupported) ){
			listener.onFailed();
			return;
		}
		Bundle buy = PlayStore.getBuyIntent(activity.getPackageName(), sku, itemType(type));
		int response = buy.getInt(PlayStore.RESPONSE_CODE);
		if( isDebug ){
			Logger.info(TAG, "[BillingAndroid] requestBuy sku = " + sku + " response = " + response);
		}
		// An item that is already owned goes to onNeedRestore before the general non-OK check, so
		// it is not reported as a failure.
		if( response == PlayStore.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ){
			listener.onNeedRestore();
			return;
		}
		if( response != PlayStore.BILLING_RESPONSE_RESULT_OK ){
			listener.onFailed();
			return;
		}
		// The listener and type are stored only after the buy intent answers OK, so
		// handleActivityResult ignores results when no buy is pending.
		resultListener = listener;
		purchaseType = type;
		purchasedReceipt = null;
		activity.startActivityForResult((Intent)buy.getParcelable(PlayStore.BUY_INTENT), REQUEST_CODE);
	}

	/**
	 * <p>購入画面の結果を処理する。</p>
	 *
	 * @return 購入画面の結果だった場合はtrue
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
		// Returns false for other request codes, or when no buy is pending, so the caller can hand
		// the result elsewhere.
		if( requestCode != REQUEST_CODE || resultListener == null ){
			return false;
		}
		if( data == null ){
			sendTransactionFailed();
			return true;
		}
		// A missing response code counts as OK, so success then rests on resultCode and the
		// purchase data.
		int response = data.getIntExtra(PlayStore.RESPONSE_CODE, PlayStore.BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra(PlayStore.INAPP_PURCHASE_DATA);
		if( isDebug ){
			Logger.info(TAG, "[BillingAndroid] handleActivityResult resultCode = " + resultCode + " response = " + response);
		}
		if( resultCode == Activity.RESULT_OK && response == PlayStore.BILLING_RESPONSE_RESULT_OK && purchaseData != null ){
			try{
				purchasedReceipt = new BillingReceipt(purchaseType, purchaseData);
			}catch(JSONException e){
				sendTransactionFailed();
				return true;
			}
			// Only a subscription purchase replaces the owned receipt; a consumable's receipt
			// reaches only the listener.
			if( purchaseType == PurchaseType.Subscription ){
				receipt = purchasedReceipt;
			}
			sendTransactionCompleted();
		}else if( resultCode == Activity.RESULT_CANCELED || response == PlayStore.BILLING_RESPONSE_RESULT_USER_CANCELED ){
			final BillingResultListener listener = resultListener;
			resultListener = null;
			handler.post(listener::onCanceled);
		}else{
			sendTransactionFailed();
		}
		return true;
	}

	// 購入完了の通知
	void sendTransactionCompleted(){
		// The listener and receipt are copied before resultListener is cleared, so the posted
		// callback uses them even if a new buy starts first.
		final BillingResultListener listener = resultListener;
		final BillingReceipt r = purchasedReceipt;
		resultListener = null;
		if( listener != null ){
			handler.post(() -> listener.onCompleted(r));
		}
	}

	// 購入失敗の通知
	void sendTransactionFailed(){
		final BillingResultListener listener = resultListener;
		resultListener = null;
		if( listener != null ){
			handler.post(listener::onFailed);
		}
	}

	public void release(){
		setupDone = false;
		resultListener = null;
		activity = null;
	}

	// ストアの課金の種類
	private static String itemType(PurchaseType type){
		// Consumable, and any type other than Subscription, maps to inapp.
		return (type == PurchaseType.Subscription) ? "subs" : "inapp";
	}
}
