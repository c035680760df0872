/*
 * Shows a full-screen dialog that wraps a WebView loading a preset URL, driven through one shared
 * instance. Callers call initialize with a Handler and Context first, then setURL, then show. show
 * posts two runnables to the handler: one builds a fresh dialog and WebView, and the other
 * displays that dialog. While a dialog is up, isShowView stays false, so further show calls do
 * nothing; cancelling the dialog reopens that gate and runs the end callback. After each page load
 * the cookies for that URL are scanned, and a name-changed flag may be set, which callers read and
 * clear.
 */
package com.veldevo.daifugou;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldevo.BsSDK.BsLog;
import com.veldevo.googleplay.util.Logger;

public class showAvatarWebView {
	
	public static final String TAG = "shoAvatarWebView";

	/**
	 * Static, so the dialog, the WebView and the URL are shared by every user of the class, not
	 * only by the singleton.
	 */
	private static Dialog		m_showAvaterDialog;
	private static boolean 		m_bCancelAvaterDialog = false;
	private static WebView 		m_showAvaterWebview;

	private static String viewURL = "";
	
	/**
	 * Eagerly created single instance returned by get().
	 */
	private static final showAvatarWebView SELF = new showAvatarWebView();
	
	private Activity mActivity = null;
	private Handler mHandler = null;
	private Context mContext = null;
	private boolean paidMember = false;
	private int carrierID = 0;
	/**
	 * Gate for show; createAvaterView closes it and only the dialog's cancel listener opens it
	 * again.
	 */
	private boolean isShowView = true;
	private boolean 			mNameChangedNotified = false;
	private Runnable mOnAvatarEditEndListener = null;
	
	public static showAvatarWebView get(){
		return SELF;
	}	

	/**
	 * Must run before show, because show posts to mHandler and the dialog is built with mContext.
	 */
	public void initialize(Handler handler, Context context){
		mHandler = handler;
		mContext = context;
		mNameChangedNotified = false;
		mOnAvatarEditEndListener = null;
	}

	public void setUserInfo(boolean isPaid, int carrier){
		paidMember = !isPaid;
		carrierID = carrier;
	}
	
	public void setURL(String url){
		viewURL = url;
	}
	
	/**
	 * The callback is replaced even when the gate is closed, so a later cancel runs the newest
	 * callback.
	 */
	public void show(Runnable onAvatarEditEnd){
		mOnAvatarEditEndListener = onAvatarEditEnd;
		if( isShowView  ) {
			// Both runnables go to the same handler and run in posting order, so the dialog exists
			// before the show step looks at it.
			mHandler.post(m_RunnableCreateAvaterView);
			mHandler.post(m_RunnableShowAvaterDialog);
		}	
	}

	public boolean isNameChangedNotified() {
		return mNameChangedNotified;
	}
	
	public void clearNameChangeNotify() {
		mNameChangedNotified = false;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	//
	//
	//  avatter
	//
	////////////////////////////////////////////////////////////////////////////////////	

    //-----------------------------------------------------------------------------
    //                                                          createAvaterView
    //-----------------------------------------------------------------------------
    private Runnable m_RunnableCreateAvaterView = new Runnable(){
        public synchronized void run(){
            if( m_showAvaterDialog != null ){
            	m_showAvaterDialog = null;
            }
            // Builds a new dialog and WebView every time, replacing the references held in the
            // static fields.
            createAvaterView();
    	}
    };
    
    //-----------------------------------------------------------------------------
    public Runnable m_RunnableShowAvaterDialog = new Runnable(){
        public synchronized void run(){
            if( m_showAvaterDialog != null ){
                m_showAvaterDialog.show();
            }
            // A dialog that did not end up showing is dismissed; a plain dismiss does not fire the
            // cancel listener, so isShowView stays false.
            if(!m_showAvaterDialog.isShowing()){
                m_showAvaterDialog.dismiss();
            }
        }
    };

	//-----------------------------------------------------------------------------
	//                                                          createAvaterView
	//-----------------------------------------------------------------------------
	private void createAvaterView(){
		View     SubView;
		
		// Destroys the previous WebView before a new one is inflated.
		if(m_showAvaterWebview !=null){
        	m_showAvaterWebview.destroy();
        	m_showAvaterWebview = null;
        }
		
        m_showAvaterDialog = new Dialog(mContext);
        // The gate closes when this runs on the handler thread, not when show posts it.
        isShowView = false;
		
		if(Logger.isEnable())Logger.info(showAvatarWebView.TAG,"strURL = " + viewURL);
		
		SubView = LayoutInflater.from(mContext).inflate(R.layout.avatar_webview, null);

        m_showAvaterWebview = (WebView) SubView.findViewById(R.id.avatar_view);
        
        m_showAvaterWebview.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport makes the page start zoomed out to fit the
        // screen width.
        m_showAvaterWebview.getSettings().setLoadWithOverviewMode(true);
        m_showAvaterWebview.getSettings().setUseWideViewPort(true);
        
        m_showAvaterWebview.setWebViewClient(
        	new WebViewClient(){
        		
        		private ProgressDialog dialog = null;
        		
        		@Override
        		public void onPageStarted(WebView view, String url, Bitmap favicon){
        			super.onPageStarted(view, url, favicon);
        			
        			// A new progress dialog is created only when none is showing, so several page
        			// starts before one finish do not stack dialogs.
        			if(dialog == null || !dialog.isShowing()){
        				dialog = new ProgressDialog( mContext );
        				dialog.setTitle("読み込み中");
        				dialog.show();
        			}
        		}
        		
        		@Override
        		public void onPageFinished( WebView view, String url ) {
        			super.onPageFinished(view, url);

        			BsLog.warning( showAvatarWebView.TAG, "onPageFinished url = " + url );
        			
        			//	cookieの取り出し
        			String cookie = CookieManager.getInstance().getCookie(url);
        			if( cookie != null ) {
        				String strNameChanged = "";
        				
        				// The cookie string has the form "a=1; b=2", so it is split on semicolons
        				// and each pair is trimmed.
        				String[] oneCookie = cookie.split( ";" );
        				for( String pair : oneCookie)
        				{
        					pair = pair.trim();

        					BsLog.warning( showAvatarWebView.TAG, "onPageFinished pair = " + pair );
        					//	 X-TB-NAME-CHANGED-ID=
        					if(pair.contains( "X-TB-NAME-CHANGED-ID" ) )
        					{
        						final String name = "X-TB-NAME-CHANGED-ID" + "=";
        						
        						// Cuts off the 21-character prefix "X-TB-NAME-CHANGED-ID=", so the
        						// pair "X-TB-NAME-CHANGED-ID=changed" yields "changed"; a later
        						// matching pair overwrites an earlier one.
        						strNameChanged = pair.substring( name.length() );
        					
        						BsLog.warning( showAvatarWebView.TAG, "= " + "X-TB-NAME-CHANGED-ID" + "=" + strNameChanged );
        					}
        				}
        				
        				// The flag is only ever set here; it is cleared only by
        				// clearNameChangeNotify or initialize.
        				if( strNameChanged.equals( "changed" ) )
        				{
        					mNameChangedNotified = true;
        				}
        			}
        						
        			if(dialog != null){
        				dialog.dismiss();
        				dialog = null;
        			}
        		}
        	}
        );
        
        m_showAvaterWebview.loadUrl(viewURL);

        try{
	        // requestWindowFeature must come before setContentView; if the order is broken, the
	        // exception is caught and printed below.
	        m_showAvaterDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );			// ダイアログにタイトルを付けない
	        m_showAvaterDialog.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );			// フルスクリーンで表示
	        m_showAvaterDialog.setContentView( SubView );
	        m_showAvaterDialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );	// サイズの変更
	        // Cancel, such as the back key, reopens the gate for show and then runs the callback
	        // stored by show.
	        m_showAvaterDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener(){
                // --------------------------------------------
                // ダイアログが終了された
                public void onCancel(DialogInterface dialog){
    		        // キャンセル
                	isShowView = true;
                    
                    if( mOnAvatarEditEndListener != null ) {
                    	mOnAvatarEditEndListener.run();
                    }
                }
            }
	        );

	        // Touches outside the dialog do not cancel it, so only a cancel ends it through the
	        // listener above.
	        m_showAvaterDialog.setCanceledOnTouchOutside(false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}    
}
