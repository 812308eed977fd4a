/*
 * Dial-pad screen: keypad buttons play DTMF tones and feed synthetic key events into the number
 * field. The call button validates the trimmed number and hands it to UserControlUiCall, and
 * footer buttons lead home, to call history or to contacts. The screen registers with the
 * CallEndListner singleton in onCreate and clears that in onDestroy. In between it receives
 * registration, signal-strength and call-ended callbacks that update the status icons and hold
 * state. The mIsProcessing flag and mProcessRunnable, posted on a main-looper handler, block the
 * call button briefly after resume, new intents and each call attempt.
 */
package com.raldavia.voipcall.ui.call;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.CallEndListner;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.utility.BaseActivity;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.model.utility.PermissionsUtil;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.contact.ContactsView;
import com.raldavia.voipcall.ui.custom.dialog.HoldDialog;
import com.raldavia.voipcall.ui.history.HistoryView;

public class CallView extends BaseActivity implements View.OnClickListener,
		View.OnLongClickListener, CallEndListner.OnCallCompletionListener {

	private static final String TAG = CallView.class.getName();
	private EditText mEditPeer;
	private ImageButton mBtnMakeCall;
	private ImageButton mPauseButton;
	private ImageButton mBtnDelete;
	private ToneGenerator mToneGeneratorKeyPad;
	private ImageView mRegisteredIcon;
	private ImageView mWifiIcon;
	private UserControlUiCall mUserControlUiCall;
	private HoldDialog mHoldDialog;

	/**
	 * True while call clicks are ignored. Only mProcessRunnable resets it, so it stays true from
	 * onResume or a call click until that runnable runs.
	 */
	private boolean mIsProcessing = false;

	/**
	 * Bound to the main looper so mProcessRunnable updates the button on the UI thread.
	 */
	private Handler mLocalHandler = new Handler(Looper.getMainLooper());

	private Runnable mProcessRunnable = new Runnable() {
		@Override
		public void run() {
			mIsProcessing = false;
			mBtnMakeCall.setEnabled(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_view);

		mUserControlUiCall = new UserControlUiCall(this);
		CallEndListner.getInstance().setListener(this);
		initUI();

		// initUI has just set the same visibility; here the missing-permission case also triggers
		// the permission request.
		if (PermissionsUtil.isCallHistoryPermissionGranted(this)) {
			findViewById(R.id.contact).setVisibility(View.VISIBLE);
		} else {
			Logger.log("onResume() Missing call history permissions!", CallView.class);
			PermissionsUtil.requestCallHistoryPermission(this);
			findViewById(R.id.contact).setVisibility(View.GONE);
		}
	}

	private void initUI() {
		setupKeypad();

		mEditPeer = (EditText) findViewById(R.id.edit_peeraddress);
		// A touch can't focus the field, so text enters only through the keypad's synthetic key
		// events.
		mEditPeer.setFocusableInTouchMode(false);

		final ImageView leftIcon = (ImageView) findViewById(R.id.left_page_icon);
		leftIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.phone_icon));
		final TextView leftText = (TextView) findViewById(R.id.left_page_text);
		leftText.setText(getString(R.string.phone));

		mRegisteredIcon = (ImageView) findViewById(R.id.right_page_icon1);
		mRegisteredIcon.setImageDrawable(getResources().getDrawable(
				R.drawable.registered_icon));
		mWifiIcon = (ImageView) findViewById(R.id.right_page_icon2);
		final ImageView ftrightIcon1 = (ImageView) findViewById(R.id.right_ft_icon);
		ftrightIcon1.setImageDrawable(getResources().getDrawable(
				R.drawable.call_log));
		ftrightIcon1.setOnClickListener(this);

		mPauseButton = (ImageButton) findViewById(R.id.pause);
		mPauseButton.setOnClickListener(this);

		((TextView) findViewById(R.id.left_ft_text)).setOnClickListener(this);
		((ImageView) findViewById(R.id.left_ft_icon)).setOnClickListener(this);
		findViewById(R.id.back_container).setOnClickListener(this);

		if (PermissionsUtil.isCallHistoryPermissionGranted(this)) {
			findViewById(R.id.contact).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.contact).setVisibility(View.GONE);
		}
	}

	private void setupKeypad() {
		mToneGeneratorKeyPad = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
				150);

		findViewById(R.id.one).setOnClickListener(this);
		findViewById(R.id.two).setOnClickListener(this);
		findViewById(R.id.three).setOnClickListener(this);
		findViewById(R.id.four).setOnClickListener(this);
		findViewById(R.id.five).setOnClickListener(this);
		findViewById(R.id.six).setOnClickListener(this);
		findViewById(R.id.seven).setOnClickListener(this);
		findViewById(R.id.eight).setOnClickListener(this);
		findViewById(R.id.nine).setOnClickListener(this);
		findViewById(R.id.star).setOnClickListener(this);
		findViewById(R.id.zero).setOnClickListener(this);
		// Zero and the delete button also take long clicks, which onLongClick handles.
		findViewById(R.id.zero).setOnLongClickListener(this);
		findViewById(R.id.pound).setOnClickListener(this);
		findViewById(R.id.contact).setOnClickListener(this);

		mBtnMakeCall = (ImageButton) findViewById(R.id.call);
		mBtnMakeCall.setOnClickListener(this);

		mBtnDelete = (ImageButton) findViewById(R.id.cross);
		mBtnDelete.setOnClickListener(this);
		mBtnDelete.setOnLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Call clicks are ignored for one second after each resume. onPause cancels the pending
		// reset, and the next onResume posts it again.
		mIsProcessing = true;
		mLocalHandler.postDelayed(mProcessRunnable, 1000L);
		// The pause button icon is set from the hold state each time the screen returns.
		if (mUserControlUiCall.isCallOnHold())
			mPauseButton.setImageResource(R.drawable.pause_icon);
		else
			mPauseButton.setImageResource(R.drawable.unhold_icon);

		// Without SIP phone permission, the screen sends the user back to the menu each time it
		// resumes.
		if (!PermissionsUtil.isSipPhonePermissionGranted(this)) {
			Logger.log("onResume() No SIP Phone Permission, back to home.", CallView.class);
			backToHome();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		mIsProcessing = true;
		mLocalHandler.postDelayed(mProcessRunnable, 1000L);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		// Drops a pending reset so it can't run while paused. mIsProcessing stays true until
		// onResume posts the runnable again.
		mLocalHandler.removeCallbacks(mProcessRunnable);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Undoes the listener registration made in onCreate, and releases the keypad's tones.
		CallEndListner.getInstance().setListener(null);
		mToneGeneratorKeyPad.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.one:
			playTone(ToneGenerator.TONE_DTMF_1);
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		case R.id.two:
			playTone(ToneGenerator.TONE_DTMF_2);
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		case R.id.three:
			playTone(ToneGenerator.TONE_DTMF_3);
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		case R.id.four:
			playTone(ToneGenerator.TONE_DTMF_4);
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		case R.id.five:
			playTone(ToneGenerator.TONE_DTMF_5);
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		case R.id.six:
			playTone(ToneGenerator.TONE_DTMF_6);
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		case R.id.seven:
			playTone(ToneGenerator.TONE_DTMF_7);
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		case R.id.eight:
			playTone(ToneGenerator.TONE_DTMF_8);
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		case R.id.nine:
			playTone(ToneGenerator.TONE_DTMF_9);
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		case R.id.star:
			playTone(ToneGenerator.TONE_DTMF_S);
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		case R.id.zero:
			playTone(ToneGenerator.TONE_DTMF_0);
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		case R.id.pound:
			playTone(ToneGenerator.TONE_DTMF_P);
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		case R.id.pause:
			handlePause();
			break;
		case R.id.call:
			// Allows one call attempt per 2.1 s. For example, a second tap 500 ms after the first
			// finds mIsProcessing true and does nothing, and the button is re-enabled at 2100 ms.
			if (!mIsProcessing) {
				mIsProcessing = true;
				mBtnMakeCall.setEnabled(false);
				mLocalHandler.postDelayed(mProcessRunnable, 2100L);
				makeCall();
			}
			break;
		case R.id.cross:
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		case R.id.back_container:
		case R.id.left_ft_icon:
		case R.id.left_ft_text:
			backToHome();
			break;
		case R.id.right_ft_icon:
			startActivity(new Intent(this, HistoryView.class));
			break;
		case R.id.contact:
			// Contacts open only if call history permission is granted at click time.
			if (PermissionsUtil.isCallHistoryPermissionGranted(this))
				startActivity(new Intent(this, ContactsView.class));
			break;
		default:
			break;
		}
	}

	private void handlePause() {
		// Show the hold dialog while the call is on hold
		if (mUserControlUiCall.isCallOnHold()) {
			mHoldDialog = new HoldDialog(this);
			mHoldDialog.show();
		}
	}

	private void makeCall() {
		// The click time is recorded before validation, so rejected attempts also update it.
		CallManager.getInstance(this).setCallClickTime(
				System.currentTimeMillis());

		String peer = mEditPeer.getText().toString().trim();
		// The trimmed text is compared case-insensitively, so " Anonymous " is rejected with a
		// toast before the empty check runs.
		if (peer != null && peer.equalsIgnoreCase("anonymous")) {
			Toast.makeText(this, getString(R.string.anonymous_number),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (peer == null || peer.length() == 0) {
			Toast.makeText(this, getString(R.string.number_cant_blank),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// After dialing, the same number is stored as the peer address carried from contacts.
		mUserControlUiCall.dialCall(peer);
		mUserControlUiCall.setPeerAddressCarriedFromContact(peer);
	}

	private void backToHome() {
		// CLEAR_TOP brings an existing MenuScreen to the front and closes the activities above it,
		// this one included. DIAL_VIEW's ordinal is then saved as the last active screen.
		startActivity(new Intent(this, MenuScreen.class)
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		HistoryManager.getInstance(CallView.this).setLastActiveScreen(
				HistoryManager.Screen.DIAL_VIEW.ordinal());
	}

	private void playTone(int tone) {
		if (mToneGeneratorKeyPad == null)
			return;

		// The system dial-pad tone setting defaults to 1 when absent, so tones play unless it
		// holds another value.
		if (1 != Settings.System.getInt(getContentResolver(),
				Settings.System.DTMF_TONE_WHEN_DIALING, 1)) {
			return;
		}

		// Each key tone lasts 100 ms.
		mToneGeneratorKeyPad.startTone(tone, 100);
	}

	private void keyPressed(int keyCode) {
		// A synthetic key-down lets the EditText apply the key itself: it inserts the character,
		// or deletes one for KEYCODE_DEL.
		final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		mEditPeer.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// With no active call, back records the dial view as the last active screen. The
			// activity finishes either way, and the key is reported as unhandled.
			if (!mUserControlUiCall.isCallStateON()) {
				HistoryManager.getInstance(this).setLastActiveScreen(HistoryManager.Screen.DIAL_VIEW.ordinal());
			}

			handled = false;
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);

		}
		return handled;
	}

	/**
	 * Registration callbacks only toggle the registered icon. It is visible after success or for a
	 * registered account, and hidden while registering, on failure or when unregistered.
	 */
	@Override
	public void registering() {
		mRegisteredIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public void registeringDone() {
		mRegisteredIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public void registeringFailed(String errorMessage) {
		mRegisteredIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public void accountRegister() {
		mRegisteredIcon.setVisibility(View.VISIBLE);
	}

	@Override
	public void accountNotRegister() {
		mRegisteredIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showSignalStrength(int value) {

		// Values 0 to 3 pick the matching wifi icon. Anything else, for example -1 or 4, shows
		// no_wifi and also hides the registered icon.
		switch (value) {
		case 0:
			mWifiIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_0));
			break;
		case 1:
			mWifiIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_1));
			break;
		case 2:
			mWifiIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_2));
			break;
		case 3:
			mWifiIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.wifi_3));
			break;
		default:
			mWifiIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.no_wifi));
			mRegisteredIcon.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on zero enters + with the zero tone; a long press on delete clears the
		// whole number.
		if (v.getId() == R.id.zero) {
			playTone(ToneGenerator.TONE_DTMF_0);
			keyPressed(KeyEvent.KEYCODE_PLUS);
		} else if (v.getId() == R.id.cross) {
			mEditPeer.setText("");
		}
		// Returning true consumes the long click, so the button's onClick doesn't also fire and
		// add a 0 or delete a character.
		return true;
	}

	@Override
	public void onCallEnded() {
		// The hold dialog exists only if handlePause created one. After a call ends it is closed,
		// and the pause button gets the icon onResume uses when no call is on hold.
		if ((mHoldDialog != null) && (mHoldDialog.isShowing()))
			mHoldDialog.dismiss();
		mPauseButton.setImageResource(R.drawable.unhold_icon);
	}
}
