/*
 * Shows the main menu list, a header with registration and WiFi status icons, and an options menu
 * opened by the menu key. onCreate builds the list elements and the options items through
 * MenuScreenHandler and hands the elements to MainMenuListAdapter, which then handles row taps.
 * The registration and signal-strength callbacks only switch the registered and wifi icons.
 * Another screen can bring this one forward with FLAG_ACTIVITY_CLEAR_TOP and an Exit extra, which
 * onNewIntent reads to finish it.
 */
package com.raldavia.voipcall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.BaseActivity;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.model.utility.NotifManager;
import com.raldavia.voipcall.ui.custom.menu.CustomMenu;
import com.raldavia.voipcall.ui.custom.menu.CustomMenuItem;
import com.raldavia.voipcall.ui.registration.RegistrationView;

/**
 * Main class to display all menu options. It also shows the
 * registration and WiFi status.
 * 
 */
public class MenuScreen extends BaseActivity implements View.OnClickListener,
		CustomMenu.OnMenuItemSelectedListener 
{

	private MainMenuListAdapter mainMenuListAdapter;
	private MainMenuElements[] elements = null;
	private MenuScreenHandler handler;
	/**
	 * These are set in initUI and used by the callbacks below, so initUI has to run before any of
	 * them.
	 */
	private ImageView registeredIcon, ftrightIcon1, wifiIcon;
	/** Menu object. */
	private CustomMenu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_screen);
		// The handler is created before initUI and supplies both the list elements and the options
		// menu items.
		handler =  new MenuScreenHandler(this);
		initUI();
		elements=handler.getMainMenuElements();
		mainMenuListAdapter = new MainMenuListAdapter(this,getApplicationContext(),elements);
		setResultView(mainMenuListAdapter);
		
		mMenu = new CustomMenu(this, this, getLayoutInflater());
		mMenu = handler.loadMenuItems(mMenu);
		
	}
	
	 
	/**
	 * Finishes the activity if the intent carries the Exit flag. */
	private void isAppExit(Intent intent){
		  // Only onNewIntent calls this, so an Exit extra on the intent that first creates the
		  // activity is not read.
		  Bundle bundle = intent.getExtras();
          if(bundle != null && bundle.getBoolean("Exit")){
        	Logger.log("App Exit",MenuScreen.class);
            finish();
          }
	}
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		isAppExit(intent);
	}


	@SuppressWarnings("deprecation")
	private void initUI() {
		ImageView leftIcon = (ImageView) findViewById(R.id.left_page_icon);
		leftIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.home_icon));
		TextView leftText = (TextView) findViewById(R.id.left_page_text);
		leftText.setText(getString(R.string.menu));
		ImageView ftleftIcon = (ImageView) findViewById(R.id.left_ft_icon);
		ftleftIcon.setVisibility(View.INVISIBLE);
		registeredIcon = (ImageView) findViewById(R.id.right_page_icon1);
		registeredIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.registered_icon));
		wifiIcon = (ImageView) findViewById(R.id.right_page_icon2);
		ftrightIcon1 = (ImageView) findViewById(R.id.right_ft_icon);
		ftrightIcon1.setImageDrawable(getResources().getDrawable(
				R.drawable.setting_icon));
		ftrightIcon1.setOnClickListener(this);
	}

	@Override
	public void onResume() {
	  super.onResume();
	  // The settings icon, disabled when tapped in onClick, is enabled again each time the screen
	  // resumes.
	  ftrightIcon1.setEnabled(true);
	}

	/**
	 * List will be displayed in this method
	 * 
	 * @param searchReltList_
	 */
	private void setResultView(MainMenuListAdapter searchReltList_) {
		ListView listView = (ListView) findViewById(R.id.menu_screen_list);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(searchReltList_);
		listView.setOnItemClickListener(searchReltList_);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.right_ft_icon) {
			// While disabled, further taps on the icon do not start RegistrationView again until
			// onResume enables it.
			ftrightIcon1.setEnabled(false);
			Intent intentRegNewAcc = new Intent(MenuScreen.this,RegistrationView.class);
			startActivity(intentRegNewAcc);
		} 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Registration resources are released on every key event, for any key code, before the
	    // menu key is checked.
	    RegistrationManager.getInstance(this).releaseRegistrationResources();
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
	public void onDestroy() {
		super.onDestroy();
		// The notification is cancelled here and also in onBackPressed.
		NotifManager.cancelNotif();
	}

	/**
	 * The registered icon is visible only after registeringDone or accountRegister, and hidden
	 * while registering, on failure, when no account is registered or when the signal level is out
	 * of range.
	 */
	@Override
	public void registering() {
		registeredIcon.setVisibility(View.INVISIBLE);	
	}

	@Override
	public void registeringDone() {
		registeredIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public void registeringFailed(String errorMessage) {
		registeredIcon.setVisibility(View.INVISIBLE);			
	}

	@Override
	public void accountRegister() {
		registeredIcon.setVisibility(View.VISIBLE);	
	}

	@Override
	public void accountNotRegister() {
		registeredIcon.setVisibility(View.INVISIBLE);			
	}

	@SuppressWarnings("deprecation")
	@Override
	public void showSignalStrength(int signalStrength) {
		// Levels 0 to 3 each pick their own wifi drawable; any other value, such as -1 or 4, shows
		// no_wifi and also hides the registered icon.
		switch (signalStrength) {
		case 0:
			wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_0));				
			break;
		case 1:
			wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_1));				
			break;
		case 2:
			wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_2));
			break;
		case 3:
			wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.wifi_3));				
			break;
		default:
			wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_wifi));
				registeredIcon.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selectedMenuItem) {
		if (selectedMenuItem.getId().equals("1")) {
			Intent intentRegNewAcc = new Intent(MenuScreen.this,RegistrationView.class);
			startActivity(intentRegNewAcc);
		} else if (selectedMenuItem.getId().equals("2")) {
			// Item 2 clears HistoryManager's stored last screen, which callRespectiveScreen reads,
			// and then finishes; item 1 opens registration just as the settings icon does.
			HistoryManager.getInstance(this).clearLastActiveScreen();
	    	finish();
		} 		
	}
	
	@Override
	public void onBackPressed(){
		// The notification is cancelled after the default back handling has run.
		super.onBackPressed();
		NotifManager.cancelNotif();
	}
}
