/*
 * An Android activity that hosts the game's Main instance and builds the UI around it: the options
 * dialog, the options menu for each scene, confirmation dialogs through the shared BsSingleDialog,
 * a news web view, an app catalogue with a gallery and image switcher, and network checks. Almost
 * all state is shared with Main through the static Main._v slots, and most option changes are
 * saved at once with Main.save. A menu choice goes through onPrepareOptionsMenu, which records the
 * menu mode in _v[25], then onOptionsItemSelected, which stores the item id in _v[26] and
 * dispatches. Dialog answers come back through selectDialogData, which dispatches again on those
 * same slots, while _v[27] is 0 while a confirmation is pending and -1 once it is answered.
 * onCreate must run first, since it sets m_Context, creates mainGame and asks it to set up the
 * option dialog.
 */
package com.veldevo.daifugou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.veldevo.BsSDK.BsHttp;
import com.veldevo.BsSDK.BsMain;
import com.veldevo.BsSDK.BsSingleDialog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.net.URLDecoder;

/**
 * Acts as the view factory for the catalogue's ImageSwitcher (makeView) and as the selection
 * listener for its Gallery (onItemSelected).
 */
public final class daifugou extends BsMain implements ViewSwitcher.ViewFactory, AdapterView.OnItemSelectedListener{

	/**
	 * ゲーム内関連変数
	 */
    private Main mainGame;   
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance;
     * isWifiConnected, getNetworkType, callOpenOptionMenu and createHowToPlayDialog read it, so
     * they need onCreate to have run.
     */
    private static Context m_Context;
    
	// 通常シーンのメニュー項目
	private static final int MENU_ITEM_OPTION = 0;

	/**
	 * The ids 0 to 2 are reused by the normal, practice-game and retire menus; which meaning
	 * applies is decided by the mode in _v[25], not by the id.
	 */
	private static final int MENU_ITEM_HELP = 1;
	
	private static final int MENU_ITEM_SITEJUMP = 2;

	// 練習ゲームのメニュー項目
	
	private static final int MENU_ITEM_GAMEOPTION = 0;
	
	private static final int MENU_ITEM_GAMERULECHECK = 1;
	
	private static final int MENU_ITEM_GAMETITLEBACK = 2;

	// オンラインゲーム（リタイア）のメニュー項目
	
	private static final int MENU_ITEM_RETIRE_OPTION = 0;
	
	private static final int MENU_ITEM_RETIRE_RULECHECK = 1;
	
	private static final int MENU_ITEM_RETIRE_BACK = 2;
	
	/**
	 * The six online message ids 0 to 5 overlap the other menus' ids, which is why
	 * onPrepareOptionsMenu removes ids 0 to 6 before adding the set for the current scene.
	 */
	private static final int MENU_ITEM_OL_MES01 = 0;
	
	private static final int MENU_ITEM_OL_MES02 = 1;
	
	private static final int MENU_ITEM_OL_MES03 = 2;
	
	private static final int MENU_ITEM_OL_MES04 = 3;
	
	private static final int MENU_ITEM_OL_MES05 = 4;
	
	private static final int MENU_ITEM_OL_MES06 = 5;
	
	// Imagefile
    
	private Integer[] thumID = {
            R.raw.bgicon2,
            R.raw.bgicon1,
            R.raw.bgicon3,
            R.raw.bgicon6,
    };
	
	/**
	 * Assigned in createOptionDialog after the wall radio listener is registered, but before any
	 * user change can reach that listener.
	 */
	private ImageView wallImg;	
	/**
	 * Bundled thumbnails for catalogue positions 0 to 3; ImageAdapter.getView uses them for those
	 * positions and uses Main.m_thum_buf for the rest.
	 */
	private Integer[] mThumbIds = {
            R.raw.othello_thumb,
            R.raw.mahjong_thumb,
            R.raw.kiracle_thumb,
            R.raw.hanafuda_thumb,
    };
	/**
	 * Full-size images for catalogue positions 0 to 3, shown in m_switcher by onItemSelected;
	 * higher positions come from Main.m_main_buf.
	 */
	private Integer[] mImageIds = {
            R.raw.othello,
            R.raw.mahjong,
            R.raw.kiracle,
            R.raw.hanafuda,
    };
	
	/**
	 * AUTH3関連変数
	 */
    private static TelephonyManager m_TelephonyMgr;
    
    /**
     * Returned by getDeviceID, which gives "" while this is null.
     */
    private static String m_strDeviceID;
    /**
     * Returned by getSubscriberID, which gives "" while this is null.
     */
    private static String m_strSubscriberID;
    /**
     * Created in onCreate and passed to UserDataManager and NewUserAuthManager when they are
     * initialized.
     */
    private Handler m_handler;
    
    /**
     * The full launch URI when the activity was started with ACTION_VIEW; otherwise it stays "".
     */
    public String m_strStartParam;
    /**
     * The text after "login=" in the launch URI; it stays null when there is no such marker or no
     * ACTION_VIEW launch.
     */
    public String m_strStartID;

	/**
	 * Connection code from getNetworkType: 1 mobile, 2 Wi-Fi, -1 none, and 0 before the first
	 * check or after initNetworkType.
	 */
	private int m_nConnectType = 0;
	/**
	 * The code from the previous getNetworkType call; isSameConnection compares it with
	 * m_nConnectType.
	 */
	private int m_nOldConnectType = 0;
    
	/**
	 * アプリカタログ関連変数
	 */
	private static ImageSwitcher m_switcher;
    /**
     * Index of the catalogue entry selected in the gallery; startAppActivity and marketJump use it
     * to index Main.m_AppJsonObj.
     */
    public static int viewPos = 0;
    
    /**
     * Static reference to the news view, filled by createNewsDialog and cleared in onDestroy.
     */
    private static WebView m_newsWebView;
	/**
	 * オプション関連変数
	 */
    private SeekBar volumeSeekBar;
    private ToggleButton effectToggle;
    private ToggleButton messToggle;
    private ToggleButton netToggle;
    private ToggleButton vibToggle;
    private ToggleButton autopassToggle;
    private RadioGroup wallRadio;
    private RadioGroup controllRadio;
    
	/**
	 * Dismissed and set to null after a catalogue app is started or the market page is opened,
	 * just before this activity finishes.
	 */
	public static AlertDialog m_appliCatalogDialog;
    
    public static boolean m_bCarrierAU = false;

    public static boolean m_bCarrierUnknown = false;
    
    /**
     * オプションダイアログの作成
     * @return
     */
	public AlertDialog createOptionDialog() {
		// Builds the option view; each control writes its value into a Main._v slot and calls
		// Main.save at once, so there is no confirm step, and the OK button only closes the dialog
		// through mainGame.
		View entryView = LayoutInflater.from(this).inflate(R.layout.option_au, null);
		
		String strUserID = BsTableGamesAuth3.get().getUserID();
		
		TextView textView = (TextView) entryView.findViewById(R.id.label_userid_core);
		// A null or empty user id shows the dash placeholder instead.
		if (strUserID != null && !strUserID.equals("")) {
			textView.setText(strUserID);
		} else {
			textView.setText("----------------");
		}
		
		volumeSeekBar = (SeekBar) entryView.findViewById(R.id.volume_seek_bar);
        // The bar runs from 0 to the music stream's maximum and starts at the stream's current
        // volume.
        volumeSeekBar.setMax(Main.GetAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(Main.GetAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
    			// fromUser is not checked, so a setProgress call from setOptionDialogParam or
    			// setVolumeLevel also lands here when the value changes, sets the stream volume
    			// with the system volume UI shown, and saves.
    			Main.m_AudioVolume = progress;
    			
    			Main.GetAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, Main.m_AudioVolume, AudioManager.FLAG_SHOW_UI);

    			// _v[10] is 0 only when the volume is 0; for example, progress 0 gives 0 and
    			// progress 7 gives 1.
    			if (Main.m_AudioVolume == 0)
    				Main._v[10] = 0;
    			else
    				Main._v[10] = 1;
    			
    			Main.save();
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // 本実装では未使用
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // 本実装では未使用
            }
        });

        vibToggle = (ToggleButton) entryView.findViewById(R.id.vibration_button);
        
        // The vibration toggle is checked only when _v[12] is 1.
        if (Main._v[12] == 1)
        	vibToggle.setChecked(true);
        
        vibToggle.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	
        		if (vibToggle.isChecked()) {
        			
        			Main._v[12] = 1;
        			// Switching on stores 1 and calls mainGame.setVibration(300); switching off
        			// stores 0 and stops vibration.
        			mainGame.setVibration(300);
        		}
        		else {
        			
        			Main._v[12] = 0;
        			mainGame.vibrateStop();
        		}

        		Main.save();
            }
        });
        
        effectToggle = (ToggleButton) entryView.findViewById(R.id.effect_button);
        
        // This flag is inverted: the effect toggle is checked when _v[17] is 0, and checking it
        // stores 0.
        if (Main._v[17] == 0)
        	effectToggle.setChecked(true);
        
        effectToggle.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	
        		if (effectToggle.isChecked()) {
        			
        			Main._v[17] = 0;
        			
        			// The effect help message is shown only when the toggle is switched on.
        			mainGame.createMessageDialog(Main.GetContext().getString(R.string.effect_help));
        		}
        		else {
        			
        			Main._v[17] = 1;
        		}

        		Main.save();
            }
        });
        
        autopassToggle = (ToggleButton) entryView.findViewById(R.id.autopass_button);
        
        // The auto-pass toggle is checked when _v[20] is 1, and its help message is shown only
        // when it is switched on.
        if (Main._v[20] == 1)
        	autopassToggle.setChecked(true);
        
        autopassToggle.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	
        		if (autopassToggle.isChecked()) {
        			
        			Main._v[20] = 1;
        			mainGame.createMessageDialog(Main.GetContext().getString(R.string.autopass_help));
        		}
        		else {
        			
        			Main._v[20] = 0;
        		}

        		Main.save();
            }
        });
		
        messToggle = (ToggleButton) entryView.findViewById(R.id.ol_message_button);
        
        // The online message toggle maps checked to _v[14] = 1 and unchecked to 0, with no other
        // side effect.
        if (Main._v[14] == 1)
        	messToggle.setChecked(true);
        
        messToggle.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	
        		if (messToggle.isChecked()) {
        			
        			Main._v[14] = 1;
        		}
        		else {
        			
        			Main._v[14] = 0;
        		}

        		Main.save();
            }
        });

        wallRadio = (RadioGroup) entryView.findViewById(R.id.wall_group);
        // The radio buttons are addressed by offset from R.id.wall_radio1. This relies on the
        // wall button ids being consecutive. Main._v[18] holds the offset, 0 to 3, which also
        // indexes thumID.
        wallRadio.check(Main._v[18] + R.id.wall_radio1);
        
        // Reads back the checked id and turns it into an offset; for example, _v[18] = 2 checks
        // wall_radio1 + 2, and id becomes 2, which picks thumID[2].
        int id = wallRadio.getCheckedRadioButtonId();
        
        id = id - R.id.wall_radio1;
        
        wallRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkID) {
            	
            	// A new wall choice also resets _v[99] to 0 before saving, then refreshes the
            	// preview from thumID.
            	Main._v[18] = checkID - R.id.wall_radio1;
                Main._v[99] = 0;
                Main.save();
                wallImg.setImageResource(thumID[Main._v[18]]);
                
            }
        });
        
        wallImg = (ImageView)entryView.findViewById(R.id.wallImage);
        // Shows the preview for the stored choice when the dialog is built.
        wallImg.setImageResource(thumID[id]);
        
        controllRadio = (RadioGroup) entryView.findViewById(R.id.controll_group);
        // The control radio uses the same offset scheme, counted from R.id.controll_radio1 and
        // stored in Main._v[19].
        controllRadio.check(Main._v[19] + R.id.controll_radio1);
        controllRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkID) {
            	
            	// Stores the control choice as an offset from controll_radio1 and saves at once.
            	Main._v[19] = checkID - R.id.controll_radio1;
            	
                Main.save();
                
            }
        });
        
		Button positiveDialogButton = (Button)entryView.findViewById(R.id.dialog_positivebutton);
		positiveDialogButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				// OK only closes the dialog, because every setting has already been saved.
				mainGame.closeOptionDialog();
			}
		});
		
		Button howtoButton = (Button)entryView.findViewById(R.id.howto_button);
		howtoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				mainGame.closeOptionDialog();
				
				// The how-to-play runnable is posted to mainGame's handler after the dialog
				// closes, not run at once.
				mainGame.GetHandler().post(mainGame.m_RunnableHowToPlay);
			}
		});
		
		Button prizeSettingButton = (Button)entryView.findViewById(R.id.setting_button);
		prizeSettingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				mainGame.closeOptionDialog();
				// Closes the options, opens the tournament email entry, then sets _v[2] to 80.
				PrizeManager.get().executeInputNameAndMail(NameAndMailDialog.EDIT_DIALOG_TYPE_TOURNAMENT_EMAIL);
				
				Main._v[2] = 80;
			}
		});
		
		AlertDialog optDialog = new AlertDialog.Builder(daifugou.this)
				.setTitle(Main.GetContext().getString(R.string.menu_option))
				.setView(entryView).setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyevent) {
						
						// The volume keys are forwarded only on ACTION_DOWN, so one press changes
						// the volume once; Back dismisses the dialog if mainGame still has it.
						switch (keyCode) {
						case KeyEvent.KEYCODE_VOLUME_UP:
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							if (keyevent.getAction() == KeyEvent.ACTION_DOWN) {
								
								mainGame.onKeyDown(keyCode, keyevent);
							}
							break;
						case KeyEvent.KEYCODE_BACK:
							
							if (mainGame.GetOptionDialog() != null)
								mainGame.GetOptionDialog().dismiss();
							
							break;
						}
						
						// Returns true for every key, so the dialog consumes keys that are not
						// listed as well.
						return true;
					}
				}).create();
		
        // Sets the same view again with a top spacing of 2 and no other spacing.
        optDialog.setView(entryView, 0, 2, 0, 0);
        
        return optDialog; 
	}
	
    /**
     * オプションメニューの制御
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Removes every id any mode might have added (0 to 6), so each preparation starts from an
		// empty menu.
		if(menu != null) {
			menu.removeItem(MENU_ITEM_OPTION);
			menu.removeItem(MENU_ITEM_HELP);
			menu.removeItem(MENU_ITEM_SITEJUMP);
			menu.removeItem(MENU_ITEM_OL_MES04);
			menu.removeItem(MENU_ITEM_OL_MES05);
			menu.removeItem(MENU_ITEM_OL_MES06);
			menu.removeItem(6);
		}

		// -1 marks "no mode" until a branch below sets it; this method ends with mode 0, 1 or 2.
		Main._v[25] = -1;
		
		// When Main._v[0] is Main.SCENE_GAME and Main._v[41] is 1, the six online message items are shown
		// instead of the game menu.
		if (Main._v[0] == Main.SCENE_GAME && Main._v[41] == 1)
		{
			// During a game with _v[41] equal to 1, the menu holds the six online message choices
			// instead of the game options.
			menu.add(0, MENU_ITEM_OL_MES01, 0, 
					Main.GetContext().getString(R.string.online_mes01));
			menu.add(0, MENU_ITEM_OL_MES02, 0, 
					Main.GetContext().getString(R.string.online_mes02));
			menu.add(0, MENU_ITEM_OL_MES03, 0, 
					Main.GetContext().getString(R.string.online_mes03));
			menu.add(0, MENU_ITEM_OL_MES04, 0, 
					Main.GetContext().getString(R.string.online_mes04));
			menu.add(0, MENU_ITEM_OL_MES05, 0, 
					Main.GetContext().getString(R.string.online_mes05));
			menu.add(0, MENU_ITEM_OL_MES06, 0, 
					Main.GetContext().getString(R.string.online_mes06));
			
			Main._v[25] = 0;
		}
		else if (Main._v[0] == Main.SCENE_GAME)
		{
			// A game scene without that flag gets the practice-game menu.
			menu.add(0, MENU_ITEM_GAMEOPTION, 0, 
					Main.GetContext().getString(R.string.menu_option)).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, MENU_ITEM_GAMERULECHECK, 0, 
					Main.GetContext().getString(R.string.menu_rulecheck)).setIcon(android.R.drawable.ic_menu_agenda);
			menu.add(0, MENU_ITEM_GAMETITLEBACK, 0, 
					Main.GetContext().getString(R.string.menu_back_title)).setIcon(android.R.drawable.ic_menu_rotate);
			
			Main._v[25] = 1;
		}
		else
		{
			// Every scene other than the game scene gets the normal menu.
			menu.add(0, MENU_ITEM_OPTION, 0, 
					Main.GetContext().getString(R.string.menu_option)).setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(0, MENU_ITEM_HELP, 0, 
					Main.GetContext().getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help);
			menu.add(0, MENU_ITEM_SITEJUMP, 0, 
					Main.GetContext().getString(R.string.menu_sitejump)).setIcon(android.R.drawable.ic_menu_set_as);
			
			Main._v[25] = 2;
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * オプションメニューの選択処理
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Stores the item id for the mode handlers and for selectDialogData; the result is always
		// true, so the selection is treated as handled.
		Main._v[26] = item.getItemId();

		if (Main._v[25] == 0)
		{
			Main._v[27] =0;
			// In message mode _v[27] is set to 0 and mainGame.callTaskOLMess is asked to handle
			// the message id now in _v[26].
			mainGame.callTaskOLMess();
		}
		else if (Main._v[25] == 1)
		{
			// Modes 3 and 4 are also dispatched here and in selectDialogData, though this file
			// only sets modes 0 to 2 in _v[25].
			menuPracticeGame();
		}
		else if (Main._v[25] == 2)
		{
			menuNormalScene();
		}
		else if (Main._v[25] == 3)
		{
			menuRetireOnline();
		}
		
        return true;
	}
	
	/**
	 * 練習ゲームのオプションメニュー選択処理
	 */
	private void menuPracticeGame() {
		
		switch (Main._v[26])
		{
		case MENU_ITEM_GAMEOPTION:
        	// The option dialog is refreshed from the current settings before it is shown again.
        	setOptionDialogParam();
        	mainGame.GetOptionDialog().show();
			break;
		case MENU_ITEM_GAMERULECHECK:
        	
        	// The rule check choice only sets _v[78] to 1.
        	Main._v[78] = 1;
		
			break;
		case MENU_ITEM_GAMETITLEBACK:

			// Going back to the title asks first; the answer is handled by titlebackDialogAction
			// through selectDialogData.
			createTitleBackDialog();
			break;
		}
	}
	
	/**
	 * オンラインゲーム（リタイア）のオプションメニューの選択処理
	 */
	private void menuRetireOnline() {
		
		switch (Main._v[26])
		{
		case MENU_ITEM_RETIRE_OPTION:
        	setOptionDialogParam();
        	mainGame.GetOptionDialog().show();
			break;
		case MENU_ITEM_RETIRE_RULECHECK:
		
			break;
		case MENU_ITEM_RETIRE_BACK:
			
			createTitleBackDialog();
			break;
		}
	}
	
	/**
	 * ノーマル（通常ゲーム）のオプションメニューの選択処理
	 */
	private void menuNormalScene() {
		
		switch (Main._v[26])
		{
		case MENU_ITEM_OPTION:
        	setOptionDialogParam();
        	mainGame.GetOptionDialog().show();
			break;
		case MENU_ITEM_HELP:
        	createHelpDialog();
			break;
		case MENU_ITEM_SITEJUMP:
			// The portal address gets the UID from BsTableGamesAuth3 through %s, and siteJump
			// opens it in a browser.
			String strURL = String.format("https://games-portal.example/android/?uid=%s", BsTableGamesAuth3.get().getUID());
			siteJump(this, strURL);
			break;
		}
	}

	public void setVolumeLevel(int volume) {
		
		// Needs createOptionDialog to have created volumeSeekBar; the change also goes through the
		// bar's listener.
		volumeSeekBar.setProgress(volume);
	}

	/**
	 * オプションダイアログの設定
	 */
	private void setOptionDialogParam() {
		
		// Reloads the seek bar and three toggles from the stored values, so changes made elsewhere
		// (such as hardware volume keys) show when the dialog opens.
		volumeSeekBar.setProgress(Main.GetAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
		
        if (Main._v[12] == 1)
        	vibToggle.setChecked(true);
        else
        	vibToggle.setChecked(false);
        
        if (Main._v[17] == 0)
        	effectToggle.setChecked(true);
        else
        	effectToggle.setChecked(false);
        
        if (Main._v[14] == 1)
        	messToggle.setChecked(true);
        else
        	messToggle.setChecked(false);
	}
	
	/**
	 * ヘルプダイアログ（ルールチェック）の作成
	 */
	private void createHelpDialog() {
		
    	// The shared BsSingleDialog is filled caption by caption and then shown; it shows only an
    	// OK button.
    	mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_TITLE, Main.GetContext().getString(R.string.menu_help));
    	mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_MESSAGE, Main.GetContext().getString(R.string.help_rule));
        mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_BUTTON_POSITIVE, Main.GetContext().getString(R.string.cmn_str_ok));

        mainGame.GetBsDialog().doShowDialog(BsSingleDialog.SHOWTYPE_MESSAGE);
	}

	/**
	 * リトライダイアログの作成
	 */
	public void createRetryDialog() {
		
		// _v[27] = 0 marks a pending answer, which selectDialogData needs before it acts.
		Main._v[27] = 0;
		
    	mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_TITLE, Main.GetContext().getString(R.string.retry_title));
    	mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_MESSAGE, Main.GetContext().getString(R.string.retry_message));
        mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_BUTTON_POSITIVE, Main.GetContext().getString(R.string.cmn_str_yes));
        mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_BUTTON_NEGATIVE, Main.GetContext().getString(R.string.cmn_str_no));

        mainGame.GetBsDialog().doShowDialog(BsSingleDialog.SHOWTYPE_MESSAGE);
	}

	/**
	 * タイトルバックダイアログの作成
	 */
	public void createTitleBackDialog() {
		
		// Same pending marker as the retry dialog; the answer is read in titlebackDialogAction or
		// onlineRetireDialogAction, depending on the mode.
		Main._v[27] = 0;
	
    	mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_TITLE, Main.GetContext().getString(R.string.kakunin_title));
    	mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_MESSAGE, Main.GetContext().getString(R.string.backtitle_message));
        mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_BUTTON_POSITIVE, Main.GetContext().getString(R.string.cmn_str_yes));
        mainGame.GetBsDialog().setItemCaption(BsSingleDialog.ITEM_BUTTON_NEGATIVE, Main.GetContext().getString(R.string.cmn_str_no));
        
        mainGame.GetBsDialog().doShowDialog(BsSingleDialog.SHOWTYPE_MESSAGE);
	}
	
    /**
     * サイトジャンプ
     * 任意のURLをブラウザで開く
     * @param activity アクティビティ
     * @param site ジャンプ先のURL文字列
     */
    public void siteJump(Context activity, String site){
    	
    	// Any failure to start the viewer, for example when no app handles the URL, is caught and
    	// ignored.
    	try {
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
	        activity.startActivity(intent);
    	}
    	catch (Exception e){
    		
    	}
    }

	/**
	 * ダイアログデータの受け取り
	 */
	public void selectDialogData() {
		
		// Acts only while an answer is pending; each action below sets _v[27] to -1 once a button
		// or cancel is seen, so later calls do nothing.
		if (Main._v[27] != -1)
		{
			if (Main._v[25] == 0)
			{
				// In message mode the dialog result is passed straight back to
				// mainGame.callTaskOLMess.
				mainGame.callTaskOLMess();
			}
			else if (Main._v[25] == 1)
			{
				// In practice-game mode only the title-back item has a dialog to act on.
				if (Main._v[26] == MENU_ITEM_GAMETITLEBACK) {
					
					titlebackDialogAction();
				}
			}
			else if (Main._v[25] == 3)
			{
				if (Main._v[26] == MENU_ITEM_RETIRE_BACK) {
					
					onlineRetireDialogAction();
				}
			}
			else if (Main._v[25] == 4)
			{
				// Mode 4 is read as the retry dialog's answer.
				retryDialogAction();
			}
		}
	}
	
	/**
	 * リトライダイアログの選択処理
	 */
	private void retryDialogAction() {
		
		// Yes sets _v[42] to 1 and _v[2] to 2; no or cancel only clears the pending marker, and
		// any other button index leaves it at 0.
		if (mainGame.GetBsDialog().getStdButtonIndex() == BsSingleDialog.GSBI_POSITIVE) {
			
			Main._v[42] = 1;
			Main._v[2] = 2;
			Main._v[27] = -1;
		}
		else if (mainGame.GetBsDialog().getStdButtonIndex() == BsSingleDialog.GSBI_NEGATIVE || mainGame.GetBsDialog().IsCanceled()) {
			
			Main._v[27] = -1;
		}
	}
	
	/**
	 * タイトルバックダイアログの選択処理
	 */
	private void titlebackDialogAction() {
		
		if (mainGame.GetBsDialog().getStdButtonIndex() == BsSingleDialog.GSBI_POSITIVE) {
		
			mainGame.setTitleBack();
			
			Main._v[27] = -1;
		}
		else if (mainGame.GetBsDialog().getStdButtonIndex() == BsSingleDialog.GSBI_NEGATIVE || mainGame.GetBsDialog().IsCanceled()) {		
		
			Main._v[27] = -1;
		}
	}
	
	/**
	 * オンラインリタイアダイアログの選択処理
	 */
	private void onlineRetireDialogAction() {
		
		if (mainGame.GetBsDialog().getStdButtonIndex() == BsSingleDialog.GSBI_POSITIVE) {
			
			// Disconnects first; then, when bPlayerAgariFlg is false and bExistUserFlg is true,
			// the online result is set to 5 and saved before returning to the title.
			mainGame.OnlineDisconnect();//オンライン接続切断
			
			if (mainGame.pMe.m_pOnlineGame.bPlayerAgariFlg == false &&
					mainGame.pMe.m_pOnlineGame.bExistUserFlg == true)
			{
				mainGame.pMe.m_pOnlineGame.m_VsData.nResult = 5;
				mainGame.COnlineGame_SaveData(
						mainGame.pMe.m_pOnlineGame);
			}
			
			mainGame.setTitleBack();
			
			Main._v[27] = -1;
			
		}
		else if (mainGame.GetBsDialog().getStdButtonIndex() == BsSingleDialog.GSBI_NEGATIVE || mainGame.GetBsDialog().IsCanceled()) {		
		
			Main._v[27] = -1;
		}
	}

	/**
	 * ニュースダイアログの作成
	 * @return
	 */
	public AlertDialog createNewsDialog(String strUrl) {
		
		// Loads the given URL into a WebView with JavaScript and plugins turned on; OK sets _v[15]
		// to 0 and saves, and only then sets _v[118] to 0, so that last change is not part of this
		// save.
		View entryView = LayoutInflater.from(this).inflate(R.layout.news, null);
		
		m_newsWebView = (WebView) entryView.findViewById(R.id.news_view);
		m_newsWebView.getSettings().setJavaScriptEnabled(true);
		m_newsWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		m_newsWebView.loadUrl(strUrl);
		
		

		return new AlertDialog.Builder(daifugou.this)
		.setTitle("News")				// ダイアログのタイトル設定
		.setView(entryView)
		.setPositiveButton("OK",
				// positiveボタンリスナーの設定
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
					
						Main._v[15] = 0;
						Main.save();
						
						Main._v[118] = 0;
					}
				}).create();					// ダイアログ作成
		
	}

	/**
	 * AUTH3メソッド
	 */
	
	/**
     * デバイスのIDを返す
     * nullの場合は空文字（""）を返す
     *
     * @return String imeiNumber
     */
    @Override
    public String getDeviceID()
    {
        // Null is turned into an empty string, so callers never get null.
        if( m_strDeviceID == null )
        {
            // 空文字列
            return "";
        }

        // 取得したIDを返す
        return m_strDeviceID;
    }

    /**
     * SIMカードのIDを返す
     * nullの場合は空文字（""）を返す
     *
     * @return String SimNumber
     */
    @Override
    public String getSubscriberID()
    {
        if( m_strSubscriberID == null )
        {
            // 空文字列
            return "";
        }

        // 取得したIDを返す
        return m_strSubscriberID;
    }

    /**
     * プラットフォーム情報を返す
     *
     * @return String Build.DEVICE
     */
    @Override
    public String getPlatform()
    {
    	// Reports the platform as the Build.DEVICE string.
    	return Build.DEVICE;
    }

    public void getDeviceInfo()
    {
    }
    
	/**
	 * アプリ起動確認ダイアログ
	 * 
	 * @return
	 */
	public AlertDialog createStartAppDialog() {

		// Yes calls startAppActivity; No and cancel leave the catalogue showing.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(daifugou.this);

		// アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage("アプリを起動します。\nよろしいですか？");

		// アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startAppActivity();
			}
		});

		// アラートダイアログの否定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// このままアプリカタログを表示
			}
		});

		// アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);

        return alertDialogBuilder.create();
	}
	
	/**
	 * マーケットジャンプ確認ダイアログ
	 * 
	 * @return
	 */
	public AlertDialog createMarketJump(final String msg) {

		// Shows the caller's message, and OK goes on to marketJump for the currently selected
		// entry.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(daifugou.this);

		// アラートダイアログのメッセージを設定します
		alertDialogBuilder.setMessage(msg);

		// アラートダイアログの肯定ボタンがクリックされた時に呼び出されるコールバックリスナーを登録します
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				marketJump();
			}
		});

		// アラートダイアログのキャンセルが可能かどうかを設定します
		alertDialogBuilder.setCancelable(true);

        return alertDialogBuilder.create();
	}
	
	/**
	 * ギャラリーからアプリを起動する
	 */
	public void startAppActivity() {
		
		try {
			// The package and class names are URL-decoded from the catalogue entry at viewPos; any
			// failure while reading them is caught by the outer handler, and nothing happens.
			String pkg_str = URLDecoder.decode(Main.m_AppJsonObj[viewPos].getString("package"));
			String cls_str = URLDecoder.decode(Main.m_AppJsonObj[viewPos].getString("class"));
			
			Intent appIntent = new Intent();
			appIntent.setClassName(pkg_str, cls_str);
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        try{
	            // When the launch succeeds, the catalogue is dismissed and this activity finishes;
	            // when it fails, for example because the app is not installed, the app dialog is
	            // stopped and the market dialog is offered.
	            startActivity(appIntent);
				m_appliCatalogDialog.dismiss();
				m_appliCatalogDialog = null;
	            finish();
				
	        }catch(Exception e){
	        	// インストールされていない
				
				mainGame.stopAppDialog();
				// MARKETへ
				mainGame.callMarketDialog();
	        }

			
		} catch (Exception e) {
		}
	}
	
	private void marketJump()
	{
		try
		{
			// Opens the entry's decoded "url" with ACTION_VIEW, then closes the catalogue and
			// finishes; any exception skips the rest without notice.
			String mkt_url = URLDecoder.decode(Main.m_AppJsonObj[viewPos].getString("url"));
		
        	Intent siteIntent =new Intent(Intent.ACTION_VIEW, Uri.parse(mkt_url));
        	startActivity(siteIntent);
			
			m_appliCatalogDialog.dismiss();
			m_appliCatalogDialog = null;
			finish();
		
		} catch (Exception e) {
		}
	}
    
	/**
	 * アプリカタログダイアログの作成
	 * @return
	 */
	public AlertDialog createAppliCatalogDialog() {
		
		// Resets the selection so a stale index from an earlier catalogue is not used before the
		// gallery reports a selection.
		viewPos = 0;
		
		View entryView = LayoutInflater.from(this).inflate(R.layout.appli_catalog, null);
		
		m_switcher = (ImageSwitcher) entryView.findViewById(R.id.switcher);
		m_switcher.setFactory(this);
		m_switcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		m_switcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		
		// Tapping the large image asks mainGame to show the start-app confirmation.
		m_switcher.setOnClickListener( new ImageViewOnClick());
		
		 // Gallery型のインスタンス生成
		Gallery g = (Gallery) entryView.findViewById(R.id.gallery);
        // アダプタの設定
        g.setAdapter(new ImageAdapter(this));
        // Gallery selections update viewPos and the switcher through onItemSelected.
        g.setOnItemSelectedListener(this);

		return new AlertDialog.Builder(daifugou.this)
				.setTitle("")
				.setView(entryView)
				.setPositiveButton("閉じる",	new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Closing and canceling both set _v[23] to 1 and drop the catalogue data
						// and image buffers held in Main.
						Main._v[23] = 1;
						
						Main.m_AppJsonObj = null;
						Main.m_thum_buf = null;
						Main.m_main_buf = null;
						
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						
						Main._v[23] = 1;
						
						Main.m_AppJsonObj = null;
						Main.m_thum_buf = null;
						Main.m_main_buf = null;
					}
				})
				.create();
	}
	
	/**
	 * Feeds the gallery: the count comes from Main.m_nAppCtlgNum, and each position returns its
	 * own index as item and id.
	 */
	public class ImageAdapter extends BaseAdapter {
		
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return Main.m_nAppCtlgNum;
        }
 
        public Object getItem(int position) {

            return position;
        }


        public long getItemId(int position) {

            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	// A new ImageView is built on each call; convertView is not reused.
        	ImageView imageView = new ImageView(mContext);
			
			// Positions 0 to 3 use bundled thumbnails; higher positions decode bytes from
			// Main.m_thum_buf, and a null entry leaves an empty view that still has its frame.
			if (position < 4) {			
				Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), mThumbIds[position]);
				BitmapDrawable bd = new BitmapDrawable(bmp);
				
				imageView.setImageDrawable(bd);
			}
			else {
				// サムネイル用にバイト配列に保存された画像をロードする
				
				if (Main.m_thum_buf[position] != null) {
					Bitmap bmp = BitmapFactory.decodeByteArray(Main.m_thum_buf[position], 0, Main.m_thum_buf[position].length);
					imageView.setImageBitmap(bmp);
				}
			}
			
			// Keeps the bitmap's aspect ratio while the view wraps its content.
			imageView.setAdjustViewBounds(true);  // ビットマップ画像の縦横比を保存する
			imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	imageView.setBackgroundResource(R.raw.picture_frame);
            
            return imageView;
        }

    }

	public class ImageViewOnClick implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			// Each tap on the switcher goes through mainGame rather than starting an app here.
			mainGame.callStartAppDialog();
		}
	}
	
	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id)
	{
		// viewPos is updated even if the switcher is gone, so a later start or market jump uses
		// the latest selection.
		viewPos = position;

		if (m_switcher != null)
		{
			// Same split as the adapter: bundled images for 0 to 3, decoded Main.m_main_buf bytes
			// for the rest, and nothing is shown when the buffer entry is null.
			if (position < 4) {
				
				m_switcher.setImageResource(mImageIds[position]);
			}
			else {
				// メイン画像用にバイト配列に保存された画像をロードする
				if (Main.m_main_buf[position] != null) {
					Bitmap bmp = BitmapFactory.decodeByteArray(Main.m_main_buf[position], 0, Main.m_main_buf[position].length);
					BitmapDrawable bd = new BitmapDrawable(bmp);
		        	
					m_switcher.setImageDrawable(bd);
				}
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView parent) {
	}
	
	/**
	 * ImageSwitcherで呼び出されるViewを返す
	 */
	@SuppressWarnings({"deprecation" })
	@Override
	public View makeView() {
		
		// Each switcher view is a black image view that fills its parent and fits the image
		// centered.
		ImageView imageView = new ImageView(this);
		
        imageView.setBackgroundColor(0xFF000000);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                                          ViewGroup.LayoutParams.FILL_PARENT,
                                          ViewGroup.LayoutParams.FILL_PARENT));
		
		return imageView;
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
      //初期化
		m_Context = this;
    	
    	//キープアライブを無効とする
    	System.setProperty("http.keepAlive", "false");
        // The BsMain setup runs after HTTP keep-alive is turned off and before the handler and the
        // auth managers are created.
        doCreate(savedInstanceState);
        
        m_handler = new Handler();
        
        // デバイス情報の取得
        getDeviceInfo();
        
        // AUTH3の初期化
        UserDataManager.get().initialize(this, m_handler, 0x08);
        
        // Turns debug mode off right after UserDataManager is initialized.
        UserDataManager.get().setDebugMode(false);
        
        // The billing notes URL is read from resources and passed to NewUserAuthManager.
        String billingNotesUrl = getString(R.string.url_billing_notes_release);
        NewUserAuthManager.get().initialize(this, m_handler, billingNotesUrl);
        
        // 明示されたURIでの起動に対応する処理
        m_strStartParam = "";
        
        // m_strStartParamに渡されてきたパラメータを格納する
        Intent intent = getIntent();
        // For an ACTION_VIEW launch, the URI is kept, and any text after "login=" becomes the
        // start id; for example, "...?login=abc" gives indexOf at the marker, plus 6 characters,
        // which leaves "abc".
        String strAct = intent.getAction();
        if(Intent.ACTION_VIEW.equals(strAct))
        {
            Uri uri = intent.getData();
            m_strStartParam = uri.toString();
            // m_strStartParamの値：URI内で「login=」の位置を取得し、後ろの文字列をID値とする  
            int idx = m_strStartParam.indexOf("login=");
            if (idx >= 0) {
                m_strStartID = m_strStartParam.substring(idx+6);
            }
        }
        else if(Intent.ACTION_MAIN.equals(strAct) )
        {
            // 通常起動時の場合 
        }
        
        // Makes the hardware volume keys control the music stream, the same stream the option
        // slider uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
        // Main is created only after the auth managers are ready, then made current, and then
        // asked to set up its option dialog.
        mainGame = new Main(this);
        setCurrent(mainGame);
        
        mainGame.setOptionDialog();
    }
	
	@Override
	public void onPause() {
		super.onPause();
		
        // Pausing stops sound and clears touch state, but only once mainGame exists.
        if( mainGame != null ){
        	
        	Main.stopSound();
        	mainGame.clearTouchValue();
		}
	}

	@Override
    public void onStop() {
    	super.onStop();

    	if (mainGame != null) {

    		// Stopping sets _v[116] to 3 and cancels pending HTTP and auth requests.
    		Main._v[116] = 3;
    		BsHttp.get().cancel();
    		BsTableGamesAuth3.get().cancel();
    	}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // NewUserAuthManager is told about the destroy before the static references are cleared.
        NewUserAuthManager.get().onDestroy();
        // The static fields keep neither this activity nor its views once it is destroyed.
        if (m_Context == this) {
            m_Context = null;
            m_switcher = null;
            m_newsWebView = null;
            m_appliCatalogDialog = null;
        }
    }

    // アクティビティが別のアクティビティを起動した場合の処理
    @Override
    protected void onActivityResult(
				int requestCode,
    			int resultCode,
    			Intent data) {
        // 処理が完了した場合は、以降の処理を実施しない
        if( NewUserAuthManager.get().onActivityResult(
                    requestCode,    // アクティビティが実行された時に指定したリクエストコード
                    resultCode,     // アクティビティの起動結果
                    data)           // 結果として渡されてきたIntent
                == true )
        {
            // A result handled by NewUserAuthManager goes no further; all others go to the
            // superclass.
            return;
        }

        // 通常はsuperのメソッドを呼び出す（変更しないこと）
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        if( mainGame != null ){
        	
        	// Resuming raises both resume flags and clears _v[119], but only once mainGame exists.
        	Main.resume_flag = true;
        	
        	mainGame.resumeAuthFlag = true;
        	
        	Main._v[119] = 0;
		}
    	
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    }

    public boolean isNetError() {
	    // Starts as true, so having no active network counts as an error; otherwise it is the
	    // inverse of connected-or-connecting.
	    boolean ret = true;
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
		
	    if (ni != null) {
	    	ret = ni.isConnectedOrConnecting();  // 接続中または接続処理中か
	    	ret = !ret;  // 論理否定に変換する
	    }
		return ret;
    }
    
    /**
     * Opens the options menu through the static m_Context, so it needs onCreate to have run.
     */
    public void callOpenOptionMenu(){
    	((Activity) m_Context).openOptionsMenu();
    }

    public void startupLogin() {
    	
    	// The login URL is put in GlobalShar before LoginActivity is started with ACTION_VIEW; a
    	// failure to start is ignored.
    	GlobalShar.setURL(getString(R.string.url_login));
    	
        try {
            Intent intent = new Intent();
            intent.setClassName("com.veldevo.daifugou", "com.veldevo.daifugou.LoginActivity");
            //インテントのアクションをViewに設定
            intent.setAction(Intent.ACTION_VIEW);
            //startActivityを呼び出し、LoginActivityを起動
            startActivity(intent);
        }
        catch (Exception e){
        }
    }

    public void startupSignup() {
    	
    	// Same as startupLogin, but with the signup URL.
    	GlobalShar.setURL(getString(R.string.url_signup));
    	
        try {
            Intent intent = new Intent();
            intent.setClassName("com.veldevo.daifugou", "com.veldevo.daifugou.LoginActivity");
            //インテントのアクションをViewに設定
            intent.setAction(Intent.ACTION_VIEW);
            //startActivityを呼び出し、LoginActivityを起動
            startActivity(intent);
        }
        catch (Exception e){
        }
    }

    /**
     * Static, so it uses m_Context; the result is true only when the active network is Wi-Fi and
     * connected.
     */
    public static boolean isWifiConnected() {
    	
    	boolean bRet = false;
    	
        //ConnectivityManagerのインスタンス取得
        ConnectivityManager connMgr = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //ネットワークの情報を取得する
        NetworkInfo info = connMgr.getActiveNetworkInfo(); 
        
        if(info!=null){
	        int iTransportType = info.getType();
	        //Wifi接続中かどうかの判断
	        if((iTransportType==ConnectivityManager.TYPE_WIFI)&&(info.isConnected())){
	            bRet = true;
	        }
	        else{
	            //Wifi未接続ならここを通る
	        	bRet = false;
	        }
        }
        else{
        	
        	bRet = false;
        }
		return bRet;
    }
    
	/**
	 * 接続状態の取得
	 * @return
	 */
	public int getNetworkType() {
		
		ConnectivityManager cm = (ConnectivityManager) m_Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// Saves the previous code before updating, so isSameConnection compares two consecutive
		// calls.
		m_nOldConnectType = m_nConnectType;
		
		if (netInfo != null) {
			
			if (netInfo.isConnected()) {
				
				// A connected network gives 1 for mobile, 2 for Wi-Fi and -1 for any other type;
				// no network or no connection also gives -1.
				switch (netInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
				    m_nConnectType = 1;	// mobile
					break;

				case ConnectivityManager.TYPE_WIFI:
					m_nConnectType = 2;	// wifi
					break;

			    default:
			    	m_nConnectType = -1;	// none
			    	break;
				}
			}
			else {
				m_nConnectType = -1;	// none
			}
		}
		else {
			m_nConnectType = -1;	// none
		}
		
		// On the first call after a reset the old code is 0 and is set to the new one; for
		// example, a first Wi-Fi check gives old = new = 2, so isSameConnection is true.
		if (m_nOldConnectType == 0)
			m_nOldConnectType = m_nConnectType;
		
		return m_nConnectType;
	}

	/**
	 * 接続状態に変化があったかどうかの取得
	 * @return
	 */
	public boolean isSameConnection() {
		
		boolean bRet = false;
        
		// True only when the last two getNetworkType results match, for example 2 then 2; 2 then
		// -1 gives false.
		if(m_nOldConnectType == m_nConnectType) {

			bRet = true;
        }

		return bRet;
	}

	public void initNetworkType() {
		
		// Resetting both codes to 0 makes the next getNetworkType call count as unchanged.
		m_nConnectType = 0;	
		m_nOldConnectType = 0;			
	}

	/**
	 * 遊び方ダイアログの作成
	 */
	public AlertDialog createHowToPlayDialog() {

		// The how-to-play dialog cannot be canceled, and its OK button only closes it.
		return new AlertDialog.Builder(m_Context)
			.setTitle("遊び方")
			.setCancelable(false)
			.setMessage(m_Context.getString(R.string.howtoplay))
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).create();
	}
}
