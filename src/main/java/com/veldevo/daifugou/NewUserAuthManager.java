/*
 * Runs the flow in which a user picks how to access the game: as a carrier member, by carrier
 * registration, by a Google Play subscription or as free play. initialize ties the singleton to an
 * activity and handler, sets up BsTableGamesAuth3 and starts BillingManager. Later calls show a
 * selection dialog built for the phone's carrier, whose buttons report the choice through
 * OnAuthSelectDialogListener and record the carrier id and any receipt through setCarrier.
 * googlebillingflag is set to 2 while a choice is being handled and back to 1 when it ends.
 * initialize must run before any dialog, because the dialogs use the stored activity and handler.
 */
package com.veldevo.daifugou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsTableGamesAuth3;
import com.veldevo.googleplay.billing.data.BillingReceipt;
import com.veldevo.googleplay.billing.listener.BillingHelperStartupListener;
import com.veldevo.googleplay.billing.listener.BillingResultListener;
import com.veldevo.googleplay.billing.manager.BillingManager;
import com.veldevo.googleplay.billing.manager.PurchaseType;
import com.veldevo.googleplay.device.DeviceInfoManager;
import com.veldevo.googleplay.device.TelecomsCarriers;
import com.veldevo.googleplay.util.Logger;

/**
 * Used through the static instance returned by get(), so every field below is shared by all
 * callers.
 */
public class NewUserAuthManager {

	/**
	 * Log tag used by every Logger call in this class.
	 */
	public static final String TAG = "AuthSelectDialog";

	
	private final static NewUserAuthManager self = new NewUserAuthManager();
	private Activity mActivity = null;
	private Handler mHandler = null;
	/**
	 * Stays 0 until the first choice finishes and is read through getGoogleBillingFinished.
	 * Listener callbacks run while it is 2, so code polling it can tell that a choice is still
	 * being processed.
	 */
	private int googlebillingflag = 0; // 1:終了 2:キャリア処理中
	/**
	 * Set by the BillingManager setup callback. onActivityResult ignores results until it is true.
	 */
	private boolean billingSetupFinished = false; // billing 初期化完了フラグ
	/**
	 * Set when BillingManager reports the subscription state at startup, and exposed through
	 * isStartReceiptCheckFinished.
	 */
	private boolean startReceiptCheckFinished = false; // 起動チェックの完了フラグ
	/**
	 * Listener for doMember, doMemberDocomo, doRegist and doFreePlay. It is separate from the
	 * listener passed to showAuthDialog.
	 */
	private OnAuthSelectDialogListener onAuthListener = null;

	public static NewUserAuthManager get(){
		return self;
	}
	
	/**
	 * Both flags are reset so that a repeat call waits for fresh billing callbacks. The texts are
	 * loaded before BillingManager starts. The HTTP carrier id starts at 23 and is replaced by
	 * BsTableGamesAuth3's carrier id when that is non-zero; for example, a carrier id of 20 leaves
	 * BsHttp at 20.
	 */
	public void initialize(Activity activity, Handler handler, String billingNotesUrl){
		mActivity = activity;
		mHandler = handler;
		billingSetupFinished = false;
		startReceiptCheckFinished = false;

		setLogEnable(true);

		NewUserAuthConfig.initialize(activity);
		
		BsHttp.get().setCarrierId(23);
		
		BsTableGamesAuth3.get().init(mActivity, R.layout.news, R.id.news_view);
		BsTableGamesAuth3.get().setUUID(UserDataManager.get().getAndroidUUID());
        // 携帯キャリア取得
        if( BsTableGamesAuth3.get().getCarrierID() != 0 ) {
            BsHttp.get().setCarrierId(BsTableGamesAuth3.get().getCarrierID());
        }

		// Closing the carrier web view resets the carrier to 0 with an empty receipt.
		BsTableGamesAuth3.get().setCarrierWebViewEventListener(new BsTableGamesAuth3.CarrierWebViewEventListener() {
			@Override
			public void onCancel() {
				setCarrier(0, "");
			}
		});
		
		BillingManager.get().initialize(mActivity, mHandler, NewUserAuthConfig.Base64EncodedPublicKey, NewUserAuthConfig.SubscriptionItemName, billingNotesUrl,
				new BillingHelperStartupListener(){			
					@Override
					public void onSubscriptionState(int subscriptionState, long startTime) {						
						startReceiptCheckFinished = true;
						if( BillingManager.get().getReceiptData() != null ){
							// 定期購読商品を購入済みの場合は強制的にフリープレイ
							int carrier = BsTableGamesAuth3.get().getCarrierID();
							// A receipt found at startup switches the carrier to 23 with that
							// receipt. Carriers 20 and 21, the ids doMember uses for DOCOMO and
							// KDDI, keep their setting.
							if( carrier != 20 && carrier != 21 ){								
								// Calls setUseCarrier directly rather than setCarrier, so the
								// BsHttp carrier id and the UID are left unchanged.
								BsTableGamesAuth3.get().setUseCarrier(23, BillingManager.get().getReceiptData().toJsonString(), true);
								
							}
						}
					}
					@Override
					public void onIabHelperSetupFinished() {
						billingSetupFinished = true;
					}					
		});
		

	}
	
	public void onDestroy(){
		BillingManager.get().release();
	}

	/**
	 * Returns false, meaning the result was not consumed, until billing setup has finished. After
	 * that it returns whatever BillingManager.handleActivityResult returns.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if( billingSetupFinished == false ){
			return false;
		}
		return BillingManager.get().handleActivityResult(requestCode, resultCode, data);
	}

	
	public boolean isStartReceiptCheckFinished(){
		return startReceiptCheckFinished;
	}
	/**
	 * Builds the dialog inside a handler post, and reads the carrier when the post runs rather
	 * than when this method is called. If the selection dialog is already open, nothing new
	 * appears, because showRegistDialog only builds a dialog while mRegistDialog is null.
	 */
	public void showAuthDialog(OnAuthSelectDialogListener listener, OnGoogleBillingCompletedListener completedListener, boolean visibleTrialButton){
		final OnAuthSelectDialogListener fListener = listener;
		final OnGoogleBillingCompletedListener fCompletedListener = completedListener;
		mHandler.post(new Runnable() {
			synchronized public void run(){
				final TelecomsCarriers carrierId = DeviceInfoManager.get().getTelecomsCarrier(mActivity);
				NewUserAuthManager.this.showRegistDialog(carrierId, fListener, fCompletedListener);								
			}
		});
	}
	
    public int getGoogleBillingFinished() {
    	return googlebillingflag;
    }
    
    public void setGoogleBillingFinished(int googlebillingFinished) {
    	googlebillingflag = googlebillingFinished;
    }
    
    public boolean isSubscriptionItemPurchased(){
    	return BillingManager.get().isSubscriptionItemPurchased();
    }
    
    public void setLogEnable(boolean enable){
		Logger.setEnable(enable);
		BillingManager.get().setLogEnable(enable);
    }
    
    private boolean isShowExInfo = true;

    public void setAuthListener(OnAuthSelectDialogListener listener){
    	onAuthListener = listener;
    }

    /**
     * Returns at once, with no callback and no flag change, when the carrier is unknown. Otherwise
     * it maps DOCOMO to 20, KDDI to 21, SOFTBANK to 23 and any other carrier to 0. For example, a
     * KDDI phone calls setCarrier(21, "") and then fires onMEMBER while the flag is 2.
     */
    public void doMember(){
        // 携帯キャリア取得
        TelecomsCarriers carrierId = DeviceInfoManager.get().getTelecomsCarrier(mActivity);
    	if (carrierId == TelecomsCarriers.UNKNOWN) {
    		return;
    	}
    	if( Logger.isEnable() ){
    		Logger.info(TAG, "call doMember()");
    	}
    	googlebillingflag = 2;
        int tgCarrierId = 0;
        if (carrierId == TelecomsCarriers.DOCOMO) {
            tgCarrierId = 20;
        }else if (carrierId == TelecomsCarriers.KDDI) {
            tgCarrierId = 21;
        }else if (carrierId == TelecomsCarriers.SOFTBANK){
            tgCarrierId = 23;
        }
		setCarrier(tgCarrierId, "");
		if( onAuthListener != null ){
			onAuthListener.onMEMBER();
		}
		googlebillingflag = 1;
    }
    
    /**
     * Same as doMember, but always uses carrier 20 without checking the device carrier.
     */
    public void doMemberDocomo(){
		if( Logger.isEnable() ){
			Logger.info(TAG, "call doMemberDocomo()");
		}

		googlebillingflag = 2;
		setCarrier(20, "");
		if( onAuthListener != null ){
			onAuthListener.onMEMBER();
		}
		googlebillingflag = 1;
    }
    
   	/**
   	 * Fires onCARRIER_REG only on DOCOMO or KDDI phones; other carriers get no callback and no
   	 * flag change. Unlike doMember, it does not call setCarrier.
   	 */
   	public void doRegist(OnGoogleBillingCompletedListener listener){
		TelecomsCarriers carrierId = DeviceInfoManager.get().getTelecomsCarrier(mActivity);

		if( Logger.isEnable() ){
			Logger.info(TAG, "call doRegit()");
		}

		// キャリア　docomo / au の場合に処理
    	if( carrierId == TelecomsCarriers.DOCOMO 
    			|| carrierId == TelecomsCarriers.KDDI )
    	{
    		googlebillingflag = 2;
   			if( onAuthListener != null ){
   				onAuthListener.onCARRIER_REG();
   			}
   			googlebillingflag = 1;    		
    	}
    }

    /**
     * Uses carrier 23 with an empty receipt. The flag goes straight to 1 without passing through
     * 2.
     */
    public void doFreePlay(){
		setCarrier(23, "");
		if( onAuthListener != null ){
			onAuthListener.onFREEPLAY();
		}
		googlebillingflag = 1;
    }

	/**
	 * Shows the dialog from a handler post, with a fixed title and no buttons. Because it is
	 * cancelable, the back key closes it.
	 */
	private void showMessageDialog(String message){
		final String finalMessage = message;
		mHandler.post(new Runnable() {
			public void run(){
				final AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
				bld.setTitle(mActivity.getString(R.string.dialog_title)); //setTitle
				bld.setMessage(finalMessage); //setMessage
				bld.setCancelable(true);  //キャンセルできるように
				bld.show();
			}			
		});		
	}

	/**
	 * When the subscription is already owned, it records carrier 23 with the stored receipt,
	 * notifies the listener before showing the already-purchased message, and starts no purchase.
	 * Otherwise it hands over to billingStart.
	 */
	private void billingCheck(OnGoogleBillingCompletedListener completedListener){
		final OnGoogleBillingCompletedListener listener = completedListener;

		// 定期購読商品の購入チェック
		if( BillingManager.get().isSubscriptionItemPurchased() == true ){

			setCarrier(23, BillingManager.get().getReceiptData().toJsonString());

			// 購入済みの場合にはメッセージを表示
			if( listener != null ){
				listener.onSucceeded(BillingManager.get().getReceiptData());
			}
			showMessageDialog(mActivity.getString(R.string.dialog_message_item_purchased));

		}else{
			// 未購入の場合は購入処理を開始
			billingStart(listener);
		}
	}

	/**
	 * 購入開始
	 */
	private void billingStart(OnGoogleBillingCompletedListener completedListener){
		// Each purchase outcome is reported back through this listener. onFailed and onCanceled
		// both call listener.onFailed, so callers see the same result for either.
		final OnGoogleBillingCompletedListener listener = completedListener;

		// アイテム購入
		BillingManager.get().requestBuy(PurchaseType.Subscription, NewUserAuthConfig.SubscriptionItemName, new BillingResultListener(){
			@Override
			public void onCompleted(BillingReceipt receipt) {
				if( receipt != null ){
					Logger.info(TAG, "BillingManager onCompleted() receipt=" + receipt.toString());
				}					
				// A null receipt is stored as an empty string, but onSucceeded still receives the
				// null receipt.
				String receiptData = (receipt != null) ? receipt.toJsonString() : "";						
				setCarrier(23, receiptData);
				googlebillingflag = 1;

				if( listener != null ){
					listener.onSucceeded(receipt);
				}
			}
			@Override
			public void onNeedRestore() {
				// Only logs; it changes neither the flag nor the listener.
				if( Logger.isEnable() ){
					Logger.error(TAG, "BillingManager onNeedRestore()");						
				}

			}
			@Override
			public void onFailed() {
				if( Logger.isEnable() ){
					Logger.error(TAG, "BillingManager onFailed()");						
				}
				
				if( listener != null ){
					listener.onFailed();
				}
				googlebillingflag = 1;
			}
			@Override
			public void onCanceled() {
				if( Logger.isEnable() ){
					Logger.error(TAG, "BillingManager onCanceled()");						
				}
				// A user cancel is reported to the listener in the same way as a failure.
				if( listener != null ){
					listener.onFailed();
				}
				googlebillingflag = 1;
			}
		});					
	}
	
	/**
	 * Each choice path in this class switches carrier through here. BsHttp and BsTableGamesAuth3
	 * get the same id, and the UID is cleared before setUseCarrier receives the receipt, which is
	 * an empty string when there is none.
	 */
	private void setCarrier(int carrier, String receipt){
		BsHttp.get().setCarrierId(carrier);
		BsTableGamesAuth3.get().setUID("");
		BsTableGamesAuth3.get().setUseCarrier(carrier, receipt, true);
	}
	
    /**
     * Non-null while the selection dialog exists. It also serves as the guard that stops a second
     * dialog from being built.
     */
    private AlertDialog mRegistDialog = null;
    /**
     * Receives onCANCEL from either close method, then is cleared. This means onCANCEL goes out at
     * most once per listener stored by showRegistDialog.
     */
    private OnAuthSelectDialogListener mDialogListener = null;
    /**
     * Builds and shows the dialog only when none exists. A repeat call while it is open keeps the
     * first listeners and carrier.
     */
    private void showRegistDialog(TelecomsCarriers carrierId, OnAuthSelectDialogListener listener, OnGoogleBillingCompletedListener completedListener) {
    	
		if( mRegistDialog == null ) {
			FrameLayout content = (FrameLayout)
					((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.regist_select, null, false);
			
			AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
			mRegistDialog = bld.setView(content).create();
			
			mDialogListener = listener;
			
			final OnAuthSelectDialogListener fListener = listener;
			final OnGoogleBillingCompletedListener fCompletedListener = completedListener;
			final TelecomsCarriers carrier = carrierId;
			
			//情報
			ImageButton infoBtn = (ImageButton) content.findViewById(R.id.info_button);
			infoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//info
					showRegistInfoDialog(fListener, fCompletedListener, carrier);
					// Opens the info dialog first and closes this one without a cancel.
					// mDialogListener therefore survives, so closing the info dialog can still
					// send onCANCEL.
					closeRegistDialog(false);
				}
			});
			
			//GoogleWallet
			ImageButton walletBtn = (ImageButton) content.findViewById(R.id.googlewallet_button);
			walletBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					googleWalletEvent(fListener, fCompletedListener);
					closeRegistDialog(false);
				}
			});

            //StartCarrier
            ImageButton carrierBtn = (ImageButton) content.findViewById(R.id.carrier_button_au);
            // carrierBtn starts as the au button. DOCOMO hides smartpass and au and switches to
            // the docomo button; KDDI hides smartpass and docomo. Any other carrier hides all
            // three carrier buttons and login, and the listener is then set on the hidden au
            // button.
            if(carrier==TelecomsCarriers.DOCOMO){
                content.findViewById(R.id.smartpass_button).setVisibility(View.GONE);
                content.findViewById(R.id.carrier_button_au).setVisibility(View.GONE);
                carrierBtn = (ImageButton) content.findViewById(R.id.carrier_button_docomo);
            }else if (carrier==TelecomsCarriers.KDDI){
                content.findViewById(R.id.carrier_button_docomo).setVisibility(View.GONE);
                content.findViewById(R.id.smartpass_button).setVisibility(View.GONE);
                carrierBtn = (ImageButton) content.findViewById(R.id.carrier_button_au);
			}else{
                content.findViewById(R.id.smartpass_button).setVisibility(View.GONE);
                content.findViewById(R.id.carrier_button_au).setVisibility(View.GONE);
                content.findViewById(R.id.carrier_button_docomo).setVisibility(View.GONE);
				content.findViewById(R.id.login_button).setVisibility(View.GONE);
			}
			
			carrierBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.info(TAG, "call carrierListener");
					// The flag is 2 only while onCARRIER_REG runs.
					googlebillingflag = 2;
					if( fListener != null ){
						fListener.onCARRIER_REG();						
					}
					googlebillingflag = 1;
					closeRegistDialog(false);
				}
			});
			
			//携帯会員ログイン
			ImageButton login_button = (ImageButton) content.findViewById(R.id.login_button);
			// Other carriers keep the layout's default image, and their login button is hidden
			// above.
			if( carrier == TelecomsCarriers.DOCOMO){
				login_button.setImageResource(R.drawable.regist_text_login_docomo);
			}else if( carrier == TelecomsCarriers.KDDI ){
				login_button.setImageResource(R.drawable.regist_text_login_au);
			}
			login_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.info(TAG, "call carrierListener");
					// doMember reports to onAuthListener, not fListener, and reads the device
					// carrier again.
					doMember();
					closeRegistDialog(false);
				}
			});

			//Close
			ImageButton closeButton = (ImageButton) content.findViewById(R.id.closeButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both the close button and a dialog cancel count as a user cancel and send
					// onCANCEL.
					closeRegistDialog(true);
				}
			});
			
			//Cancel
			mRegistDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if( Logger.isEnable() ){
						Logger.info(TAG, "call cancelListener");
					}
					closeRegistDialog(true);
				}
			});
			
			mRegistDialog.show();				
		}
	}
	
	/**
	 * Does nothing when no dialog is open. dismiss does not trigger the cancel listener, so a
	 * close with canceled set to true sends only one onCANCEL.
	 */
	public void closeRegistDialog(boolean canceled) {
		if( mRegistDialog != null){
			if( canceled && mDialogListener != null) {
				mDialogListener.onCANCEL();
				mDialogListener = null;
			}
			mRegistDialog.dismiss();
			mRegistDialog = null;
		}
	}
	
	private AlertDialog mInfoDialog = null;
	/**
	 * Like the selection dialog, it is built only when none exists. Its button callbacks use the
	 * listener argument, but cancel notices go through mDialogListener.
	 */
	private void showRegistInfoDialog(OnAuthSelectDialogListener listener, OnGoogleBillingCompletedListener completedListener, TelecomsCarriers carrier) {

		//フリープレイInfo
		if( Logger.isEnable() ){
			Logger.info(TAG, "call infoListener");
		}
		if( mInfoDialog == null ) {
			FrameLayout layoutInfo = (FrameLayout)
					((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.regist_select_info, null, false);
			mInfoDialog = new AlertDialog.Builder(mActivity).setView(layoutInfo).create();
			
			//Start Carrier
			ImageButton carrierButton = (ImageButton) layoutInfo.findViewById(R.id.carrier_button_au);
			// DOCOMO keeps only the docomo button, and KDDI keeps the au button. Other carriers
			// lose every carrier button and the carrier text. The smartpass items are hidden in
			// all three cases.
			if(carrier==TelecomsCarriers.DOCOMO){
				layoutInfo.findViewById(R.id.smartpass_info).setVisibility(View.GONE);
				layoutInfo.findViewById(R.id.smartpass_button).setVisibility(View.GONE);
				layoutInfo.findViewById(R.id.carrier_button_au).setVisibility(View.GONE);
				carrierButton = (ImageButton) layoutInfo.findViewById(R.id.carrier_button_docomo);
			}else if (carrier==TelecomsCarriers.KDDI){
				layoutInfo.findViewById(R.id.smartpass_info).setVisibility(View.GONE);
				layoutInfo.findViewById(R.id.smartpass_button).setVisibility(View.GONE);
				layoutInfo.findViewById(R.id.carrier_button_docomo).setVisibility(View.GONE);
			}else{
				layoutInfo.findViewById(R.id.smartpass_info).setVisibility(View.GONE);
				layoutInfo.findViewById(R.id.smartpass_button).setVisibility(View.GONE);
				layoutInfo.findViewById(R.id.carrier_button_au).setVisibility(View.GONE);
				layoutInfo.findViewById(R.id.carrier_button_docomo).setVisibility(View.GONE);
				layoutInfo.findViewById(R.id.carrier_info).setVisibility(View.GONE);
			}
			
			//Close
			ImageButton closeInfoButton = (ImageButton) layoutInfo.findViewById(R.id.closeInfoButton);
			closeInfoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRegistInfoDialog(true);
				}
			});
			
			//GoogleWallet
			ImageButton walletButton = (ImageButton) layoutInfo.findViewById(R.id.googlewallet_button);
			walletButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					googleWalletEvent(listener, completedListener);
					closeRegistInfoDialog(false);					
				}
			});
			
			// Smart Pass
			if( carrier == TelecomsCarriers.KDDI ){
				// The listener is attached only on KDDI phones.
				ImageButton smartPassButton = (ImageButton) layoutInfo.findViewById(R.id.smartpass_button);
				smartPassButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Logger.info(TAG, "call smartpassListener");
						if( listener != null ){
							listener.onSMARTPASS_REG();
						}
						closeRegistInfoDialog(false);
					}
				});
			}
			
			//Start Carrier
			carrierButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.info(TAG, "call carrierListener");
					googlebillingflag = 2;
					if( listener != null ){
						listener.onCARRIER_REG();
					}
					googlebillingflag = 1;
					closeRegistInfoDialog(false);
				}
			});
			
			//Cancel
			mInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					if( Logger.isEnable() ){
						Logger.info(TAG, "call cancelListener");
					}
					closeRegistInfoDialog(true);
				}
			});
			
			//BackKey
			mInfoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Closes on the back key's down event. It returns true for every key, so the
					// dialog's default key handling, including its own back-key cancel, never
					// runs.
					if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK )){
						closeRegistInfoDialog(true);
					}
					return true;
				}
			});
			
			// A touch outside the dialog cancels it, which reaches closeRegistInfoDialog(true)
			// through the cancel listener.
			mInfoDialog.setCanceledOnTouchOutside(true);
			mInfoDialog.show();
		}
	}
	
	/**
	 * Sends onCANCEL through the listener stored by showRegistDialog. It fires only if that
	 * listener has not already been cleared.
	 */
	public void closeRegistInfoDialog(boolean canceled) {
		if( mInfoDialog != null ) {
			if( canceled && mDialogListener != null) {
				mDialogListener.onCANCEL();
				mDialogListener = null;
			}
			mInfoDialog.dismiss();
			mInfoDialog = null;
		}
	}
	
	/**
	 * Sends onGOOGLEPLAY_REG before any check, then sets the flag to 2. If the subscription is
	 * owned, it records carrier 23 with the receipt JSON, or an empty string for a null receipt,
	 * and reports success. Otherwise, a device without subscription support gets a message. A
	 * supported device goes on to billingCheck, where the flag stays 2 until a billing callback
	 * sets it to 1.
	 */
	private void googleWalletEvent(final OnAuthSelectDialogListener listener, final OnGoogleBillingCompletedListener completedListener){
		
		if( listener != null ){
			listener.onGOOGLEPLAY_REG();
		}
		googlebillingflag = 2;
		// 既に定期購読商品を購入している場合はフリープレイ
		if( BillingManager.get().isSubscriptionItemPurchased() == true ){
			// 定期購読商品を購入済みの場合は強制的にフリープレイ					    			
			BillingReceipt receipt = BillingManager.get().getReceiptData();
			String receiptData = "";
							
			if( receipt != null ){
				receiptData = receipt.toJsonString();
			}

			setCarrier(23, receiptData);
			googlebillingflag = 1;

			// 購入完了通知
			if( completedListener != null ){
				completedListener.onSucceeded(receipt);
			}
		}else{
								
			if( Logger.isEnable() ){
				Logger.info(TAG, "call googleWalletListener");
			}

		    // 端末が対応していない場合はメッセージを表示											    
			if (BillingManager.get().isSubscriptionsSupported() == true) {

				if( Logger.isEnable() ){
					Logger.info(TAG, "SubscriptionsSupported() true.");
				}

				// 購入処理
				billingCheck(completedListener);
				
			}else{
				if( Logger.isEnable() ){
					Logger.info(TAG, "SubscriptionsSupported() false.");
				}

				showMessageDialog(mActivity.getString(R.string.dialog_message_subscriptions_not_supported));
				
			    googlebillingflag = 1;									    
			}
		}
	}	
}
