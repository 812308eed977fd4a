package com.raldavia.voipcall.model.webview;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage the webview.
 */

public class WebViewManager {
	/**
	 * Lazily created single instance holding the cached WebViews keyed by menu position.
	 */
	private static WebViewManager mWebViewManager;
	private Context mContext;
	private Map <Integer, WebView> mWebviewList ;
	private static final String TAG = WebViewManager.class.getSimpleName();

	public WebViewManager(Context _context) {
		mContext = _context;
		mWebviewList = new HashMap <Integer, WebView>();
	}

	public static WebViewManager getInstance(Context _context) {
		if( mWebViewManager != null ) {
			return mWebViewManager;
		} else {
			// Keeps the application context, so the manager does not hold on to the activity that
			// first called it.
			mWebViewManager = new WebViewManager(_context.getApplicationContext());
		}
		return mWebViewManager;
	}

	/**
	 * Returns null when nothing has been cached for this position.
	 */
	public WebView getWebView (int position) {
	  WebView webView = null;
	  try {
	    webView = mWebviewList.get(position);
	  } catch (Exception e) {
	    System.err.println(e);
	  }
	  return webView;
	}

	/**
	 * Replaces any view already stored under this position.
	 */
	public void setWebView (int position, WebView _webview) {
		mWebviewList.put(position, _webview);
	}
	
	/**
	 * Blanks each cached view, clears its cache and history, pauses and destroys it. The old map
	 * is then replaced with an empty one and all cookies are removed.
	 */
	public void clearAllViews () {
	  final int size = (mWebviewList == null ? 0 : mWebviewList.size());
	  Log.d( TAG, "clearAllViews() Clearing " + (mWebviewList == null ? "<null list>" : size) + " WebViews." );
	  for (WebView webView : mWebviewList.values()) {
	     if  (webView != null) {
           webView.loadUrl("about:blank");
	       webView.clearCache(true);
	       webView.clearHistory();
           if (Build.VERSION.SDK_INT > 10) { // Build.VERSION_CODES.HONEYCOMB
             webView.onPause(); // Stop all layout engine timers, content video or audio playing
	       }
	       webView.destroy();
	     }
	  }
	  mWebviewList = new HashMap <Integer, WebView>();
	  CookieManager.getInstance().removeAllCookie();
	}
}
