/*
 * Template for simple alert dialogs: subclasses supply a title, a message and two button labels,
 * and showDialog posts to the given Handler a task that builds and shows a fresh AlertDialog from
 * them on each call. Any of the four texts that is null or empty is left out, so a subclass drops
 * a button by returning null.
 */
package com.veldevo.googleplay.auth.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/*
 * メッセージダイアログ基底抽象クラス
 */
public abstract class MessageDialogBase {
	
	abstract protected String getDialogTitle();
	abstract protected String getDialogMessage();

	abstract protected String getPositiveButtonLabel();
	abstract protected String getNegativeButtonLabel();
	
	//メッセージボックスの表示
	public void showDialog(final Context context, final Handler handler, final Runnable OkAction)
	{
		// The single-action form passes no negative action and reuses OkAction as the cancel
		// action, so tapping the positive button and cancelling behave alike.
		showDialog(context, handler, OkAction, null,  OkAction);
	}

	//確認ダイアログの表示
	public void showDialog(final Context context, final Handler handler,
		final Runnable OkAction, final Runnable NoAction, final Runnable CancelAction)
	{
		handler.post(new Runnable(){
			// The getters are called when this posted task runs, not when showDialog is called, so
			// texts changed in between are picked up.
			public void run(){
				//確認ダイアログを作成する
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				//ダイアログの題名を設定
				String mTitle = getDialogTitle();
				if((mTitle != null) && (mTitle.length() > 0)){
					builder.setTitle(mTitle);
				}
				
				//ダイアログの表示メッセージを設定
				String mMessage = getDialogMessage();
				if((mMessage != null) && (mMessage.length() > 0)){
					builder.setMessage(mMessage);
				}
				
				//「はい」ボタンの時の処理
				String mPositiveButton = getPositiveButtonLabel();
				if(mPositiveButton != null && mPositiveButton.length() > 0){
					// A button tap closes the dialog without calling the cancel listener, so a
					// button action and CancelAction never both run for one closing.
					builder.setPositiveButton(mPositiveButton, new DialogInterface.OnClickListener() {
						//OKが選択された時の処理
						public void onClick(DialogInterface dialog, int which) {
							//タッチされた時の処理を実施させる
							if(OkAction != null){
								OkAction.run();
							}
						}
					});
				}
				
				//「いいえ」ボタンの時の処理
				String mNegativeButton = getNegativeButtonLabel();
				if(mNegativeButton != null && mNegativeButton.length() > 0){
					builder.setNegativeButton(mNegativeButton, new DialogInterface.OnClickListener() {
						//NOが選択された時の処理
						public void onClick(DialogInterface dialog, int which) {
							//タッチされた時の処理を実施させる
							if(NoAction != null){
								NoAction.run();
							}
						}
					});
				}
				
				//画面取り消しが可能とする
				builder.setCancelable(true);
				
				//メッセージボックスのキャンセル処理
				builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						//タッチされた時の処理を実施させる
						if(CancelAction != null){
							CancelAction.run();
						}
					}
				});
				
				//確認ダイアログの表示
				builder.show();
			}
		});
	}
}
