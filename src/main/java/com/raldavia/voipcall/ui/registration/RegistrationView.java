/*
 * Runs the settings screen where the user edits the SIP account name, password and domain, picks a
 * ringtone, toggles vibrate, incoming reception and logging, and registers or unregisters. Stored
 * values are loaded from UserControlUiRegistration in onResume and written back through
 * saveSettings. Registration progress arrives through the accountRegister, registering,
 * registeringDone and registeringFailed callbacks, which set the registered icon and the button
 * caption. That caption in turn decides whether the next tap registers or unregisters. Leaving the
 * screen checks that the fields are not empty, and when the account fields differ from the stored
 * info, a dialog asks whether to save and register or to discard.
 */
package com.raldavia.voipcall.ui.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.registration.UserControlUiRegistration;
import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationInfo;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.BaseActivity;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.model.utility.PermissionsUtil;
import com.raldavia.voipcall.model.utility.Utility;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.custom.dialog.SipPermissionDialog;
import com.raldavia.voipcall.ui.custom.menu.CustomMenu;
import com.raldavia.voipcall.ui.custom.menu.CustomMenuItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RegistrationView extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		CustomMenu.OnMenuItemSelectedListener, SipPermissionDialog.OnSipPermissionDialogDismiss {

	private static final String TAG = RegistrationView.class.getSimpleName();

	/**
	 * These fallbacks are shown by onResume when the stored value is an empty string. They are not
	 * stored until saveSettings or register runs.
	 */
	private static String DEFAULT_USERNAME = "0501";
	private static String DEFAULT_PASSWORD = "0501";
	private static String DEFAULT_DOMAIN = "192.168.0.1";

	/**
	 * Created in the first onResume; every settings read and write in this class assumes that has
	 * already happened.
	 */
	private UserControlUiRegistration mUserControlUiRegistration;

	private Spinner ringToneView;
	private CheckBox vibCheckBox;
	private CheckBox loggerValue;
	private ImageView ftrightIcon1;
	private ImageView registeredIcon;
	private ImageView wifiIcon;
	private Button btnRegister;

	private CheckBox inComingReception;

	private EditText mUsername;
	private EditText mPassword;
	private EditText mDomain;

	private CustomMenu mMenu;

	/**
	 * Holds the text from the latest registeringFailed call, which the delayed showToast runnable
	 * reads.
	 */
	private String errMsg;

	/**
	 * Makes doRegistration ignore further taps until processRunnable clears it 2000 ms later.
	 */
	private boolean isProcessing = false;

	/**
	 * Set by register and cleared by the first non-empty failure, so at most one failure toast is
	 * scheduled per registration attempt.
	 */
	private boolean isShowErr;

	/**
	 * Filled by listRingtones; its insertion order sets both the spinner item order and the
	 * positions that the selection listener resolves.
	 */
	private LinkedHashMap<String, String> list;

	/**
	 * Bound to the main looper so the delayed runnables touch views and show toasts on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable processRunnable = new Runnable() {
		@Override
		public void run() {
			isProcessing = false;
		}
	};
	/**
	 * Posted 2000 ms after a failure and cancelled by registeringDone, so a success reported
	 * within that delay suppresses the failure toast.
	 */
	private Runnable showToast = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(RegistrationView.this,
					getString(R.string.registration_failed) + " " + errMsg,
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Both dialog buttons share this listener. Positive registers and then saves, negative saves
	 * nothing, and either way the last active screen becomes the dial view and the activity
	 * finishes.
	 */
	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				// register runs first because it records the still-stored info as the last
				// profile; if saveSettings ran before it, the last profile would already hold the
				// new values.
				register();
				saveSettings();
			}

			HistoryManager.getInstance(getApplicationContext()).setLastActiveScreen(HistoryManager.Screen.DIAL_VIEW.ordinal());
			backToHome();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_view);

		initUI();
		
		/**
		 * setting menu
		 */
		mMenu = new CustomMenu(this, this, getLayoutInflater());
		// loadMenuItems fills the menu and returns the same instance it was given.
		mMenu = loadMenuItems(mMenu);
	}

	private void initUI() {
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);

		Button btnPrivacy = (Button) findViewById(R.id.btn_privacy);
		btnPrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://vendor.example/communications-and-connectivity/satcom/privacy-policy/"));
				startActivity(i);
			}
		});
		ImageView leftIcon = (ImageView) findViewById(R.id.left_page_icon);
		leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.setting_icon));

		TextView leftText = (TextView) findViewById(R.id.left_page_text);
		leftText.setText(getString(R.string.action_settings));

		ftrightIcon1 = (ImageView) findViewById(R.id.right_ft_icon);
		ftrightIcon1.setImageDrawable(getResources().getDrawable(R.drawable.back));
		ftrightIcon1.setOnClickListener(this);

		registeredIcon = (ImageView) findViewById(R.id.right_page_icon1);
		registeredIcon.setImageDrawable(getResources().getDrawable(R.drawable.registered_icon));

		wifiIcon = (ImageView) findViewById(R.id.right_page_icon2);

		TextView leftFtText = (TextView) findViewById(R.id.left_ft_text);
		leftFtText.setOnClickListener(this);

		ImageView leftFtIcon = (ImageView) findViewById(R.id.left_ft_icon);
		leftFtIcon.setOnClickListener(this);

		View backContainer = findViewById(R.id.back_container);
		backContainer.setOnClickListener(this);

		mUsername = (EditText) findViewById(R.id.user_name_value);
		mPassword = (EditText) findViewById(R.id.password_value);
		mDomain = (EditText) findViewById(R.id.domain_value);

		vibCheckBox = (CheckBox) findViewById(R.id.vib_ring_value);
		inComingReception = (CheckBox) findViewById(R.id.incoming_reception_value);

		ringToneView = (Spinner) findViewById(R.id.ringtone_value);

		list = listRingtones();

		// Finds the stored ringtone's index, and resets the stored URI to the first entry when it
		// is not in the list.
		int pos = getSelectedPos(list);

		// Titles come from keySet, in the same order as the values that the listener indexes by
		// position.
		List<String> ringtoneNames = new ArrayList<>(list.keySet());

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, ringtoneNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ringToneView.setAdapter(dataAdapter);

		ringToneView.setSelection(pos);
		ringToneView.setOnItemSelectedListener(new CustomOnItemSelectedListener(this, list));

		loggerValue = (CheckBox) findViewById(R.id.log_value);

		TextView versionTextView = (TextView) findViewById(R.id.version_value);
		if (null != versionTextView) {
			// This label is used only when the package lookup fails; otherwise the version name
			// gets a .38 suffix, so 2.1 becomes 2.1.38.
			String versionValue = getString(R.string.settings_label_build_label) + " 38";
			try {
				String name = getApplicationContext().getPackageManager().getPackageInfo(
						getApplicationContext().getPackageName(), 0).versionName;
				versionValue = name + ".38";
			} catch (PackageManager.NameNotFoundException e) {
			}
			versionTextView.setText(versionValue);
		}
	}

	/**
	 * Returns the index of the stored URI among the map's values, e.g. 1 when it equals the second
	 * value. When nothing matches, the stored URI is replaced by the first value and 0 is
	 * returned, which keeps storage in line with the spinner's default. With an empty map, the
	 * stored URI is written back unchanged.
	 */
	private int getSelectedPos(LinkedHashMap<String, String> ringHash) {
		int i = 0;

		String uri = CallManager.getInstance(getApplicationContext()).getRingToneUri();
		String defaultUri = uri;
		for (String value : ringHash.values()) {
			if (0 == i) {
				defaultUri = value;
			}

			if (uri.equals(value)) {
				return i;
			}
			i++;
		}

		CallManager.getInstance(getApplicationContext()).setRingToneUri(defaultUri);

		return 0;
	}

	/**
	 * This runs on every return to the screen, so the fields are reloaded from stored info each
	 * time and any unsaved edits are overwritten.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (null == mUserControlUiRegistration) {
			mUserControlUiRegistration = new UserControlUiRegistration(this);
		}

		/**
		 * if we dont have SIP Phone permissions
		 */
		if (!PermissionsUtil.isSipPhonePermissionGranted(this)) {
			// The result comes back through onRequestSipPermissions or
			// onCancelRequestSipPermissions; the fields below are filled either way.
			SipPermissionDialog dialog = new SipPermissionDialog(this);
			dialog.setMessage(getString(R.string.why_sip_phone_permissions));
			dialog.setButton(getString(R.string.ok), getString(R.string.sip_dialog_forget_it));
			dialog.setListener(this);
			dialog.show();
		}

		RegistrationInfo registrationInfo = mUserControlUiRegistration.getRegistrationInfo();

		// Each field falls back on its own, so a blank stored password shows the default password
		// even when the name and domain are set.
		if (registrationInfo.getAccName().equals("")) {
			mUsername.setText(DEFAULT_USERNAME);
		} else {
			mUsername.setText(registrationInfo.getAccName());
		}

		if (registrationInfo.getAccPassword().equals("")) {
			mPassword.setText(DEFAULT_PASSWORD);
		} else {
			mPassword.setText(registrationInfo.getAccPassword());
		}

		if (registrationInfo.getAccDomain().equals("")) {
			mDomain.setText(DEFAULT_DOMAIN);
		} else {
			mDomain.setText(registrationInfo.getAccDomain());
		}

		vibCheckBox.setChecked(mUserControlUiRegistration.isVibrate());
		// Listeners are attached after setChecked, so on the first resume the loaded state does
		// not trigger onCheckedChanged.
		vibCheckBox.setOnCheckedChangeListener(this);

		inComingReception.setChecked(mUserControlUiRegistration.isIncomingReception());
		inComingReception.setOnCheckedChangeListener(this);

		loggerValue.setChecked(mUserControlUiRegistration.isLoggerEnable());
		loggerValue.setOnCheckedChangeListener(this);
	}

	/**
	 * Only the SIP phone request is handled here; a denial leaves the screen without saving edits.
	 */
	@Override
	protected void onPermissionsDenied(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		/**
		 * if SIP Phone permissions was denied - exit view.
		 */
		case PermissionsUtil.REQUEST_FOR_SIP_PHONE: {
			Log.i(TAG, "onPermissionsDenied() " +
					"SIP Phone permissions was denied! - exit view");

			/**
			 * exit view, do not change the registration info.
			 */
			onExitView(true);
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void onRequestSipPermissions() {
		PermissionsUtil.requestSipPhonePermission(this);
	}

	@Override
	public void onCancelRequestSipPermissions() {
		/**
		 * exit view, do not change the registration info.
		 */
		onExitView(true);
	}

	/**
	 * Clears the activities above MenuScreen and passes it an Exit extra set to true.
	 */
	private void exitApp() {
		Intent intent = new Intent(this, MenuScreen.class).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Exit", true);
		startActivity(intent);
	}

	/**
	 * The unregister caption set here is what makes doRegistration choose unRegister on the next
	 * tap.
	 */
	@Override
	public void accountRegister() {
		registeredIcon.setVisibility(View.VISIBLE);
		btnRegister.setText(getString(R.string.unregister));
	}

	@Override
	public void accountNotRegister() {
		registeredIcon.setVisibility(View.INVISIBLE);
		btnRegister.setText(getString(R.string.register));
	}

	/**
	 * Back first hides an open custom menu; otherwise it runs the exit checks and returns false,
	 * so the key is not reported as consumed. Menu toggles the custom menu, and any other key goes
	 * to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (null != mMenu && mMenu.isShowing()) {
				mMenu.hide();
			} else {
				onExitView(false);
				handled = false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * The four footer and back views share one exit path, while the register button toggles
	 * registration and then saves every setting.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.right_ft_icon:
		case R.id.back_container:
		case R.id.left_ft_text:
		case R.id.left_ft_icon: {
			onExitView(false);
		}
			break;

		case R.id.btn_register: {
			doRegistration();
			// saveSettings still runs when the processing guard drops the tap or when register
			// rejects the fields.
			saveSettings();
		}
			break;

		default:
			break;
		}
	}

	/**
	 * true leaves at once without saving. false requires non-empty account fields; if one is
	 * empty, a toast is shown and the screen stays. Otherwise it either asks about the changed
	 * account fields or saves and leaves.
	 */
	private void onExitView(boolean isIgnoreChangesExit) {
		/**
		 * if changes should be ignored then exit
		 */
		if (isIgnoreChangesExit) {
			backToHome();
		}
		/**
		 * else verify account info - to prevent sending empty/bad data
		 */
		else if (verifyAccountInfo()) {
			/**
			 * if registration info was changed
			 */
			if (isRegistrationInfoChanged()) {
				/**
				 * show to user dialog - to choose what to do
				 */
				showAccountInfoChangedDialog();
			}
			/**
			 * registration info was not changed
			 */
			else {
				/**
				 * save settings
				 */
				saveSettings();
				backToHome();
			}
		}
	}

	/**
	 * The button caption picks the action: register when it equals the register string, unregister
	 * otherwise. Taps within 2000 ms of an accepted one are dropped.
	 */
	private void doRegistration() {
		if (!isProcessing) {
			isProcessing = true;

			if (getString(R.string.register).equals(btnRegister.getText())) {
				register();
			} else {
				unRegister();
			}

			handler.postDelayed(processRunnable, 2000);
		}
	}

	/**
	 * Writes the typed account fields and all three checkbox states through the controller, with
	 * no emptiness check.
	 */
	private void saveSettings() {
		String accName = mUsername.getText().toString();
		String accPassword = mPassword.getText().toString();
		String accDomain = mDomain.getText().toString();
		RegistrationInfo regInfo = new RegistrationInfo(accName, accPassword, accDomain);

		mUserControlUiRegistration.setRegistrationInfo(regInfo);
		mUserControlUiRegistration.setVibrate(vibCheckBox.isChecked());
		mUserControlUiRegistration.setIncomingReception(inComingReception.isChecked());
		mUserControlUiRegistration.setLoggerEnable(loggerValue.isChecked());
	}

	/**
	 * Builds a map from ringtone title to URI in cursor order. Each URI is the cursor's base URI
	 * with the row _ID appended as a path segment. A repeated title replaces the earlier URI but
	 * keeps its first position.
	 */
	public LinkedHashMap<String, String> listRingtones() {
		RingtoneManager manager = new RingtoneManager(this);
		manager.setType(RingtoneManager.TYPE_RINGTONE);

		LinkedHashMap<String, String> list = new LinkedHashMap<>();

		Cursor cursor = manager.getCursor();
		while (cursor.moveToNext()) {
			String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			Uri ringUri = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX));
			String path = Uri.withAppendedPath(ringUri,"" +
					cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID))).toString();

			list.put(title, path);
		}

		return list;
	}

	private void backToHome() {
		finish();
	}

	/**
	 * Requires Wi-Fi and non-empty fields; otherwise a toast is shown and nothing is registered.
	 */
	private void register() {
		if (!Utility.isWifiConnected(this)) {
			Toast.makeText(this, getString(R.string.network_not_available),
					Toast.LENGTH_SHORT).show();
		} else {
			String accName = mUsername.getText().toString();
			String accPassword = mPassword.getText().toString();
			String accDomain = mDomain.getText().toString();

			if (verifyAccountInfo(accName, accPassword, accDomain)) {
				Toast.makeText(this, getString(R.string.start_registration),
						Toast.LENGTH_SHORT).show();
				// Allows one failure toast for this attempt; see registeringFailed.
				isShowErr = true;

				// The info still stored is kept as the last profile before the next lines
				// overwrite it with the typed values.
				RegistrationManager.getInstance(this).setLastProfile(
						mUserControlUiRegistration.getRegistrationInfo());

				RegistrationInfo regInfo = new RegistrationInfo(accName, accPassword, accDomain);
				mUserControlUiRegistration.setRegistrationInfo(regInfo);
				mUserControlUiRegistration.registerNewLocalProfile();
			}
		}
	}

	/**
	 * The UI and the stored status switch to unregistered immediately, without waiting for a
	 * callback.
	 */
	private void unRegister() {
		Toast.makeText(this, getString(R.string.start_deregistration),
				Toast.LENGTH_SHORT).show();
		mUserControlUiRegistration.unRegisterProfile();
		registeredIcon.setVisibility(View.INVISIBLE);
		btnRegister.setText(getString(R.string.register));

		RegistrationManager.getInstance(this).setRegisterStatus(false);
	}

	/**
	 * While registration is in progress, the screen shows the unregistered state, so a tap in this
	 * phase starts another register.
	 */
	@Override
	public void registering() {
		registeredIcon.setVisibility(View.INVISIBLE);
		btnRegister.setText(getString(R.string.register));
	}

	/**
	 * Records the info that succeeded and cancels any failure toast still pending.
	 */
	@Override
	public void registeringDone() {
		registeredIcon.setVisibility(View.VISIBLE);
		btnRegister.setText(getString(R.string.unregister));

		RegistrationManager.getInstance(this).setLastSuccessRegInfo(
				mUserControlUiRegistration.getRegistrationInfo());

		handler.removeCallbacks(showToast);
	}

	/**
	 * Empty messages, and failures after the first in an attempt, only update the UI. Otherwise
	 * the toast is rescheduled 2000 ms ahead, so a registeringDone within that time cancels it.
	 */
	@Override
	public void registeringFailed(String errorMsg) {
		if (isShowErr && !"".equals(errorMsg)) {
			errMsg = errorMsg;
			isShowErr = false;
			handler.removeCallbacks(showToast);
			handler.postDelayed(showToast, 2000);
		}
		registeredIcon.setVisibility(View.INVISIBLE);
		btnRegister.setText(getString(R.string.register));
	}

	/**
	 * Levels 0 to 3 pick the matching Wi-Fi icons. Any other value, e.g. -1 or 4, shows the
	 * no-Wi-Fi icon and also hides the registered icon.
	 */
	@Override
	public void showSignalStrength(int signalStrength) {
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

	/**
	 * Each toggle takes effect immediately, without waiting for saveSettings.
	 */
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		switch (view.getId()) {
		case R.id.incoming_reception_value: {
			if (isChecked) {
				RegistrationManager.getInstance(this).enableBackgroundIncomingCall();
				Utility.showDialog(this, getString(R.string.reception_dialog_msg), "Info");

			} else {
				RegistrationManager.getInstance(this).disableBackgroundIncomingCall();
				Utility.showDialog(this, getString(R.string.reception_not_dialog_msg), "Info");
			}
		}
			break;

		case R.id.vib_ring_value: {
			mUserControlUiRegistration.setVibrate(isChecked);
		}
			break;

		case R.id.log_value:
			// Turning logging on without permission only requests the permission; the setting and
			// Logger are not updated in this branch. Turning it off needs no permission.
			if (isChecked && !PermissionsUtil.isLoggingPermissionGranted(getApplicationContext())) {
				PermissionsUtil.requestLoggingPermission(this);
			} else {
				mUserControlUiRegistration.setLoggerEnable(isChecked);
				Logger.setIsLoggingEnabled(isChecked);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * MenuItemSelectedEvent matches on the string ids 1 and 2, so an id changed here must change
	 * there too.
	 */
	public CustomMenu loadMenuItems(CustomMenu mMenu) {
		CustomMenuItem cmi;
		ArrayList<CustomMenuItem> menuItems = new ArrayList<>();

		/**
		 * menu item menu_return_to_menu
		 */
		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.return_to_menu));
		cmi.setId("1");
		menuItems.add(cmi);

		/**
		 * menu item Exit
		 */
		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.menu_exit));
		menuItems.add(cmi);
		cmi.setId("2");

		mMenu.setMenuItems(menuItems);
		return mMenu;
	}

	/**
	 * A second Menu press hides the open menu; showing it anchors it to the parent view.
	 */
	private void showMenu() {
		if (mMenu.isShowing()) {
			mMenu.hide();
		} else {
			mMenu.show(findViewById(R.id.parent));
		}
	}

	/**
	 * Item 1 only finishes this screen, item 2 goes through exitApp, and unknown ids do nothing.
	 */
	@Override
	public void MenuItemSelectedEvent(CustomMenuItem selectedMenuItem) {
		if (selectedMenuItem.getId().equals("1")) {
			backToHome();
		} else if (selectedMenuItem.getId().equals("2")) {
			exitApp();
		}
	}

	/**
	 * compares current values of account info (user,password,domain) from edit texts
	 * with current registration info.
	 *
	 * @return false if values are equal
	 * */
	private boolean isRegistrationInfoChanged() {
		String accName = mUsername.getText().toString();
		String accPassword = mPassword.getText().toString();
		String accDomain = mDomain.getText().toString();

		RegistrationInfo registrationInfo = mUserControlUiRegistration.getRegistrationInfo();

		/**
		 * if current registration info is null
		 */
		if (null == registrationInfo) {
			/**
			 * if the user fill one or more of the fields - data was changed.
			 */
			if (((null != accName) && !accName.equals("")) ||
					((null != accPassword) && !accPassword.equals("")) ||
					((null != accDomain) && !accDomain.equals(""))) {
				return true;
			}
		}

		/**
		 * if user changed one or more of fields - data was changed
		 */
		else if (((null != accName) && !accName.equals(registrationInfo.getAccName())) ||
				((null != accPassword) && !accPassword.equals(registrationInfo.getAccPassword())) ||
				((null != accDomain) && !accDomain.equals(registrationInfo.getAccDomain()))) {
			return true;
		}

		return false;
	}

	/**
	 * verifies account info fields are not empty
	 * */
	private boolean verifyAccountInfo() {
		return verifyAccountInfo(mUsername.getText().toString(),
				mPassword.getText().toString(), mDomain.getText().toString());
	}

	/**
	 * verifies account info fields are not empty
	 * */
	private boolean verifyAccountInfo(String accName, String accPassword, String accDomain) {
		// Fields are checked in the order name, password, domain, and only the first empty one
		// gets a toast.
		if ((accName.length() == 0) || (accName.equals(""))) {
			Toast.makeText(this, getString(R.string.usernm_cant_empty), Toast.LENGTH_SHORT).show();
		} else if ((accPassword.length() == 0) || (accPassword.equals(""))) {
			Toast.makeText(this, getString(R.string.pswd_cant_empty), Toast.LENGTH_SHORT).show();
		} else if ((accDomain.length() == 0) || (accDomain.equals(""))) {
			Toast.makeText(this, getString(R.string.domain_cant_empty), Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}

		return false;
	}

	/**
	 * show to user dialog with options.
	 * message that will be displayed is what was changed in fields, for example:
	 * login server and password was changed.
	 * */
	private void showAccountInfoChangedDialog() {
		String accName = mUsername.getText().toString();
		String accPassword = mPassword.getText().toString();
		String accDomain = mDomain.getText().toString();

		RegistrationInfo registrationInfo = mUserControlUiRegistration.getRegistrationInfo();

		boolean isUsernameChanged = false;
		boolean isPasswordChanged = false;
		boolean isDomainChanged = false;

		/**
		 * if registration info is null
		 */
		if (null == registrationInfo) {
			isDomainChanged = ((null != accName) && !accName.equals(""));
			isUsernameChanged = ((null != accPassword) && !accPassword.equals(""));
			isPasswordChanged = ((null != accDomain) && !accDomain.equals(""));
		}

		/**
		 * if registration info is not null
		 */
		else {
			// Each flag compares a typed field with its stored counterpart.
			isUsernameChanged = ((null != accName) && !accName.equals(registrationInfo.getAccName()));
			isPasswordChanged = ((null != accPassword) && !accPassword.equals(registrationInfo.getAccPassword()));
			isDomainChanged = ((null != accDomain) && !accDomain.equals(registrationInfo.getAccDomain()));
		}

		// Arguments are passed in the overload's order: domain, username, password.
		showAccountInfoChangedDialog(isDomainChanged, isUsernameChanged, isPasswordChanged);
	}

	/**
	 * show to user dialog with options.
	 * message that will be displayed is what was changed in fields
	 * (create message from setting what is changed).
	 * */
	private void showAccountInfoChangedDialog(boolean isDomainChanged, boolean isUsernameChanged, boolean isPasswordChanged) {

		// Keys run from 0 to index-1 in domain, username, password order, so index ends up as the
		// count of changed fields.
		SparseArray<String> texts = new SparseArray<>();

		int index = 0;

		/**
		 * if register server was changed
		 */
		if (isDomainChanged) {
			texts.put(index++, getString(R.string.settings_label_domain));
		}

		/**
		 * if username was changed
		 */
		if (isUsernameChanged) {
			texts.put(index++, getString(R.string.settings_label_user_name));
		}

		/**
		 * if password was changed
		 */
		if (isPasswordChanged) {
			texts.put(index++, getString(R.string.settings_label_password));
		}

		/**
		 * is any change ocurred
		 */
		if (0 == index) {
			// With no change, no dialog appears; since onExitView did not finish in this branch,
			// the screen stays open.
			Log.w(TAG, "showAccountInfoChangedDialog() Change count is zero.");
			return;
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// The title and message both use plural resources chosen by the change count.
		adb.setTitle(getResources().getQuantityString(R.plurals.register_changed_dialog_title, index));

		// Labels are joined as the first one, a separator before each middle one, then the and
		// text before the last. One change gives A, two give A and B, and three give A, separator,
		// B, and, C.
		StringBuilder changed = new StringBuilder();
		changed.append(texts.get(0));
		if (1 < index) {
			for (int i = 1; i < index - 1; i++) {
				changed.append(getString(R.string.register_changed_dialog_separator));
				changed.append(texts.get(i));
			}

			changed.append(getString(R.string.register_changed_dialog_and));
			changed.append(texts.get(index - 1));
		}

		adb.setMessage(getResources().getQuantityString(
				R.plurals.register_changed_dialog_message, index, changed.toString()));
		// Both buttons share mOnClickListener, which tells them apart by the which argument.
		adb.setPositiveButton(getString(R.string.register_changed_dialog_save), mOnClickListener);
		adb.setNegativeButton(getString(R.string.register_changed_dialog_discard), mOnClickListener);

		adb.show();
	}

}
