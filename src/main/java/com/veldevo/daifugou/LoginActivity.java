/*
 * Hosts a full-screen WebView that loads the address from GlobalShar.getURL() and shows an
 * indeterminate progress spinner while each page loads. The web view, its container and the
 * back-key confirmation dialog live in static fields set in onCreate. Navigation stays inside the
 * view. The JavaScript object named "android" returns two stored strings and can close the
 * activity, and it is attached only for pages on the same host as that address. The activity
 * clears cache, form data and history on resume and on stop, and finishes itself whenever it
 * stops.
 */
package com.veldevo.daifugou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.veldevo.BsSDK.BsSingleDialog;

public class LoginActivity extends Activity {
	private static BsSingleDialog m_bsDialog;
	private static WebViewEx m_webEx;
	private static FrameLayout m_frmLayout;
	private static AlertDialog m_returnDialog;
	private static boolean m_bIsLoginURL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, as window features must be, so that the client can
		// toggle the title-bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		m_returnDialog = createReturnDialog();
		String strDstDevID = "";
		String strDstSubID = "";
		m_frmLayout = new FrameLayout(this);
		setContentView(m_frmLayout);
		// The sub ID and device ID strings passed here are what the page's imsi() and imei() calls
		// return.
		m_webEx = new WebViewEx(this, strDstSubID, strDstDevID);
		m_frmLayout.addView(m_webEx.getWebView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		String loginURL = GlobalShar.getURL();
		
		m_webEx.loadUrl(loginURL);
		m_webEx.getWebView().requestFocus();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (m_webEx != null) {
			m_webEx.getWebView().clearCache(true); 		//キャッシュクリア
			m_webEx.getWebView().clearFormData();		//入力済みのフォームの状態をクリア
			m_webEx.getWebView().clearHistory();		//Back履歴をクリア
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (m_webEx != null) {
			m_webEx.getWebView().clearCache(true); 		//キャッシュクリア
			m_webEx.getWebView().clearFormData();		//入力済みのフォームの状態をクリア
			m_webEx.getWebView().clearHistory();		//Back履歴をクリア
		}
		// Finishing on every stop means that leaving the screen, even briefly, closes the login
		// page instead of keeping it in the background.
		finish();		//画面を終了させる
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;
		switch (keyCode) {
			// Back never moves through the web history; it only asks whether to return to the app,
			// and returning true consumes the key.
			case KeyEvent.KEYCODE_BACK: {
				if (m_returnDialog != null) {
					m_returnDialog.show();
				}
				break;
			}
			default:{
				bRet = super.onKeyDown(keyCode, event);
			}
		}
		return bRet;
	}

	private AlertDialog createReturnDialog() {
		return new AlertDialog.Builder(this)
		.setTitle(getString(R.string.kakunin_title))
		.setMessage(getString(R.string.return_app_message))
		.setPositiveButton(getString(R.string.cmn_str_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish(); //これでアクティビティを閉じる
			}
		})
		.setNegativeButton(getString(R.string.cmn_str_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//何もしない
			}
		})
		.create();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public class WebViewEx {
		private WebView m_webView;
		private JsObj m_jsObj;

		public WebViewEx(Context context, String imsi, String imei) {
			m_webView = new WebView(context);		//webviewを生成
			m_webView.getSettings().setJavaScriptEnabled(true);
			m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			m_webView.getSettings().setSavePassword(false);	//全般的なパスワード情報が保存されないようにする
			m_webView.getSettings().setSaveFormData(false);	//フォームの入力状態が保存されないようにする
			m_jsObj = new JsObj(imsi,imei);
			// Registered under the name "android" for the first page; shouldOverrideUrlLoading
			// re-adds or removes it on later navigations.
			m_webView.addJavascriptInterface(m_jsObj, "android");
			m_webView.setFocusable(true);               	//フォーカス有効
			m_webView.setFocusableInTouchMode(true);    	//タッチでフォーカスを変える
			m_webView.setWebViewClient(new CustomWebViewClient());
		}

		public WebView getWebView() {
			return m_webView;
		}
		
		public void loadUrl(String url) {
			m_webView.loadUrl(url);
		}

		//------------------------------------------------------
		//自作のWebViewClient
		//------------------------------------------------------
		class CustomWebViewClient extends WebViewClient {
			public CustomWebViewClient() {
				super();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				setProgressBarIndeterminateVisibility(true);		//プログレスバー ON
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				setProgressBarIndeterminateVisibility(false);		//プログレスバー OFF
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//JavaScriptインターフェースはこのアプリのページにだけ渡す
				if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(GlobalShar.getURL()).getHost())) {
					// Hosts are compared after parsing both URLs, so a page on the login address's
					// host keeps the object even on a different path, while a page on another host
					// loses it.
					view.addJavascriptInterface(m_jsObj, "android");
				} else {
					view.removeJavascriptInterface("android");
				}
				view.loadUrl(url);
				// Returning true after loading the URL here keeps every link in this WebView
				// rather than handing it to another app.
				return true;		//このWebView内で読み込む
			}
		}

		//------------------------------------------------------
		//JavaScriptインターフェース
		//------------------------------------------------------
		class JsObj {
			private String mSubscriberId;
			private String mDeviceId;

			public JsObj(String imsi,String imei){
				this.mSubscriberId = imsi;
				this.mDeviceId = imei;
			}

			//端末のsimIDを取得
			public String imsi() {
				return mSubscriberId;
			}
			//端末のIDを取得
			public String imei() {
				return mDeviceId;
			}
			//アプリを終了する
			public void returnApp() {
				// Callable from page JavaScript; finish is the outer activity's method, so a page
				// can close the login screen.
				finish(); //これでアクティビティを閉じる
			}
		}
	}
}
