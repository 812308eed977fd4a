/*
 * Adapts an array of MainMenuElements to the main menu list and handles taps on its rows. Each tap
 * is first checked against WiFiListener's explorer-network state, and off that network only a
 * warning dialog appears. Row 0 leads to the call screens: if no account is registered a dialog
 * asks first, its yes opens registration and its no still goes on to callRespectiveScreen.
 * callRespectiveScreen picks a screen from the last active screen stored by HistoryManager and
 * from the current call state. Any other row builds an http URL on the account domain and starts
 * WebClient with that URL and the row position.
 */
package com.raldavia.voipcall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.controller.registration.UserControlUiRegistration;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationInfo;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.model.utility.Utility;
import com.raldavia.voipcall.model.utility.WiFiListener;
import com.raldavia.voipcall.model.webview.WebClient;
import com.raldavia.voipcall.ui.call.CallView;
import com.raldavia.voipcall.ui.call.InCallView;
import com.raldavia.voipcall.ui.contact.ContactsView;
import com.raldavia.voipcall.ui.custom.dialog.CustomDialog;
import com.raldavia.voipcall.ui.history.HistoryView;
import com.raldavia.voipcall.ui.registration.RegistrationView;

/**
 * MainMenuListAdapter extends ArrayAdapter, it is a adapter class used to All
 * the Events of menu should be controlled,Click on any menu it should display a
 * respective screen. 
 */
public class MainMenuListAdapter extends ArrayAdapter<MainMenuElements> implements
		AdapterView.OnItemClickListener, CustomDialog.OnCustomDialogDismiss 
{

	private MainMenuElements[] items;
	private LinearLayout row = null;
	private Activity activity;
	private UserControlUiRegistration registerControl;
	private UserControlUiCall mUserControlUiCall;

	private static final String TAG = MainMenuListAdapter.class.getSimpleName();
	private Context mContext;
	private Context mApplContext;

	public MainMenuListAdapter(Activity _activity, Context applContext, MainMenuElements[] _items) {
		super(_activity, R.layout.meu_row, _items);
		activity = _activity;
		mContext = _activity;
		mApplContext=applContext;
		items = _items;
		mUserControlUiCall = new UserControlUiCall(_activity);
		registerControl = new UserControlUiRegistration(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each call inflates a fresh row instead of reusing convertView, and the row field holds
		// just the latest row built.
		row = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.meu_row, null);

		TextView label = (TextView) row.findViewById(R.id.element_name);
		label.setText(items[position].getMenuName());

		ImageView imageView = (ImageView) row.findViewById(R.id.element_image);
		// getResourceId returns 0 when setResourceId was never called for that element, so every
		// element needs a real drawable id.
		imageView.setImageDrawable(mContext.getResources().getDrawable(
				items[position].getResourceId()));
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  // The network check comes before any row is handled, so off the explorer network no row
	  // opens a screen.
	  if (!WiFiListener.getInstance( mContext ).isOnExplorerNetwork()) {
		// Warning message should be displayed that the current network is not explorer 
		Utility.showDialog(mContext, mContext.getString(R.string.network_no_explorer), mContext.getString(R.string.connection_error));
	  } else {
        if (position == 0) {
  	      Logger.log("Selected Position 0",MainMenuListAdapter.class);
	      // The dialog's buttons come back through dialogClickYes and dialogClickNo at the end of
	      // this class.
	      if (!registerControl.isAccountRegistered()) {
		    CustomDialog cusDialog = new CustomDialog(mContext);
		    cusDialog.setMessage( mContext.getString( R.string.register_first ) );
		    cusDialog.setButton( mContext.getString(R.string.ok), mContext.getString( R.string.cancel ) );
		    cusDialog.setListener(this);
		    cusDialog.show();
	      } else {
			callRespectiveScreen();
	  	  }
	    } else {
		  openWeb(position);
	    }
	  }
    }

	/**
	 * This method is responsible for opening the web screen with required URL
	 * 
	 * @param position 
	 */
	private void openWeb(int position) {
		String url = "http://";
	    UserControlUiRegistration mUserControlUiRegistration = new UserControlUiRegistration(mContext);
		RegistrationInfo regisInfo = mUserControlUiRegistration.getRegistrationInfo();
		String domain = regisInfo.getAccDomain();
		// A null or empty account domain falls back to the default_domain string resource.
		if (domain == null || "".equals(domain)) {
			domain = mContext.getResources().getString(R.string.default_domain);
		}
		if (position == 1) {
			url = url + domain + "/";
		} else if (position == 2) {
			url = url + domain + "/point";
		} else {
			url = url + domain + "/dash";
		}
		Intent intent = new Intent(mContext, WebClient.class);
		intent.putExtra("url", url);
		// The position lets WebClient ask WebViewManager for the WebView already cached for this
		// row.
		intent.putExtra("position", position);
		mContext.startActivity(intent);
	}
	
	/**Calls the corresponding screen either to History or CallView ,InCallView
	 * 
	 */
	public void callRespectiveScreen() {
		// The branches are tried in order, so a live call wins over the stored screen unless that
		// screen is DTMF_VIEW. Example: with a call on and HISTORY_VIEW stored, InCallView opens
		// with isDTMF false; with no call and IN_CALL_VIEW stored, CallView opens. With no call
		// and a stored value that matches none of the listed screens, nothing is started.
		int screenType=HistoryManager.getInstance(mContext).getLastActiveScreen();
		if(mUserControlUiCall.isCallStateON()&& (screenType != HistoryManager.Screen.DTMF_VIEW.ordinal()))
		  {
			 showInCallScreen(false);
		 } 
		else if(screenType == HistoryManager.Screen.IN_CALL_VIEW.ordinal()&&(!mUserControlUiCall.isCallStateON()) )
		 {
			 showCallScreenIfActive(false);
		 }
		else if(screenType == HistoryManager.Screen.DIAL_VIEW.ordinal()) 
		 {
			 mContext.startActivity(new Intent(mContext, CallView.class));
		 }
		else if(screenType == HistoryManager.Screen.CONTACT_VIEW.ordinal())
		 {
			 mContext.startActivity(new Intent(mContext, ContactsView.class));
		 }
		else if(screenType == HistoryManager.Screen.HISTORY_VIEW.ordinal())
		 {
			 mContext.startActivity(new Intent(mContext, HistoryView.class));
		 }
		else if(screenType == HistoryManager.Screen.DTMF_VIEW.ordinal())
		 {
			// A stored DTMF screen reopens InCallView with isDTMF true while a call is on, and the
			// dial screen otherwise.
			showCallScreenIfActive(true);
		 }
	}

   
	/**
	 *  This method shows in call activity based on the boolean flag DTMF
	 *  @param isDTMF
	 */
   private void showCallScreenIfActive(boolean isDTMF){
	   // With no call on, CallView opens instead of the in-call screen, whatever isDTMF is.
	   if(mUserControlUiCall.isCallStateON()){
		   showInCallScreen(isDTMF);
		} 
		 else {
			 mContext.startActivity(new Intent(mContext, CallView.class));
		}
   }
    
	/** Method is called to show the in call screen
	 * 
	 */
  private void showInCallScreen(boolean  isDTMF){
	Logger.log("showCallScreenIfActive",MainMenuListAdapter.class);
	Intent intent = new Intent(mContext, InCallView.class);
	intent.putExtra("isDTMF", isDTMF);
	mContext.startActivity(intent);
   }
	
	@Override
	public void dialogClickYes() {
		// Yes sends the user to registration; no, below, still opens the call screens without a
		// registered account.
		mContext.startActivity( new Intent( mContext, RegistrationView.class ));
	}

	@Override
	public void dialogClickNo() {
	  callRespectiveScreen();
	}
	
}
