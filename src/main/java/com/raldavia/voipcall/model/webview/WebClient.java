package com.raldavia.voipcall.model.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.model.utility.WiFiListener;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.custom.dialog.CustomDialog;
import com.raldavia.voipcall.ui.custom.menu.CustomMenu;
import com.raldavia.voipcall.ui.custom.menu.CustomMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView Client to open the URl.
 */
public class WebClient extends Activity implements View.OnClickListener ,
CustomMenu.OnMenuItemSelectedListener, View.OnLongClickListener, CustomDialog.OnCustomDialogDismiss, WiFiListener.WifiListenerInterface {
	
	private static final String TAG = WebClient.class.getSimpleName();
	private WebView mWebView;
	private String mUrl;
	private int mPosition;
	
	/** Menu object. */
	private CustomMenu mMenu;
	
	/**
	 * Reads the page URL and the menu position from the launching intent. The position is the key
	 * under which WebViewManager caches this page's WebView. Without extras, mUrl stays null and
	 * mPosition stays 0.
	 */
	@SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			mUrl = bundle.getString("url");
			mPosition = bundle.getInt("position");
		}
		LinearLayout backBtn = (LinearLayout) findViewById(R.id.web_back_container);
		backBtn.setOnClickListener(this);
		backBtn.setOnLongClickListener(this);

		mMenu = new CustomMenu(this, this, getLayoutInflater());
		mMenu = loadMenuItems(mMenu);
	}
	
	/**
	 * Only the field is dropped here, and the WebView's context is pointed at the application. The
	 * WebView itself stays in the layout and may stay in WebViewManager, and onResume looks it up
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();
	    // Ensure that the WebView has no reference to the activity when it is not used any more!
		if (mWebView != null && mWebView.getContext() instanceof MutableContextWrapper) {
			((MutableContextWrapper) mWebView.getContext()).setBaseContext(getApplicationContext());
		}
		mWebView = null;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// The WebView is looked up or built on every resume, so returning to this screen
		// reattaches the cached page. Off the network, every cached view and all cookies are
		// cleared before the screen closes.
		if (WiFiListener.getInstance( this ).isOnExplorerNetwork()) {
		  Log.d( TAG, "onResume() Is on an Explorer network." );
		  initializeWebView();
		} else {
	      Log.d( TAG, "onResume() Is not on an Explorer network, return to main screen." );
		  clearAllWebViews();
		  backToHome();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back is handled in this order: an open menu is closed first, then web history is walked
		// back, and only when there is no history does the screen finish.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mMenu != null && mMenu.isShowing()) {
					mMenu.hide();
					handled = true;
				} else {
					if(mWebView != null && mWebView.canGoBack()) {
						mWebView.goBack();
						handled = true;
					} else {
						finish();
						handled = true;
					}
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				showMenu();
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.web_back_container) {
			finish();
		}
	}
	
	/**
	 * Method called to go back to home activity.
	 */
	private void backToHome() {
		finish();
	}

	/**
	 * Method invoked when the exit menu item is selected. Starts the
	 * MenuScreen with the Exit flag set.
	 * 
	 */
	private void exitApp() {
		// CLEAR_TOP removes activities above an existing MenuScreen. MenuScreen checks the Exit
		// extra in onNewIntent and finishes itself.
		startActivity(new Intent(this, MenuScreen.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("Exit", true));
	
	}

	/**
	 * Populates the list of menu items.
	 * 
	 * @param mMenu
	 *            CustomMenu object
	 * @return CustomMenu with list of menu items
	 */
	public CustomMenu loadMenuItems(CustomMenu mMenu) {
		// The ids "1", "2" and "3" must match the checks in MenuItemSelectedEvent. They are not in
		// display order: Refresh ("3") is listed first.
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

	    // Instantiate menu item
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.refresh));
		cmi.setId("3");
		menuItems.add(cmi);

		// Instantiate menu item
		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.return_to_menu));
		cmi.setId("1");
		menuItems.add(cmi);

		// Instantiate menu item
		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.menu_exit));
		cmi.setId("2");
		menuItems.add(cmi);

		mMenu.setMenuItems(menuItems);
		return mMenu;
	}

	/**
	 * Display menu, if menu is visible, then hide the menu.
	 */
	private void showMenu() {
		if (mMenu.isShowing()) {
			mMenu.hide();
		} else {
			mMenu.show(findViewById(R.id.parent));
		}
	}
	
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selectedMenuItem) {
		// The ids are the ones assigned in loadMenuItems.
		if (selectedMenuItem.getId().equals("1")) {
			backToHome();
		} else if (selectedMenuItem.getId().equals("2")) {
			exitApp();
		} else if (selectedMenuItem.getId().equals("3")) {
	      // A refresh reloads mUrl without the no-cache headers. Only the first load in
	      // initializeWebView sends them. A view cleared off the network is not refreshed.
	      if (mUrl != null && mWebView != null) {
	    	mWebView.loadUrl(mUrl);
	  	  } 
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		// Returning true consumes the long press, so onClick does not also finish the screen.
		openRefreshDialog();
		return true;
	}
	
	private void openRefreshDialog() {
		CustomDialog cusDialog = new CustomDialog(this);
		cusDialog.setMessage(getString(R.string.refresh_webview));
		cusDialog.setListener(this);
		cusDialog.show();
	}
	
	@Override
	public void dialogClickYes() {
		// A confirmed refresh behaves like the Refresh menu item.
		if (mUrl != null && mWebView != null) {
		  mWebView.loadUrl(mUrl);
		}
	}

	@Override
	public void dialogClickNo() {
		
	}

	// WiFi Listener Interface implementation

	@Override
	public void showSignalStrength(int signalStrength) {
	}

	@Override
	public void onNewConnectedNetwork(boolean isOnExplorerNetwork) {
	  Log.d( TAG, "setIsOnExplorerNetwork(" + isOnExplorerNetwork + ")");
	  // Leaving the network wipes the cached pages and cookies but keeps this screen open.
	  // onResume closes it on the next resume.
	  if (!isOnExplorerNetwork) {
	    clearAllWebViews();
	  }
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void initializeWebView() {
	  final FrameLayout container = (FrameLayout) findViewById(R.id.webview_container);
	  final WebClient client = this;
	  final WebViewManager webviewManager = WebViewManager.getInstance(this);
	  mWebView = webviewManager.getWebView(mPosition);
	  // A view this screen built that has not finished its first page is not cached yet, but is
	  // still in the container; it is taken again instead of building a second one.
	  if (mWebView == null && container.getChildCount() > 0) {
	    mWebView = (WebView) container.getChildAt(0);
	  }
		
      if (mWebView == null) {
        MutableContextWrapper contextWrapper = new MutableContextWrapper(this);
        mWebView = new WebView(contextWrapper);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(false);
        mWebView.getSettings().setGeolocationEnabled(false);
        mWebView.getSettings().setSaveFormData(false);
	    // These headers are sent only with the initial load below.
	    Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
	    noCacheHeaders.put("Pragma", "no-cache");
	    noCacheHeaders.put("Cache-Control", "no-cache");
	    mWebView.getSettings().setLoadWithOverviewMode(true);
	    mWebView.getSettings().setUseWideViewPort(true);
	    mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    mWebView.setWebViewClient(new WebViewClient() {
	      @Override
	      public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
	      Log.e( TAG, "onReceivedError() errorCode=" + errorCode + " description=" + description + " failingUrl=" + failingUrl );
	      // client is used because "this" inside the anonymous class refers to the WebViewClient,
	      // not the activity.
	      Toast.makeText( client, description, Toast.LENGTH_SHORT).show();
	      }

	      @Override
	      public void onPageStarted(WebView view, String url, Bitmap facIcon) {
	        
	      }
	      @Override
	      public void onPageFinished(WebView view, final String url) {
	        // The view is put into the cache only once a page has finished loading. Until then,
	        // each resume takes it again from the container.
	        if (mWebView != null) {
	          mWebView.setTag("Position " + mPosition);
	        }
  	        webviewManager.setWebView(mPosition, mWebView);
	      }
	    });
	    mWebView.setDownloadListener(new DownloadListener() {			 
	      final String MimeTypeApplicationPdf = "application/pdf";
	      @Override
	      public void onDownloadStart(String url, String userAgent,
	      	  String contentDisposition, String mimetype, long contentLength) {
	      // Only PDF downloads are acted on; every other MIME type is ignored.
	      if (MimeTypeApplicationPdf.equals(mimetype)) {
	      	ManualManager.getInstance(getApplicationContext()).openManual(url);
	       }
		  }
	    });
	    if (mUrl != null) {
		  Log.i( TAG, "initializeWebView() Load URL=" + mUrl+ ".");
	      mWebView.loadUrl(mUrl, noCacheHeaders);			
        } else {
	      Toast.makeText(this, getText(R.string.error), Toast.LENGTH_SHORT).show();
        }
      } else {
        // Points the cached view's context at the current activity instead of the one that created
        // it.
        if(mWebView.getContext() instanceof MutableContextWrapper) {
            ((MutableContextWrapper) mWebView.getContext()).setBaseContext(this); // Rebind the cached WebView to this activity as context
        } 
      }
	  // If the WebView has a parent it must be removed otherwise an exception is thrown.
	  if (mWebView.getParent() != null) {
		  Log.d( TAG, "initializeWebView() Clear all views from mWebView parent." );
		  ((ViewGroup) mWebView.getParent()).removeAllViews();
	  }
	  container.addView(mWebView);
	}
	
	/**
	 * Clears all views related to the WebView an references.
	 */
	private void clearAllWebViews() {
      // The view is detached before the reference is dropped. The cached views are then blanked,
      // so no page survives leaving the network.
      Log.d( TAG, "clearAllWebViews() Clear all references to WebViews an destroy them." );
      final FrameLayout container = (FrameLayout) findViewById(R.id.webview_container); 
      container.removeAllViews();
      mWebView = null;
      CookieManager.getInstance().removeAllCookie();
      WebViewManager.getInstance(this).clearAllViews();
	}
	
}
