/*
 * Displays the page whose address arrives in the intent's "URL" extra, in a WebView built in code
 * that becomes the whole content view. Before loading, the view's cache, form data and history are
 * cleared and any cookies are removed. JavaScript, wide viewport and built-in zoom are then
 * enabled. A nested WebViewClient shows a cancelable progress dialog when a page starts loading
 * and removes it when loading finishes, using a flag to track whether the dialog is up. Cancelling
 * the dialog closes the activity.
 */
package com.norverex.android.gui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norverex.android.R;
import com.norverex.core.Log;

/**
 * WebViewActivity is a placeholder activity and expects a URL as one of the extras in the intent
 * 
 * 
 */
public class WebViewActivity extends ActivityBase {
	
	private static final String TAG = WebViewActivity.class.getSimpleName();
	
	private class CustomWebViewClient extends WebViewClient{
		
		
		/**
		 * Set when the dialog is shown and cleared when it is removed, so several start events
		 * before a finish open the dialog only once.
		 */
		boolean isLoading = false;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;
			
			// Returning false lets the given view load the URL itself. Only a load reported for a
			// different view is redirected into mWebView.
			if (view != mWebView) {
				mWebView.loadUrl(url);
				ret = true;
			}
			return ret;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			if (isLoading == true){
				mUiHandler.removeActivityDialog(KDlgIdLoadProgress);
				isLoading = false;
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			if (isLoading == false){
				// show the dialog
				showDialog(KDlgIdLoadProgress);
				isLoading=true;
			}
		}
	}
	
	
	private final int KDlgIdLoadProgress = 0;
	
	
	String mUrlPath = null;
	
	WebView mWebView = null;
	
	@Override
	public int getNorverexActivityAccessFlags() {
		return 6;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getExtras() is used without a check, so the intent must carry extras. A missing "URL"
		// key gives null.
		mUrlPath = getIntent().getExtras().getString("URL");
		

		// create the webview
		mWebView = new WebView(this);
		
		
		
		mWebView.setWebViewClient(new CustomWebViewClient());
		
		try{
			mWebView.clearCache(true);
			mWebView.clearFormData();
			mWebView.clearHistory();
			if (CookieManager.getInstance().hasCookies() == true){
				CookieManager.getInstance().removeAllCookie();
			}
		} catch (Exception e) {
			// clearing is best effort, failures are ignored
		}
	
		
		
		
		WebSettings settings = mWebView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		
		
		// load document
		mWebView.loadUrl(mUrlPath);

	
		setContentView(mWebView);
		
	}


	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialogue = null;

		switch (id){

		// Built once for this id. The client's onPageStarted requests it through showDialog.
		case KDlgIdLoadProgress: {

			ProgressDialog loadingProgress = new ProgressDialog(this);
			loadingProgress.setTitle(getString(R.string.loading));
			loadingProgress.setMessage(getString(R.string.please_wait));
			loadingProgress.setCancelable(true);

			loadingProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(final DialogInterface dialog) {
					try {
						removeDialog(KDlgIdLoadProgress);
					} catch (final IllegalArgumentException e) {
						Log.e(TAG, "progress Dialogue.onClick", e);
					}
					// Cancelling ends the activity, so backing out of a slow load closes the page
					// entirely rather than leaving it half loaded.
					finish();
				}

			});

			dialogue = loadingProgress;
		}
		break;

		default: 
			// unknown dialog
			break;
		}

		return dialogue;
	}

}
