/*
 * Builds, shows, re-shows and dismisses one payment-method selection dialog. Its content comes
 * from a caller-supplied layout and its texts from the shared AuthTextManager instance. showDialog
 * posts its work to the given Handler, builds the dialog on the first run and keeps it in the
 * dialog field, and later calls reuse that kept dialog. setupButton wires each button so that a
 * tap runs its action and then calls dismiss, while a cancel runs the cancel action instead.
 */
package com.veldevo.googleplay.auth.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldevo.googleplay.auth.layout.AuthSelectDialogLayoutIds;
import com.veldevo.googleplay.auth.text.AuthTextManager;
import com.veldevo.googleplay.device.TelecomsCarriers;

//課金選択ダイアログ
public class AuthSelectDialog
{
	/**
	 * Set on the first showDialog run and never cleared, so every later showDialog or
	 * showCreatedDialog call works on this same instance.
	 */
	private AlertDialog	dialog = null;

	//ダイアログの表示
	public void showDialog(
		final Context context, final Handler handler, final AuthSelectDialogLayoutIds layoutIds,
		final TelecomsCarriers carriers, final Runnable billingInfoAction,
		final Runnable memberAction, final Runnable carrierAction,
		final Runnable googlewalletAction, final Runnable trialAction,
		final Runnable cancelAction, final boolean trialButtonVisible
	){
		handler.post(new Runnable() {
			public void run() {
				//既存のダイアログがあり隠されている場合は、表示し直す
				if(dialog != null){
					if(! dialog.isShowing()){
						Button button = (Button)dialog.findViewById(layoutIds.getTrialButtonId());
						if(button != null){
							if(trialButtonVisible){
								button.setVisibility(View.VISIBLE);
							}else{
								button.setVisibility(View.GONE);
							}
						}
						dialog.show();
					}
					// Also returns when the dialog is already showing, so a repeat call neither
					// rebuilds nor stacks a second dialog.
					return;
				}

				//課金選択ダイアログのコンテントを作成
				View 	 	 view   = LayoutInflater.from(context).inflate(layoutIds.getMainLayoutId(), null);
				// If inflation yields null, all button setup is skipped and the null view is still
				// handed to the builder.
				if(view != null){
					//メッセージの設定
					TextView textView = (TextView)view.findViewById(layoutIds.getTextViewId());
					if(textView != null){
						textView.setText(AuthTextManager.get().getAuthSelectDialogMessage());
					}

					//課金方法案内ボタンの設定
					setupButton(view, layoutIds.getInfoButtonId(), true,
						AuthTextManager.get().getBillingInfoTitle(), billingInfoAction);

					//携帯キャリアボタンの設定
					if(carriers == TelecomsCarriers.UNKNOWN || carriers == TelecomsCarriers.SOFTBANK){
						// UNKNOWN and SOFTBANK hide the member and carrier buttons; passing enable
						// false also clears any click listener they had.
						setupButton(view, layoutIds.getMemberButtonId(), false, null, null);
						setupButton(view, layoutIds.getCarrierButtonId(), false, null, null);
					}
					else{
						// The au labels are the default and are overwritten only for DOCOMO, so
						// any carrier other than UNKNOWN, SOFTBANK or DOCOMO, such as KDDI, shows
						// the au texts.
						String memberLabel  = AuthTextManager.get().getAuthSelectDialogMemberAu();
						String carrierLabel = AuthTextManager.get().getAuthSelectDialogCarrierAu();
						if(carriers == TelecomsCarriers.DOCOMO){
							memberLabel  = AuthTextManager.get().getAuthSelectDialogMemberDocomo();
							carrierLabel = AuthTextManager.get().getAuthSelectDialogCarrierDocomo();
						}
						setupButton(view, layoutIds.getMemberButtonId(),  true, memberLabel,  memberAction);
						setupButton(view, layoutIds.getCarrierButtonId(), true, carrierLabel, carrierAction);
					}

					//Google walletのボタンの設定
					setupButton(view, layoutIds.getGooglewalletButtonId(), true,
						AuthTextManager.get().getAuthSelectDialogGooglewallet(), googlewalletAction);

					//トライアルボタンの設定
					setupButton(view, layoutIds.getTrialButtonId(), trialButtonVisible,
						AuthTextManager.get().getAuthSelectDialogPlayTrial(),trialAction);
				}

				//ダイアログの作成と表示
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(AuthTextManager.get().getAuthSelectDialogTitle());
				builder.setView(view);
				builder.setCancelable(true);
				// Runs only when the dialog is cancelled, which setCancelable allows; a button tap
				// closes through dismiss, which does not invoke this listener.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(cancelAction != null){
							cancelAction.run();
						}
					}
				});
				dialog = builder.create();
				dialog.show();
			}
		});
	}

	//ダイアログの再表示
	public void showCreatedDialog(final Handler handler)
	{
		handler.post(new Runnable(){
			public void run(){
				// Only re-shows a dialog built earlier by showDialog; before that first build it
				// does nothing.
				if((dialog != null) && (! dialog.isShowing())){
					dialog.show();
				}
			}
		});
	}

	//ダイアログの消失
	public void dismiss()
	{
		// Unlike the two show methods, this acts directly on the calling thread instead of posting
		// to a handler; every enabled button's tap ends here.
		if((dialog  != null) && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	//ダイアログ内ボタンの初期化
	private void setupButton(View view, int id, boolean enable, String mMessage, final Runnable	action)
	{
		Button button = (Button)view.findViewById(id);
		if(button != null){
			//Android 4.0以降
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				//ボタンの文字列を大文字表示しない
				button.setAllCaps(false);
			}

			//ボタン文言の設定
			if(mMessage != null){
				button.setText(mMessage);
			}

			//ボタンを押した時の処理
			if(enable){
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(action != null){
							action.run();
						}
						//ダイアログの消失
						dismiss();
					}
				});
			}else{
				// Disabled buttons are removed from the layout and lose any listener from an
				// earlier setup.
				button.setVisibility(View.GONE);
				button.setOnClickListener(null);
			}
		}
	}
}
