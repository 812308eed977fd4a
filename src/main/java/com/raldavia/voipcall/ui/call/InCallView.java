package com.raldavia.voipcall.ui.call;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.sip.SipSession;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.CallProximityManager;
import com.raldavia.voipcall.controller.call.CallbackCall;
import com.raldavia.voipcall.controller.call.StateManager;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.contact.ContactInfo;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.utility.ApplicationClass;
import com.raldavia.voipcall.model.utility.BaseActivity;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.model.utility.NotifManager;
import com.raldavia.voipcall.ui.MenuScreen;
import com.raldavia.voipcall.ui.custom.dialog.HoldDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This Activity handles "InComing call" and "OutGoing call" The different UI
 * features for Incoming/OutGoing Call such as "Mute, Hold, Silent, Speaker
 * mode" are handled here.
 * 
 */
public class InCallView extends BaseActivity implements View.OnClickListener, CallbackCall,
		CallProximityManager.ProximityDirector {
	private static final String TAG = InCallView.class.getSimpleName();
	/* Keep screen on and turn screen on. */
	private static final int SCREEN_OPTIONS = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
	/* Show when locked and dismiss keyguard. */
	private static final int OPTIONS_IN_CALL_VIEW = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
	private TextView mTxtPeerName;
	private TextView mTxtStatus;
	private ImageView mImgContact;
	private TextView mTxtTimer;
	private ImageButton mBtnMute;
	private ImageButton mBtnHold;
	private ImageButton mBtnSpeakerOutGoing;
	private ImageButton mBtnSpeakerInComing;
	private TableRow mTableRow;
	private ImageButton mBtnDTMF;
	private TextView mIncomingCallDate;
	private EditText mEditPeer;
	private boolean isDTMFOn;
	private ImageButton mBtnAcceptIncomingCall;
	private ImageButton mBtnRejectIncomingCall;
	private LinearLayout dtmfLayout;
	/**
	 * Set by onResume, doEndCall and acceptCall, and cleared only by processRunnable. While true,
	 * acceptCall and doEndCall do nothing.
	 */
	private boolean isProcessing = false;
	private boolean isSilent;
	private boolean isInBackground;
	private UserControlUiCall mUserControlUiCall;
	private ToneGenerator mToneGeneratorKeyPad;
	private Handler mHandler;
	private CallProximityManager mCallProximityManager;
	private ImageView leftIcon;
	private String status;
	private ImageView registeredIcon;
	private ImageView wifiIcon;

	/*
	 * Runnable that finishes the activity once the call has ended.
	 */
	private Runnable mRunableCallEnd = new Runnable() {
		// Posted by the disconnect, error and busy callbacks, and removed in onDestroy.
		public void run() {
			Log.d(TAG, "RunableCallEnd.run() Finish " + InCallView.this);
			finish();
		}
	};

	/**
	 * This method handles the different UI request for Incoming / OutGoing .
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall_view);
		// The DTMF flag must be read before updateUi, which opens the keypad when it is set.
		checkDTMFActive(getIntent());
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			status = bundle.getString("Status");
			isInBackground = bundle.getBoolean("isInBackground");
		}
		// initUI must run before enableTouch, which sets listeners on the buttons it looks up.
		// mHandler is created here, before onResume uses it.
		initUI();
		enableTouch(true);
		mHandler = new Handler();
		updateUi();
	}

	private void checkDTMFActive(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			isDTMFOn = bundle.getBoolean("isDTMF");
		}
	}

	/**
	 * Creates the Object for UI.
	 */
	private void initUI() {
		mTxtPeerName = (TextView) findViewById(R.id.txtName);
		mTxtStatus = (TextView) findViewById(R.id.txtStatus);
		mTxtTimer = (TextView) findViewById(R.id.txtTimer);
		mImgContact = (ImageView) findViewById(R.id.imgContact);
		mBtnMute = (ImageButton) findViewById(R.id.btn_mute);
		mBtnHold = (ImageButton) findViewById(R.id.btn_hold);
		mBtnSpeakerOutGoing = (ImageButton) findViewById(R.id.btn_speaker_outgoing);
		mBtnSpeakerInComing = (ImageButton) findViewById(R.id.btn_speaker_incoming);
		mTableRow = (TableRow) findViewById(R.id.row1);
		mBtnDTMF = (ImageButton) findViewById(R.id.btn_dtmf);
		mIncomingCallDate = (TextView) findViewById(R.id.title_IncomingCall_date);
		mEditPeer = (EditText) findViewById(R.id.edit_peeraddress);
		mBtnAcceptIncomingCall = (ImageButton) findViewById(R.id.btn_acceptCall);
		mBtnRejectIncomingCall = (ImageButton) findViewById(R.id.btn_endCall);
		dtmfLayout = (LinearLayout) findViewById(R.id.dtmf_layout);
		leftIcon = (ImageView) findViewById(R.id.left_page_icon);
		leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_icon));
		TextView leftText = (TextView) findViewById(R.id.left_page_text);
		leftText.setText(getString(R.string.phone));
		registeredIcon = (ImageView) findViewById(R.id.right_page_icon1);
		registeredIcon.setImageDrawable(getResources().getDrawable(R.drawable.registered_icon));
		wifiIcon = (ImageView) findViewById(R.id.right_page_icon2);
		((TextView) findViewById(R.id.left_ft_text)).setOnClickListener(this);
		((ImageView) findViewById(R.id.left_ft_icon)).setOnClickListener(this);
		findViewById(R.id.back_container).setOnClickListener(this);
		int state = StateManager.getInstance().getStates(StateManager.callId);
		// The outgoing layout is chosen either by the "Status" extra matching the calling string
		// or by the OUTGOING_CALL state. updateUi checks the state again.
		if (getString(R.string.calling).equals(status) || state == SipSession.State.OUTGOING_CALL) {
			Log.d(TAG, "initUI() Set UI for outgoing.");
			setUiforOutgoing();
		}
		setupKeypad();
		// The controller is created once per instance and set to null in onDestroy.
		if (mUserControlUiCall == null) {
			mUserControlUiCall = new UserControlUiCall(this);
		}
		// The mic starts unmuted by default.
		if (mUserControlUiCall.isCallMuted()) {
			mUserControlUiCall.unMuteCall();
		}
	}

	/**
	 * This method updates the UI for a call .
	 */
	private void updateUi() {
		// Registers this activity to receive the call callbacks below. Several of them wrap their
		// UI work in runOnUiThread.
		UserControlUiCall.setCallbackCall(this);
		makeScreenOn();
		// The ringer state is read again on every updateUi and decides the incoming speaker icon.
		if (mUserControlUiCall.isRingingModeSilent()) {
			isSilent = true;
		} else {
			isSilent = false;
		}
		int state = StateManager.getInstance().getStates(StateManager.callId);
		// Only INCOMING_CALL gets the incoming layout; any other state gets the in-call controls.
		// endCall also treats INCOMING_CALL as the case to reject rather than end.
		if (state == SipSession.State.INCOMING_CALL) {
			setUIforIncoming();
		} else {
			// Clears the window flags that setUIforIncoming adds, once the call is no longer
			// incoming.
			getWindow().clearFlags(SCREEN_OPTIONS);
			displayIncomingCallScreenControls(false);
			displayInCallScreenControls(true);
			// In OUTGOING_CALL, mute, hold and speaker stay disabled until callStatusConnected or
			// IN_CALL enables them.
			if (state == SipSession.State.OUTGOING_CALL) {
				setUiforOutgoing();
				disableControl();
			} else if (state == SipSession.State.IN_CALL) {
				leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_icon));
				mIncomingCallDate.setVisibility(View.GONE);
				mTxtStatus.setVisibility(View.INVISIBLE);
				mIncomingCallDate.setVisibility(View.INVISIBLE);
				enableControl();
			}
		}
		String peerAddress = CallManager.getInstance(this).getDialingAddress();
		// Everything from the first "@" is dropped before display. An address without "@" is shown
		// unchanged.
		if (peerAddress.contains("@")) {
			peerAddress = peerAddress.substring(0, peerAddress.indexOf("@"));
		}
		ContactInfo contactInfo = mUserControlUiCall.getPeerContactInfo();
		String displayName = null;
		if (contactInfo != null) {
			displayName = contactInfo.getDisplayName();
			Uri photoUri = contactInfo.getPhotoUri();
			mImgContact.setImageURI(photoUri);
		}
		// The name from the contact record is preferred. Without a contact or a name, the trimmed
		// dialing address is shown.
		if (displayName != null) {
			mTxtPeerName.setText(displayName);
		} else {
			mTxtPeerName.setText(peerAddress);
		}
		if (isDTMFOn) {
			displayDTMFKeyboard();
		}
	}

	/**
	 * This method sets the UI for Incoming call.
	 */
	private void setUIforIncoming() {
		getWindow().addFlags(SCREEN_OPTIONS);
		displayIncomingCallScreenControls(true);
		displayInCallScreenControls(false);
		mTxtStatus.setVisibility(View.VISIBLE);
		mTxtStatus.setText(getString(R.string.incoming_call));
		mIncomingCallDate.setText(getCurrentDate());
		leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.header_call_icon));
		mTxtTimer.setText("");
		// The icon shows whether the ringer is audible; setIncomingSpeaker switches it to off.
		if (!isSilent) {
			mBtnSpeakerInComing.setImageResource(R.drawable.music_on);
		} else {
			mBtnSpeakerInComing.setImageResource(R.drawable.music_off);
		}
	}

	/**
	 * This method sets the UI for OutGoing call.
	 */
	private void setUiforOutgoing() {
		mTxtStatus.setVisibility(View.VISIBLE);
		mTxtStatus.setText(getString(R.string.calling));
		mTxtTimer.setText("");
		leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.header_outgoing_icon));
		mIncomingCallDate.setVisibility(View.INVISIBLE);
		disableControl();
	}

	/**
	 * This method enables the control.
	 */
	private void enableControl() {
		mBtnMute.setEnabled(true);
		mBtnHold.setEnabled(true);
		mBtnSpeakerOutGoing.setEnabled(true);
	}

	/**
	 * This method disables the control.
	 */
	private void disableControl() {
		mBtnMute.setEnabled(false);
		mBtnHold.setEnabled(false);
		mBtnSpeakerOutGoing.setEnabled(false);
	}

	protected void onResume() {
		super.onResume();
		isProcessing = true;
		// Every resume blocks accept and end taps for 2100 ms. onPause removes this runnable, so a
		// pause inside that window leaves isProcessing true until the next onResume posts it
		// again.
		mHandler.postDelayed(processRunnable, 2100);
		// If no contact photo was set, this shows the default user icon.
		if (mImgContact.getDrawable() == null) {
			mImgContact.setImageResource(R.drawable.call_user_icon);
		}
	}

	private void backToHome() {
		startActivity(new Intent(this, MenuScreen.class));
		// Records whether the keypad or the call screen was open, so that screen can be restored
		// later.
		if (dtmfLayout.getVisibility() == View.VISIBLE) {
			HistoryManager.getInstance(this).setLastActiveScreen(HistoryManager.Screen.DTMF_VIEW.ordinal());
		} else {
			HistoryManager.getInstance(this).setLastActiveScreen(HistoryManager.Screen.IN_CALL_VIEW.ordinal());
		}
	}

	/**
	 * This method Makes the Screen turn on .
	 */
	private void makeScreenOn() {
		getWindow().addFlags(OPTIONS_IN_CALL_VIEW);
	}

	/**
	 * This method updates the UI when a new intent arrives.
	 */
	protected void onNewIntent(Intent intent) {
		// The new intent's isDTMF extra is read before updateUi, which opens the keypad when it is
		// set. The status and background extras are read only in onCreate, so a new intent does
		// not refresh them.
		checkDTMFActive(intent);
		updateUi();
		super.onNewIntent(intent);
	}

	/**
	 * This method enables the Touch Event for buttons.
	 */
	private void enableTouch(boolean enable) {
		if (enable) {
			mBtnMute.setOnClickListener(this);
			mBtnHold.setOnClickListener(this);
			// The reject button is also the end-call button during a call, and it goes through
			// doEndCall.
			mBtnSpeakerInComing.setOnClickListener(this);
			mBtnSpeakerOutGoing.setOnClickListener(this);
			mBtnAcceptIncomingCall.setOnClickListener(this);
			mBtnRejectIncomingCall.setOnClickListener(this);
			mBtnDTMF.setOnClickListener(this);
		} else {
			mBtnMute.setOnClickListener(null);
			mBtnHold.setOnClickListener(null);
			mBtnSpeakerInComing.setOnClickListener(null);
			mBtnSpeakerOutGoing.setOnClickListener(null);
			mBtnAcceptIncomingCall.setOnClickListener(null);
			mBtnDTMF.setOnClickListener(null);
		}
	}

	/**
	 * This method sets the Incoming call to setVisible/setInVisible. based on
	 * the boolean status.
	 * 
	 * @param display true/false
	 */
	private void displayIncomingCallScreenControls(boolean display) {
		if (display) {
			mBtnAcceptIncomingCall.setVisibility(View.VISIBLE);
			mIncomingCallDate.setVisibility(View.VISIBLE);
			mBtnSpeakerInComing.setVisibility(View.VISIBLE);
			mBtnHold.setVisibility(View.GONE);
			mIncomingCallDate.setText(getCurrentDate());
			leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.incoming_call_icon));
		} else {
			mBtnAcceptIncomingCall.setVisibility(View.GONE);
			mIncomingCallDate.setVisibility(View.GONE);
			mBtnSpeakerInComing.setVisibility(View.GONE);
			mBtnHold.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This method gets the Current Date and Time in dd MMMM yyyy HH:mm format .
	 */
	private String getCurrentDate() {
		Date currentDate = new Date();
		// The month is written out in the default locale, and hours use the 24-hour clock.
		SimpleDateFormat ft = new SimpleDateFormat("dd MMMM yyyy HH:mm");
		return ft.format(currentDate);
	}

	/**
	 * This method sets the UI components to setVisible/setInVisible. based on
	 * the boolean status.
	 * 
	 * @param display true/false
	 */
	private void displayInCallScreenControls(boolean display) {
		if (display) {
			mTxtTimer.setVisibility(View.VISIBLE);
			mTableRow.setVisibility(View.VISIBLE);
			mBtnDTMF.setVisibility(View.VISIBLE);
			leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_icon));
			mIncomingCallDate.setVisibility(View.GONE);
			mTxtStatus.setVisibility(View.INVISIBLE);
			mIncomingCallDate.setVisibility(View.INVISIBLE);
		} else {
			mTxtTimer.setVisibility(View.GONE);
			mTableRow.setVisibility(View.INVISIBLE);
			mBtnDTMF.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	protected void onStop() {
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(processRunnable);
	}

	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		if (mHandler != null && mRunableCallEnd != null) {
			mHandler.removeCallbacks(mRunableCallEnd);
		}
		mUserControlUiCall = null;
		mToneGeneratorKeyPad.release();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back shows the notification only when the keypad is hidden and the application
			// allows it. In INCOMING_CALL it ends the call. If the keypad is open, it only closes it.
			// Otherwise it records the call screen and finishes.
			if (dtmfLayout.getVisibility() == View.GONE
					&& ((ApplicationClass) getApplicationContext()).isShowInCallView()) {
				NotifManager.showNotification(this);
			}
			int state = StateManager.getInstance().getStates(StateManager.callId);
			Logger.log("pressed back state " + state, InCallView.class);
			if (state == SipSession.State.INCOMING_CALL) {
				endCall();
			} else if (dtmfLayout.getVisibility() == View.VISIBLE) {
				hideDTMFKeyboard();
			} else {
				HistoryManager.getInstance(this).setLastActiveScreen(HistoryManager.Screen.IN_CALL_VIEW.ordinal());
				finish();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys go to the call controls. Returning true consumes them, so the system
			// does not change its own volume as well.
			mUserControlUiCall.volumeUp();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mUserControlUiCall.volumeDown();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		Logger.log("Click Pressed " + view.getId(), InCallView.class);
		switch (view.getId()) {
		case R.id.one:
			playTone(ToneGenerator.TONE_DTMF_1);
			keyPressed(KeyEvent.KEYCODE_1, 1);
			break;
		case R.id.two:
			playTone(ToneGenerator.TONE_DTMF_2);
			keyPressed(KeyEvent.KEYCODE_2, 2);
			break;
		case R.id.three:
			playTone(ToneGenerator.TONE_DTMF_3);
			keyPressed(KeyEvent.KEYCODE_3, 3);
			break;
		case R.id.four:
			playTone(ToneGenerator.TONE_DTMF_4);
			keyPressed(KeyEvent.KEYCODE_4, 4);
			break;
		case R.id.five:
			playTone(ToneGenerator.TONE_DTMF_5);
			keyPressed(KeyEvent.KEYCODE_5, 5);
			break;
		case R.id.six:
			playTone(ToneGenerator.TONE_DTMF_6);
			keyPressed(KeyEvent.KEYCODE_6, 6);
			break;
		case R.id.seven:
			playTone(ToneGenerator.TONE_DTMF_7);
			keyPressed(KeyEvent.KEYCODE_7, 7);
			break;
		case R.id.eight:
			playTone(ToneGenerator.TONE_DTMF_8);
			keyPressed(KeyEvent.KEYCODE_8, 8);
			break;
		case R.id.nine:
			playTone(ToneGenerator.TONE_DTMF_9);
			keyPressed(KeyEvent.KEYCODE_9, 9);
			break;
		case R.id.star:
			playTone(ToneGenerator.TONE_DTMF_S);
			// Star and pound are sent as DTMF keys 10 and 11; digit keys send their own value.
			keyPressed(KeyEvent.KEYCODE_STAR, 10);
			break;
		case R.id.zero:
			playTone(ToneGenerator.TONE_DTMF_0);
			keyPressed(KeyEvent.KEYCODE_0, 0);
			break;
		case R.id.pound:
			playTone(ToneGenerator.TONE_DTMF_P);
			keyPressed(KeyEvent.KEYCODE_POUND, 11);
			break;
		case R.id.left_ft_text:
		case R.id.back_container:
		case R.id.left_ft_icon:
			// The header back controls end the call in INCOMING_CALL, then always open the menu screen,
			// even while a call is active.
			if (((ApplicationClass) getApplicationContext()).isShowInCallView()) {
				NotifManager.showNotification(this);
			}
			int state = StateManager.getInstance().getStates(StateManager.callId);
			Logger.log("pressed back state " + state, InCallView.class);
			if (state == SipSession.State.INCOMING_CALL) {
				endCall();
			}
			backToHome();
			break;
		case R.id.btn_mute:
			muteCall();
			break;
		case R.id.btn_speaker_outgoing:
			setOutGoingSpkr();
			break;
		case R.id.btn_hold:
			holdCall();
			break;
		case R.id.btn_endCall:
			doEndCall();
			break;
		case R.id.btn_dtmf:
			clickDTMF();
			break;
		case R.id.btn_acceptCall:
			acceptCall();
			break;
		case R.id.btn_speaker_incoming:
			setIncomingSpeaker();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Ends the call unless the call was just placed or another action is
	 * still being processed.
	 */
	private void doEndCall(){
		Log.d(TAG,"doEndCall() System.currentTimeMillis() - getCallClickTime() = "+
		(System.currentTimeMillis() - CallManager.getInstance(this).getCallClickTime()));
		// An end tap is ignored until 2000 ms after the time CallManager recorded for the call
		// click, and while isProcessing is set. For example, a tap 1500 ms after the click does
		// nothing. An accepted tap blocks further accept or end taps for 2100 ms, so one gesture
		// sends one end request.
		if(System.currentTimeMillis() - CallManager.getInstance(this).getCallClickTime() >= 2000L && !isProcessing){
			isProcessing = true;
			mHandler.postDelayed(processRunnable, 2100L);
			endCall();
		}
	}

	/**
	 * This method invokes the DTMF key to be press .
	 */
	private void sendDTMF(int key) {
		mUserControlUiCall.setDTMF(key);
	}

	/**
	 * This method passes the key to the peer field and sends it as DTMF.
	 * 
	 */
	private void keyPressed(int keyCode, int key) {
		// The synthetic key press puts the digit into mEditPeer, and the same digit is then sent
		// as DTMF.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		mEditPeer.onKeyDown(keyCode, event);
		sendDTMF(key);
	}

	private void playTone(int tone) {

		if (mToneGeneratorKeyPad != null) {
			// Each key plays a 150 ms tone. The generator is created in setupKeypad at volume 80
			// of ToneGenerator's 0 to 100 range.
			mToneGeneratorKeyPad.startTone(tone, 150);
		}
	}

	private void clickDTMF() {
		if (!isDTMFOn) {
			displayDTMFKeyboard();
			isDTMFOn = true;
		} else {
			hideDTMFKeyboard();
			isDTMFOn = false;
		}
	}

	/**
	 * This method initiate the Incoming call to be accepted.
	 */
	private void acceptCall() {
		if (!isProcessing) {
			isProcessing = true;
			// Accepting blocks a second accept or end for 1000 ms, a shorter window than the 2100
			// ms used on resume and on end.
			mHandler.postDelayed(processRunnable, 1000);
			mUserControlUiCall.acceptCall(null);
			getWindow().clearFlags(SCREEN_OPTIONS);
			displayIncomingCallScreenControls(false);
			displayInCallScreenControls(true);
		}
		Logger.log("acceptCall", InCallView.class);
	}

	/**
	 * This method silences the ringing of the Incoming call.
	 */
	private void setIncomingSpeaker() {
		Logger.log("setIncomingSpeaker", InCallView.class);
		// This only silences the ringer. Nothing on this screen turns ringing back on once it is
		// silent.
		if (!mUserControlUiCall.isRingingModeSilent()) {
			mUserControlUiCall.makeSilent(true);
			mBtnSpeakerInComing.setImageResource(R.drawable.music_off);
		}
	}

	/**
	 * This method toggles the outGoing Speaker mode ON/OFF.
	 */
	private void setOutGoingSpkr() {
		Logger.log("setOutGoingSpkr", InCallView.class);
		if (!mUserControlUiCall.isSpeakerModeOn()) {
			mUserControlUiCall.setSpeakerOn(true);
			mBtnSpeakerOutGoing.setImageResource(R.drawable.speaker_on_icon);
		} else {
			mUserControlUiCall.setSpeakerOn(false);
			mBtnSpeakerOutGoing.setImageResource(R.drawable.speaker_off_icon);
		}
	}

	/**
	 * This method holds the call.
	 */
	private void holdCall() {
		Logger.log("holdCall", InCallView.class);
		HoldDialog holdDilog = new HoldDialog(this);
		holdDilog.show();
	}

	/**
	 * This method set muting the call to MUTE/UNMUTE based on the status.
	 */
	private void muteCall() {
		Logger.log("muteCall", InCallView.class);
		if (mUserControlUiCall.isCallMuted()) {
			mUserControlUiCall.unMuteCall();
			mBtnMute.setImageResource(R.drawable.mute_off_icon);
		} else {
			mUserControlUiCall.muteCall();
			mBtnMute.setImageResource(R.drawable.mute_on_icon);
		}
	}

	/**
	 * This method call to end the call.
	 */
	private void endCall() {
		// The notification is cancelled before the call ends or is rejected.
		NotifManager.cancelNotif();
		Logger.log("endCall", InCallView.class);
		// INCOMING_CALL is rejected; every other state is ended as an active call.
		if (StateManager.getInstance().getStates(StateManager.callId) != SipSession.State.INCOMING_CALL) {
			mUserControlUiCall.endActiveCall();
		} else {
			mUserControlUiCall.rejectIncomingCall();
		}
	}

	/**
	 * This method displays the DialerKeyBoard .
	 */
	private void displayDTMFKeyboard() {
		Logger.log("displayDTMFKeyboard", InCallView.class);
		dtmfLayout.setVisibility(View.VISIBLE);
		// Hold is disabled and its icon cleared while the keypad is shown. hideDTMFKeyboard
		// re-enables it and restores the pause icon whatever the call state.
		mBtnHold.setEnabled(false);
		((RelativeLayout) findViewById(R.id.call_layout)).setVisibility(View.GONE);
		((TableRow) findViewById(R.id.dialpad_row5)).setVisibility(View.GONE);
		((TableRow) findViewById(R.id.row1)).setVisibility(View.GONE);
		mBtnHold.setImageResource(android.R.color.transparent);
	}

	private void hideDTMFKeyboard() {
		Logger.log("hideDTMFKeyboard", InCallView.class);
		dtmfLayout.setVisibility(View.GONE);
		mBtnHold.setEnabled(true);
		((RelativeLayout) findViewById(R.id.call_layout)).setVisibility(View.VISIBLE);
		((TableRow) findViewById(R.id.dialpad_row5)).setVisibility(View.VISIBLE);
		((TableRow) findViewById(R.id.row1)).setVisibility(View.VISIBLE);
		mBtnHold.setImageResource(R.drawable.pause_icon);
	}

	private void setupKeypad() {
		// Keypad tones play on the voice call stream, so they follow the call volume.
		mToneGeneratorKeyPad = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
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
		findViewById(R.id.pound).setOnClickListener(this);
	}

	public void callStatusReady() {

	}

	public void callStatusCalling() {
		runOnUiThread(new Runnable() {
			public void run() {
				setUiforOutgoing();
			}
		});
	}

	public void callRinging() {
		Logger.log("callRinging", InCallView.class);
		runOnUiThread(new Runnable() {
			public void run() {
				setUIforIncoming();
			}
		});
	}

	public void callStatusConnected() {
		Logger.log("callStatusConnected", InCallView.class);
		runOnUiThread(new Runnable() {
			public void run() {
				// Each button is enabled only if it is still disabled. enableControl then enables
				// mute, hold and speaker again regardless.
				if (!mBtnMute.isEnabled())
					mBtnMute.setEnabled(true);

				if (!mBtnHold.isEnabled())
					mBtnHold.setEnabled(true);
				
				if (!mBtnDTMF.isEnabled())
					mBtnDTMF.setEnabled(true);
				
				enableControl();
				mBtnHold.setImageResource(R.drawable.pause_icon);
				leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.phone_icon));
				mIncomingCallDate.setVisibility(View.GONE);
				mTxtStatus.setVisibility(View.INVISIBLE);
				mIncomingCallDate.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void callStatusDisconnected() {
		Log.d(TAG, "callStatusDisconnected()");
		// A call screen opened with isInBackground sends its task back before it finishes.
		if (isInBackground) {
			moveTaskToBack(true);
		}
		Logger.log("callStatusDisconnected", InCallView.class);
		if (mHandler != null && mRunableCallEnd != null) {
			Log.d(TAG, "callStatusDisconnected() Post RunableCallEnd delayed.");
			// Finishing is delayed 700 ms on mHandler; onDestroy removes the pending runnable if
			// the activity is destroyed first.
			mHandler.postDelayed(mRunableCallEnd, 700);
		}
	}

	public void callStatusError(String errorMessage) {
		Logger.log("callStatusError", InCallView.class);
		if (mHandler != null && mRunableCallEnd != null) {
			mHandler.postDelayed(mRunableCallEnd, 700);
		}
	}

	public void callStatusBusy() {
		Logger.log("callStatusBusy", InCallView.class);
		if (mHandler != null && mRunableCallEnd != null) {
			mHandler.postDelayed(mRunableCallEnd, 700);
		}
	}

	public void callStatusHeld() {
		Logger.log("callStatusHeld", InCallView.class);
		runOnUiThread(new Runnable() {
			public void run() {
				mBtnHold.setImageResource(R.drawable.unhold_icon);
			}
		});
	}

	public void callStatusRingingBack() {
		Logger.log("callStatusRingingBack", InCallView.class);

	}

	/**
	 * This method displays the Time duration for a call in HH:MM:SS format.
	 */
	public void onCallTimeReceived(String timeInHHMMSS) {
		// The timer text is set directly, so this must be called on the UI thread.
		mTxtTimer.setText("" + timeInHHMMSS);
	}

	/**
	 * Called when the call timer stops.
	 */
	public void onCallTimerStop(long timeInSeconds) {

	}

	/**
	 * This method sets the text when contact name is updates.
	 */
	public void onUpdateDisplayName(String displayName) {
		mTxtPeerName.setText(displayName);
	}

	/**
	 * The proximity sensor is always active for this screen.
	 */
	public boolean shouldActivateProximity() {
		return true;
	}

	/**
	 * Called when proximity tracking is acquired or released.
	 */
	public void onProximityTrackingChanged(boolean acquired) {

	}

	public void registering() {
		registeredIcon.setVisibility(View.INVISIBLE);
	}

	public void registeringDone() {
		registeredIcon.setVisibility(View.VISIBLE);
	}

	public void registeringFailed(String errorMessage) {
		registeredIcon.setVisibility(View.INVISIBLE);
		
	}
	
	public void accountRegister() {
		registeredIcon.setVisibility(View.VISIBLE);
	}
	
	public void accountNotRegister() {
		registeredIcon.setVisibility(View.INVISIBLE);
	}
	
	public void showSignalStrength(int signalStrength) {
		// Levels 0 to 3 select matching icons. Any other value shows the no-wifi icon and also
		// hides the registration icon.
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
	
	/*
	 * Clears the processing flag so that user actions are accepted again.
	 */
	private Runnable processRunnable = new Runnable() {

		@Override
		public void run() {
			// Once this runs, accept and end taps are accepted again.
			isProcessing = false;
		}

	};

}
