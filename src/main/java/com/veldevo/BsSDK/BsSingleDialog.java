/*
 * Builds and shows one Android AlertDialog at a time, by two paths. showSimpleDialogWithListener
 * takes its texts and Runnables directly, while doShowDialog reads state that setters stored
 * beforehand as item flags and text fields. Both paths call dismiss() first, build an
 * AlertDialog.Builder, and can inflate a layout registered through setLayout, filling its title,
 * message and button views in place of the builder's own. They then post showDialogTask to a
 * Handler, which creates and shows the dialog. In the doShowDialog path the user's choice is
 * stored in fields (button index, list index, touched view id, canceled flag) that callers read
 * through getters. The context is cast to Activity when the dialog is shown and when a parent view
 * is looked up.
 */
package com.veldevo.BsSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Of the SHOWTYPE values, only LIST, USERCUSTOM and SEEK add content in the switch of
 * doShowDialog. With MESSAGE, APPEND or NONE, the dialog shows only what the item flags enabled.
 */
public class BsSingleDialog {
	
	/** List標準（アイテムクリックで即時に閉じるタイプ）ダイアログ */
	public static final int SHOWTYPE_LIST = 0x00000000;
	/** Message標準（メッセージとOKボタンだけのタイプ）ダイアログ */
	public static final int SHOWTYPE_MESSAGE = 0x00000001;
	/** シークバー（音量調節）ダイアログ */
	public static final int SHOWTYPE_SEEK = 0x00000002;
	/** カスタム（独自のレイアウトを作成して使用するタイプ) ダイアログ */
	public static final int SHOWTYPE_USERCUSTOM = 0x00000003;
	/** List(追記型）ダイアログ */
	public static final int SHOWTYPE_APPEND = 0x00000004;
	/** 表示タイプ無効 */
	public static final int SHOWTYPE_NONE  = 0xffffffff;
	
	/**
	 * Read only when building a SHOWTYPE_USERCUSTOM dialog, and set together by
	 * setCustomDialogParams.
	 */
	private int customLayoutId;
	private BsCustomDialogParams[] customParams;
	/**
	 * Holds the radio button configured last by the custom-params loop; each loop pass overwrites
	 * it.
	 */
	private RadioButton radioButton;
	
	private int iconResId;
	private String titleText;
	private String messageText;
	private String positiveText;
	private String neutralText;
	private String negativeText;
	/**
	 * Index of the tapped list row. It stays -1 until a SHOWTYPE_LIST row is tapped and is reset
	 * to -1 by each doShowDialog.
	 */
	private int listItemIndex;
	private CharSequence[] listItems;
	
	/**
	 * Used only by doShowDialog, where it persists between calls; the simple path takes its own
	 * cancelable argument instead.
	 */
	private boolean cancelable = true;
	
	// 表示アイテム（アイテムの種類をフラグで表現）
	public static final int ITEM_NONE = 0x00000000;
	public static final int ITEM_TITLE = 0x00000001;
	public static final int ITEM_MESSAGE = 0x00000002;
	public static final int ITEM_ICON = 0x00000004;
	public static final int ITEM_BUTTON_POSITIVE = 0x00000008;
	public static final int ITEM_BUTTON_NEUTRAL = 0x00000010;
	public static final int ITEM_BUTTON_NEGATIVE = 0x00000020;
	public static final int ITEM_RADIO = 0x00000040;
	public static final int ITEM_CHECK = 0x00000080;
	public static final int ITEM_BUTTON = 0x00000200;
	public static final int ITEM_TEXT = 0x00000100;
	
	/**
	 * Setters OR bits into this field, and doShowDialog clears it once it has posted, so flags
	 * must be set again before every doShowDialog.
	 */
	private int itemFlags;
	/**
	 * View id of the touchable view tapped last in a custom dialog; 0 until one is tapped.
	 */
	private int customViewNum;
	/**
	 * Applies only to custom-layout touchables; a tap on a builder list row is closed by
	 * AlertDialog itself.
	 */
	private boolean dismissOnItemClick;
	private String dialogName;
	private int dialogGroup;
	private boolean canceled = false;
	private SeekBar volumeBar;
	private AudioManager audioManager;
	/**
	 * Mirrors the music stream volume once a seek dialog is built, replacing the constructor's 30.
	 */
	private int volumeLevel;
	private boolean volumeEnabled;
	/**
	 * autoDismissValid is cleared by cancelAutoDismiss, so a timer that is already running does
	 * nothing after a dismiss.
	 */
	private boolean autoDismissValid;
	private Runnable autoDismissTask;

	private int dialogType;
	
	/**
	 * Used for the positive button of an inflated layout, which does not close the dialog by
	 * itself, so it records the result and then calls dismiss().
	 */
	private View.OnClickListener positiveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			recordButtonResult(BsSingleDialog.GSBI_POSITIVE);
			dismiss();			
		}	
	};

	private View.OnClickListener negativeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			recordButtonResult(BsSingleDialog.GSBI_NEGATIVE);
			dismiss();			
		}	
	};
	
	private View.OnClickListener neutralClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			recordButtonResult(BsSingleDialog.GSBI_NEUTRAL);
			dismiss();			
		}	
	};
	
	/**
	 * Used for builder-made buttons. It only records the result, because AlertDialog closes itself
	 * after such a click.
	 */
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int button) {
        	recordButtonResult(button);
        }
    };
    
    /**
     * Stores a DialogInterface BUTTON_* value, which is negative (a positive tap stores -1), so 0
     * from a reset still means that no button was pressed.
     */
    private void recordButtonResult(int button) {
        stdButtonIndex = button;

        BsLog.warning("onButtonClicked ", Integer.toString(stdButtonIndex));
    }
    
    /**
     * Attached only in doShowDialog, and fires on back press or on an outside touch when the
     * dialog is cancelable.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
    	public void onCancel(DialogInterface dialog) {
    			canceled = true;
    			
    			BsLog.warning("dialog canceled", "*************************");
        }
    };

	private int layoutResId;
	private int parentViewId;
	private int negativeButtonId;
	private int positiveButtonId;
	private int messageViewId;
	private int titleViewId;

	public int getDialogType() {
		return dialogType;
	}
	/**
	 * Returns the tapped row index, not a count of rows.
	 */
	public int getListItemNum() {
		return listItemIndex;
	}
	
	/**
	 * Compare the result with the GSBI_* constants; 0 means that no button was recorded since the
	 * last doShowDialog.
	 */
	public int getStdButtonIndex() {
		return stdButtonIndex;
	}
	public int getCustomViewID() {
		return customViewNum;
	}

	public boolean IsCanceled() {
		return canceled;
	}
	private int stdButtonIndex;

	private Context context;

	/**
	 * Aliases of the framework values, so callers can compare getStdButtonIndex without importing
	 * DialogInterface.
	 */
	public static final int GSBI_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
	public static final int GSBI_POSITIVE = DialogInterface.BUTTON_POSITIVE;
	public static final int GSBI_NEUTRAL = DialogInterface.BUTTON_NEUTRAL;

	/**
	 * With NONE no button is added, with OK only the positive button, and with OK_NG both buttons.
	 */
	public static final int SIMPLE_DIALOG_BUTTON_TYPE_NONE = 0;
	public static final int SIMPLE_DIALOG_BUTTON_TYPE_OK = 1;
	public static final int SIMPLE_DIALOG_BUTTON_TYPE_OK_NG = 2;

	/**
	 * Reports true from the moment a dialog is queued until it is shown. The builder stays
	 * non-null until showDialogTask runs or dismiss() is called, so a posted but not yet visible
	 * dialog still counts as showing.
	 */
	public boolean isShowing() {
		boolean result = false;

		if(dialogBuilder != null) {
			result = true;
		} else if(alertDialog != null) {
			result = alertDialog.isShowing();
		}
		return result;
	}

	/**
	 * Safe to call when nothing is shown. It always drops a queued builder and the inflated view
	 * references and removes any pending auto-dismiss timer, so a dialog posted but not yet shown
	 * never appears and a timer posted earlier never fires.
	 */
	public void dismiss() {
		if( alertDialog != null ) {
			BsLog.warning("BsSingleDialog.dismiss", "title=" + (titleView != null ? titleView.getText().toString() : "")
			                                      + ", message=" + (messageView != null ? messageView.getText().toString() : "")
			                                      + ", isShowing=" + alertDialog.isShowing());

			// The dialog may already be closed by a builder button or by cancel. The field is
			// still nulled afterwards, so isShowing and later dismiss calls no longer see it.
			if( alertDialog.isShowing() == true ) {
				alertDialog.dismiss();
			}
			alertDialog = null;
		}
		dialogBuilder = null;
		// The views are cleared here because inflateDialogLayout resets them only when it
		// inflates. After setDefaultLayout, views left from an earlier layout would otherwise
		// still be filled in.
		inflatedView = null;
		titleView = null;
		messageView = null;
		positiveButton = null;
		negativeButton = null;

		cancelAutoDismiss();
	}
	
	/**
	 * Same as dismiss, and it also resets dialogGroup to 0.
	 */
	public void allDismiss() {
		dismiss();
		dialogGroup = 0;
	}
	public AlertDialog getAlertDialog() {
		return alertDialog;
	}
	/**
	 * The id argument is not consulted; the single held dialog is returned.
	 */
	public AlertDialog getAlertDialog(int dialogId_) {
		return alertDialog;
	}
	public boolean isDialogName(String dialogName_) {
		// Returns false for a null argument. The name is "" unless the four-argument doShowDialog
		// set one.
		return dialogName.equals(dialogName_);
	}
	public String getDialogName() {
		return dialogName;
	}

	public BsSingleDialog(Context context) {
		dialogGroup = 0;
		this.context = context;
		volumeBar = null;
		volumeLevel = 30;
		volumeEnabled = true;

		dialogType = SHOWTYPE_NONE;
		stdButtonIndex = 0;

		titleText = null;
		messageText = null;
		// Default captions, used when a button flag is enabled through setItemEnable without a
		// caption setter.
		positiveText = "OK";
		neutralText  = "Skip";
		negativeText = "Cancel";
		
		customLayoutId = 0;
		listItemIndex = -1;
		iconResId = 0;
		itemFlags = ITEM_NONE;
		customViewNum = 0;
		
		dialogName = "";

		layoutResId = -1;		// レイアウトリソースID（-1は未指定）
		parentViewId = -1;		// 親ViewのリソースID
		negativeButtonId = -1;
		positiveButtonId = -1;
		messageViewId = -1;
		titleViewId = -1;
		
		autoDismissValid = false;
	}


	// レイアウトを指定する（inflate）
	public void setLayout(
			int layoutResId_,
			int parentViewId_,
			int titleViewId_,
			int messageViewId_,
			int positiveButtonId_,
			int negativeButtonId_) {

		// レイアウト指定
		layoutResId = layoutResId_;		// このIDのlayoutをinflateする
		parentViewId = parentViewId_;	// inflate時の親View（アタッチはしない）

		// 各ViewのリソースIDを指定
		titleViewId = titleViewId_;
		// Any id left at -1 makes inflateDialogLayout skip that view, so the builder supplies that
		// element instead. The layout stays in effect for every later dialog until
		// setDefaultLayout.
		messageViewId = messageViewId_;
		negativeButtonId = negativeButtonId_;
		positiveButtonId = positiveButtonId_;
	}

	// レイアウトをデフォルトに戻す
	public void setDefaultLayout() {
		// レイアウト指定
		layoutResId = -1;	// inflateしない
		parentViewId = -1;	// 親Viewなし

		// 各ViewのリソースIDを解除
		titleViewId = -1;
		messageViewId = -1;
		negativeButtonId = -1;
		positiveButtonId = -1;
	}

	/**
	 * Filled by inflateDialogLayout and cleared by dismiss. A non-null view here means the
	 * matching content is written into the custom layout instead of the builder.
	 */
	private View inflatedView = null;
	private TextView titleView = null;
	private TextView messageView = null;
	private Button positiveButton = null;
	private Button negativeButton = null;

	// メッセージの更新はハンドラ経由で行う
	private String pendingMessage = "";

	/**
	 * Reads pendingMessage when it runs, so two updates posted before either one runs both show
	 * the later string.
	 */
	private Runnable updateMessageTask = new Runnable() {
		@Override
		public void run() {
			messageUpdater.updateMessage(pendingMessage);
		}
	};

	private interface MessageUpdater {
		void updateMessage(String message_);
	}

	/**
	 * Writes into the custom message view if one was found, otherwise into the dialog's own
	 * message. It does nothing once dismiss has nulled alertDialog.
	 */
	private MessageUpdater messageUpdater = new MessageUpdater() {
		@Override
		public void updateMessage(String message_) {
			if(alertDialog != null) {
				if(messageView != null) {
					messageView.setText(message_);
				} else {
					alertDialog.setMessage(message_);
				}
			}
		}
	};

    /**
     * new Handler() binds to the Looper of the constructing thread, so posted shows and updates
     * run on that thread.
     */
    private Handler handler = new Handler();

    public void showSimpleDialogWithListener(
    		String titleStr,
    		String messageStr,
    		String okBtnTextStr,
    		String cancelBtnTextStr,
    		Runnable okClickRunnable,
    		Runnable cancelClickRunnable,
    		int btnType
    		)
    { 
    	// No auto-dismiss timer, and the dialog is cancelable.
    	showSimpleDialogWithListener(titleStr, messageStr, okBtnTextStr, cancelBtnTextStr,
    			okClickRunnable, cancelClickRunnable, btnType, false, 0, true);
    }

    public void showSimpleDialogWithListener(
    		String titleStr,
    		String messageStr,
    		String okBtnTextStr,
    		String cancelBtnTextStr,
    		Runnable okClickRunnable,
    		Runnable cancelClickRunnable,
    		int btnType,
    		boolean autoDismiss,
    		long autoDismissMillis) {
    	showSimpleDialogWithListener(titleStr, messageStr, okBtnTextStr, cancelBtnTextStr,
    			okClickRunnable, cancelClickRunnable, btnType, autoDismiss, autoDismissMillis, true);
    }
    public void showSimpleDialogWithListener(
    		String titleStr,
    		String messageStr,
    		String okBtnTextStr,
    		String cancelBtnTextStr,
    		final Runnable okClickRunnable,
    		final Runnable cancelClickRunnable,
    		int btnType,
    		boolean autoDismiss,
    		long autoDismissMillis,
    		final boolean cancelable_)
    {
    	BsLog.warning("BsSingleDialog showSimpleDialogWithListener called.", "title=" + titleStr +
    																", message=" + messageStr +
    																", okBtnMsg=" + okBtnTextStr +
    																", cancelBtnMsg=" + cancelBtnTextStr);

    	// 何も表示されていない状態にする
		dismiss();
    	
    	// The timer is started after dismiss() on purpose: dismiss cancels timers, so starting it
    	// first would remove it at once.
    	if(autoDismiss) {
    		setDialogDismissTimer(autoDismissMillis);
    	}
		
    	dialogBuilder = new AlertDialog.Builder(context);
	    	
		// レイアウトが設定されている場合は inflateして展開する
		inflateDialogLayout();

		if(titleView != null) {
			// textViewを設定する方法
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(titleStr);
		} else {
			dialogBuilder.setTitle(titleStr);
		}
			
		if(messageView != null) {
			// textViewを設定する方法
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(messageStr);
		} else {
			dialogBuilder.setMessage(messageStr);
		}

    	if( btnType == SIMPLE_DIALOG_BUTTON_TYPE_OK || btnType == SIMPLE_DIALOG_BUTTON_TYPE_OK_NG ) {
    		if(positiveButton != null) {
    			// buttonを設定する方法
    			positiveButton.setVisibility(View.VISIBLE);
    			positiveButton.setText(okBtnTextStr);
    			// An inflated button does not close the dialog, so it runs the caller's Runnable
    			// and then dismisses. A null Runnable is skipped.
    			positiveButton.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View arg0) {
    					if(okClickRunnable != null) okClickRunnable.run();
    					dismiss();
    				}
    			});
   			} else {
    		    // A builder button closes the dialog by itself, so only the Runnable runs here.
    		    dialogBuilder.setPositiveButton(okBtnTextStr, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface arg0, int arg1) {
        				if(okClickRunnable != null) okClickRunnable.run();
        			}
        		});
    		}
    	}
    	
    	if( btnType == SIMPLE_DIALOG_BUTTON_TYPE_OK_NG ) {
        	if(negativeButton != null) {
	        	// buttonを設定する方法
    	    	negativeButton.setVisibility(View.VISIBLE);
        		negativeButton.setText(cancelBtnTextStr);
        		negativeButton.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View arg0) {
        				if(cancelClickRunnable != null) cancelClickRunnable.run();
        				dismiss();
        			}
        		});
        	} else {
	    		dialogBuilder.setNegativeButton(cancelBtnTextStr, new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface arg0, int id) {
        				if(cancelClickRunnable != null) cancelClickRunnable.run();
        			}
        		});
        	}
    	}

    	if(inflatedView != null) dialogBuilder.setView(inflatedView);

    	// Back press or an outside touch runs the cancel Runnable, so a cancel acts like the
    	// cancel button. The canceled field is not set in this path.
    	dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if(cancelClickRunnable != null) cancelClickRunnable.run();
			}
		});
    	dialogBuilder.setCancelable(cancelable_);
    	handler.post(showDialogTask);
    }

	// 型指定版

    public void doShowDialog(int dialogType_)
	{
		// Uses group 0, dismissal on custom-view taps, and the name "".
		doShowDialog(dialogType_, 0, true);
	}
    public void doShowDialog(int dialogType_, int dialogGroup_, boolean dismissOnItemClick_)
	{
		doShowDialog(dialogType_, dialogGroup_, dismissOnItemClick_, "");
	}

    private Runnable showDialogTask = new Runnable() {
    	@Override
		public synchronized void run() {
    		
    		if(dialogBuilder == null || ((Activity)context).isFinishing()) {
    			BsLog.warning("showDialog runnable", "************************* mDialogBuilder is null?" + (dialogBuilder == null) + ", isFinishing=" + ((Activity)context).isFinishing());
    			return;
    		}
    		
    		alertDialog = dialogBuilder.create();
    		alertDialog.show();
    		// Once the builder is nulled, isShowing reports alertDialog.isShowing() instead of the
    		// queued state.
    		dialogBuilder = null;
        			
			BsLog.warning("BsSingleDialog.showDialog runnable", "title=" + (titleView != null ? titleView.getText().toString() : "")
																+ ", message=" + (messageView != null ? messageView.getText().toString() : "")
																+ ", isShowing=" + alertDialog.isShowing());
    	}
    };

    public void doShowDialog(int dialogType_, int dialogGroup_, boolean dismissOnItemClick_, String dialogName_)
	{
    	// 前回のダイアログが消えていない場合、消す
		dismiss();
		dialogType = dialogType_;
		dialogGroup = dialogGroup_;
		dismissOnItemClick = dismissOnItemClick_;
		dialogName = dialogName_;

		// The result fields are reset for each show, so the getters never report the previous
		// dialog.
		stdButtonIndex = 0;
		customViewNum = 0;
		canceled = false;
		listItemIndex = -1;

		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setOnCancelListener(cancelListener);

		// レイアウトが設定されている場合は inflateして展開する
		inflateDialogLayout( );

		if((itemFlags & ITEM_TITLE) != 0) {
			if(titleView != null) {
				titleView.setVisibility(View.VISIBLE);
				// textViewを設定する方法
				titleView.setText(titleText);
			} else {
				dialogBuilder.setTitle(titleText);
			}
		}

		if((itemFlags & ITEM_MESSAGE) != 0) {
			if(messageView != null) {
				messageView.setVisibility(View.VISIBLE);
				// textViewを設定する方法
	        	messageView.setText(messageText);
			} else {
				dialogBuilder.setMessage(messageText);
			}
		}

		if((itemFlags & ITEM_BUTTON_POSITIVE) != 0) {
        	if(positiveButton != null) {
				positiveButton.setVisibility(View.VISIBLE);
				// buttonを設定する方法
        		positiveButton.setText(positiveText);
        		positiveButton.setOnClickListener(positiveClickListener);
        	} else {
                dialogBuilder.setPositiveButton(positiveText, dialogClickListener);
        	}
		}

		if((itemFlags & ITEM_BUTTON_NEGATIVE) != 0) {
        	if(negativeButton != null) {
    			negativeButton.setVisibility(View.VISIBLE);
        		negativeButton.setText(negativeText);
        		negativeButton.setOnClickListener(negativeClickListener);
        	} else {
                dialogBuilder.setNegativeButton(negativeText, dialogClickListener);
        	}
		}

		// No layout view exists for the neutral button, so it always goes through the builder.
		if((itemFlags & ITEM_BUTTON_NEUTRAL) != 0) {
            dialogBuilder.setNeutralButton(neutralText, dialogClickListener);
		}

		if((itemFlags & ITEM_ICON) != 0) {
			dialogBuilder.setIcon(iconResId);
		}

		// setView on a builder keeps only the last view set, so the USERCUSTOM and SEEK cases
		// below replace this layout.
		if(inflatedView != null) dialogBuilder.setView(inflatedView);
        
		dialogBuilder.setCancelable(cancelable);

		switch(dialogType) {
		case SHOWTYPE_LIST :
			// ##### リストクリック #####
            dialogBuilder.setItems(listItems, new DialogInterface.OnClickListener() {
            	@Override
                public void onClick(DialogInterface dialog, int which) {
            		listItemIndex = which;
            		
            		BsLog.warning("listDialog clicked", "*************************");
                }
            });
			break;
		case SHOWTYPE_APPEND :
			break;
		case SHOWTYPE_USERCUSTOM :
			// ##### カスタムクリック #####
			View editView = LayoutInflater.from(context).inflate(customLayoutId, null);

	    	// タッチ可能なviewをviewArrayに格納する
			ArrayList<View> viewArray;
			// Collected before the params loop changes visibility, so a button that the params
			// hide still gets a click listener.
			viewArray = editView.getTouchables();
			
			int cnt;
			if(customParams != null) {
				// Each params entry is looked up by params.id. With ITEM_RADIO it sets the checked
				// state, and with ITEM_BUTTON it passes params.value to setVisibility (a
				// View.VISIBLE, INVISIBLE or GONE value). A null str keeps the layout's text.
				for(BsCustomDialogParams params : customParams) {
					// ##### ラジオボタンの場合 ######
					if((itemFlags & ITEM_RADIO) != 0) {
					    radioButton = (RadioButton)editView.findViewById(params.id);
					    radioButton.setChecked(params.flag);

					    if(params.str != null) radioButton.setText(params.str);
					}
					// ##### ボタンの場合 #####
					if((itemFlags & ITEM_BUTTON) != 0) {
						Button button = (Button)editView.findViewById(params.id);
						button.setVisibility(params.value);

					    if(params.str != null) button.setText(params.str);
					}
				}
			}

			BsLog.warning("Touchable View", Integer.toString(viewArray.size()));
			
	    	dialogBuilder.setView(editView);
			
	    	// クリック時の処理をセットする
			cnt = viewArray.size();
			for(int i = 0; i < cnt; i++) {
				viewArray.get(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A touchable without an id reports View.NO_ID (-1).
						customViewNum = view.getId();
						if(dismissOnItemClick) {
							dismiss();
						}
						
						BsLog.warning("View clicked", "******************************");
						BsLog.warning("Button num", Integer.toString(customViewNum));
					}
				});
			}
			
			break;
		case SHOWTYPE_SEEK :
			// ##### シークバー #####
			volumeBar = new SeekBar(context);
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

			dialogBuilder.setTitle("音量調節");
			dialogBuilder.setIcon(iconResId);
			dialogBuilder.setMessage("シークバーをスライドして調整して下さい");
			dialogBuilder.setView(volumeBar);

			volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			
			BsLog.warning("SystemVolume", Integer.toString(volumeLevel));
			
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			 
			BsLog.warning("MaxVolume", Integer.toString(max));

			volumeBar.setMax(max);
			volumeBar.setProgress(volumeLevel);
			volumeBar.setEnabled(volumeEnabled);

			// The listener is attached after setProgress, so the initial position does not write
			// the volume back. Each later change sets the stream volume and shows the system
			// volume panel.
			volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				//ツマミがドラッグされると呼ばれる
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        	volumeLevel = progress;
			        BsLog.warning("SystemVolume", Integer.toString(volumeLevel));
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI);
				}
				//ツマミがタッチされた時に呼ばれる
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				//ツマミがリリースされた時に呼ばれる
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
		    });
			
			break;
		}

		// The builder already holds everything set from the flags, so clearing them after the post
		// does not affect this dialog.
		handler.post(showDialogTask);
    	
    	// postを終えたタイミングでフラグをクリアする
        itemFlags = ITEM_NONE;
        
        BsLog.warning("runnable posted", "*************************");
    }

	// 下記の関数は doShowDialog()の前にセットする

    // キャンセル可否をセットする
    public void setCancelable(boolean cancelable_) {
    	// Stays in effect for all later doShowDialog calls until changed.
    	cancelable = cancelable_;
    }
    
    // BsCustomDialogParams, customLayoutId, itemFlagsをセット
    public void setCustomDialogParams(int layoutId_, int itemFlags_, BsCustomDialogParams[] dialogParams_) {
    	// カスタムのレイアウトセット
		customLayoutId = layoutId_;
		// カスタムのエレメントに入れるパラメータセット
        itemFlags |= itemFlags_;
		customParams = dialogParams_;
		// listItemIndexは、SHOWTYPE_LISTを選択すれば使える
    }
    
    public void setItemEnable(int itemFlag_) {
    	itemFlags |= itemFlag_;
    }

    // リスト項目をセットする
    public void setListItem(String[] listItemStrList_) {
    	// Kept across dialogs; it is read only by SHOWTYPE_LIST.
    	listItems = listItemStrList_;
    }
    
    // Iconリソースをセットする
    public void setIcon(int iconId) {
    	iconResId = iconId;
    	setItemEnable(ITEM_ICON);
    }
    
    // Title文字列をセットする
    public void setTitle(String text_) {
    	// A null text is replaced by a placeholder string, and the item is still enabled.
    	if(text_ != null) {
        	titleText = text_;
    	} else {
        	titleText =  "test title";
    	}
		setItemEnable(ITEM_TITLE);
    }
    
    // Message文字列をセットする
    public void setMessage(String text_) {
    	if(text_ != null) {
    		messageText = text_;
    	} else {
    		messageText =  "test message";
    	}
		setItemEnable(ITEM_MESSAGE);
    }

    // Positiveボタン文字列セット（自由にセットできる）
    public void setPositiveButton(String text_) {
    	if(text_ != null) {
    		positiveText = text_;
    	} else {
    		positiveText =  "OK";
    	}
    	setItemEnable(ITEM_BUTTON_POSITIVE);
    }

    // Neutralボタン文字列セット（自由にセットできる）
    public void setNeutralButton(String text_) {
    	if(text_ != null) {
    		neutralText = text_;
    	} else {
            neutralText =  "Skip";
    	}
        setItemEnable(ITEM_BUTTON_NEUTRAL);
    }

    // Negativeボタン文字列セット（自由にセットできる）
    public void setNegativeButton(String text_) {
    	if(text_ != null) {
        	negativeText = text_;
    	} else {
        	negativeText = "Cancel";
    	}
    	setItemEnable(ITEM_BUTTON_NEGATIVE);
    }

    /**
     * The same text goes to every flagged item. For example, ITEM_TITLE | ITEM_MESSAGE sets both
     * the title and the message to text_.
     */
    public void setItemCaption(int itemFlag_, String text_) {
    	if((itemFlag_ & ITEM_TITLE) != 0) {
    		setTitle(text_);
    	}
    	if((itemFlag_ & ITEM_MESSAGE) != 0) {
    		setMessage(text_);
    	}
    	if((itemFlag_ & ITEM_BUTTON_POSITIVE) != 0) {
    		setPositiveButton(text_);
    	}
    	if((itemFlag_ & ITEM_BUTTON_NEUTRAL) != 0) {
    		setNeutralButton(text_);
    	}
    	if((itemFlag_ & ITEM_BUTTON_NEGATIVE) != 0) {
    		setNegativeButton(text_);
    	}
    }

    public static final int LAYOUT_INVALID_ID = -1;

    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog alertDialog = null;

    // 表示中ダイアログのメッセージを更新する
    public void updateDialogMessage(String message_) {
    	// Ignored while the dialog is only queued, because alertDialog is set only when
    	// showDialogTask runs.
    	if(alertDialog != null) {
    		pendingMessage = message_;
    		handler.post(updateMessageTask);
    	}
    }
    
    private void inflateDialogLayout() {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater != null) {
	    	// レイアウトIDが設定されている場合だけ、処理をする
			ViewGroup viewGroup = (parentViewId != LAYOUT_INVALID_ID) ? (ViewGroup)((Activity)context).findViewById(parentViewId) : null;

			inflatedView = (layoutResId != LAYOUT_INVALID_ID) ? inflater.inflate(layoutResId, viewGroup, false) : null;
			
			if(inflatedView != null) {
	    		// textViewを取得する方法
				titleView = null;
				if(titleViewId != LAYOUT_INVALID_ID) {
					titleView = (TextView)inflatedView.findViewById(titleViewId);
					if(titleView != null) {
						// 初期状態は非表示にしておく
						titleView.setVisibility(View.GONE);
					}
				}
				messageView = null;
				if(messageViewId != LAYOUT_INVALID_ID) {
					messageView = (TextView)inflatedView.findViewById(messageViewId);
					if(messageView != null) {
						messageView.setVisibility(View.GONE);
					}
				}
				positiveButton = null;
				if(positiveButtonId != LAYOUT_INVALID_ID) {
					positiveButton = (Button)inflatedView.findViewById(positiveButtonId);
					if(positiveButton != null) {
						positiveButton.setVisibility(View.GONE);
					}
				}
				negativeButton = null;
				if(negativeButtonId != LAYOUT_INVALID_ID) {
					negativeButton = (Button)inflatedView.findViewById(negativeButtonId);
					if(negativeButton != null) {
						negativeButton.setVisibility(View.GONE);
					}
				}
			}
		}
    }
    
	// 指定時間後にダイアログを自動で閉じる
    private void setDialogDismissTimer(long millis) {
    	// dismiss() clears this flag and removes the posted runnable, so a timer never closes a
    	// dialog shown after it.
    	autoDismissValid = true;
    	
    	if(handler != null) {
            // The task is kept in autoDismissTask so that cancelAutoDismiss can remove it from the
            // handler.
            handler.postDelayed(autoDismissTask = new Runnable() {
                @Override
                public void run() {
                	BsLog.info("BsSingleDialog", "setDialogDismissTimer called. mDialogAutoDismissValid=" + autoDismissValid);
                	if(autoDismissValid) {
                		dismiss();
                	}
                }
            }, millis);
    	}
    }
    
    private void cancelAutoDismiss() {
    	autoDismissValid = false;
    	handler.removeCallbacks(autoDismissTask);
    }
    
}
