/*
 * Maps the SipClientCall operations onto the CallManager singleton, fetched again with this
 * object's context for every operation. It also holds the process-wide CallbackCall that
 * ReceiverCallUi reports to. Outgoing calls go through dialCall, which needs Wi-Fi and a
 * registered account, and then launchInCallView. launchInCallView refuses a second call, records
 * history, adds the account domain to a bare address, opens InCallView and only then asks
 * CallManager to dial. Incoming calls go to acceptAudioCall.
 */
package com.raldavia.voipcall.controller.call;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.registration.UserControlUiRegistration;
import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.model.contact.ContactInfo;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationInfo;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.Utility;
import com.raldavia.voipcall.ui.call.InCallView;

/**
 * Helper to access user interface calling methods
 */

public class UserControlUiCall implements SipClientCall {

	private static final String TAG = UserControlUiCall.class.getName();

	/**
	 * Static, so a single callback is shared by every instance and by ReceiverCallUi. Setting a
	 * new one replaces the old one, and null makes the receiver skip its forwards.
	 */
	private static CallbackCall sCallbackCall;

	private Context mContext;

	public static CallbackCall getCallbackCall() {
		return sCallbackCall;
	}

	public static void setCallbackCall(CallbackCall sCallbackCall) {
		UserControlUiCall.sCallbackCall = sCallbackCall;
	}

	public UserControlUiCall(Context context) {
		this.mContext = context;
	}

	@Override
	public void makeCall(String peerAddress) {
		// makeCall skips dialCall's Wi-Fi and registration checks and goes straight to
		// launchInCallView.
		launchInCallView(CallManager.CallType.OUTGOING.ordinal(), peerAddress);
	}

	@Override
	public boolean holdCall() {
		return CallManager.getInstance(mContext).holdCall();
	}

	@Override
	public boolean unHoldCall() {
		return CallManager.getInstance(mContext).unHoldCall();
	}

	@Override
	public void muteCall() {
		CallManager.getInstance(mContext).muteCall();
	}

	@Override
	public void setDTMF(int digit) {
		CallManager.getInstance(mContext).setDTMF(digit);
	}

	@Override
	public void unMuteCall() {
		CallManager.getInstance(mContext).unMuteCall();
	}

	@Override
	public void setSpeakerOn(boolean isOn) {
		CallManager.getInstance(mContext).setSpeakerOn(isOn);
	}

	@Override
	public boolean isCallMuted() {
		return CallManager.getInstance(mContext).isCallMuted();
	}

	@Override
	public boolean isCallOnHold() {
		return CallManager.getInstance(mContext).isCallOnHold();
	}

	@Override
	public void endActiveCall() {
		CallManager.getInstance(mContext).endActiveCall();
	}

	@Override
	public void rejectIncomingCall() {
		CallManager.getInstance(mContext).rejectIncomingCall();
	}

	@Override
	public void swapCall(String currentSipAddress, String newSipAddress) {
	}

	@Override
	public void acceptAudioCall() {
		CallManager.getInstance(mContext).acceptAudioCall();
	}

	@Override
	public void releaseCallResources() {
		CallManager.getInstance(mContext).releaseCallResources();
	}

	/**
	 * callType is compared with CallType ordinals. Any value other than OUTGOING's ordinal,
	 * INCOMING included, just accepts the audio call and ignores peerAddress.
	 */
	private void launchInCallView(int callType, String peerAddress) {
		final String EMPTY_STRING = "";

		if (CallManager.CallType.OUTGOING.ordinal() == callType) {
			// While a call is already on, this only toasts: no history is written, no screen opens
			// and nothing is dialed.
			if (isCallStateON()) {
				Toast.makeText(mContext,
						mContext.getString(R.string.multiple_not_supported),
						Toast.LENGTH_SHORT).show();
			} else {
				// History records the address as passed in, before any domain is appended;
				// peerAddress must be non-null, since contains is called on it next.
				HistoryManager.getInstance(mContext).makeCallHistory(
						peerAddress);
				UserControlUiRegistration mUserControlUiRegistration = new UserControlUiRegistration(
						mContext);
				String regDomain;
				// Form peer address only for outgoing calls
				if (!peerAddress.contains("@")) {
					RegistrationInfo regisInfo = mUserControlUiRegistration
							.getRegistrationInfo();
					if (regisInfo.getAccDomain() != null
							&& !regisInfo.getAccDomain().equals(EMPTY_STRING)) {
						regDomain = regisInfo.getAccDomain().trim();
						peerAddress = peerAddress.trim() + "@" + regDomain;
					}
				}

				// The screen is launched with only a "calling" status and no number extra, unlike
				// the ringing path, before CallManager places the call.
				Intent intentCallView = new Intent(mContext, InCallView.class);
				intentCallView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentCallView.putExtra("Status",
						mContext.getString(R.string.calling));
				mContext.startActivity(intentCallView);

				CallManager.getInstance(mContext).makeCall(peerAddress);
			}
		} else {
			acceptAudioCall();
		}
	}

	public void dialCall(String peerAddress) {
		// Wi-Fi is checked first, so without Wi-Fi only a toast appears even for a registered
		// account. An unregistered account instead sends ACTION_NOTREGISTERED, which
		// ReceiverCallUi turns into a toast.
		if (!Utility.isWifiConnected(mContext)) {
			Toast.makeText(mContext,
					mContext.getString(R.string.network_not_available),
					Toast.LENGTH_SHORT).show();
		} else if ((RegistrationManager.getInstance(mContext))
				.isAccountRegistered()) {
			launchInCallView(CallManager.CallType.OUTGOING.ordinal(), peerAddress);
		} else {
			Intent intentNotRegistered = new Intent(
					ReceiverCallUi.ACTION_NOTREGISTERED);
			mContext.sendBroadcast(intentNotRegistered);
		}
	}

	public boolean isGSMCallOn() {
		return CallManager.getInstance(mContext).isGSMCallOn();
	}

	public void acceptCall(String peerAddress) {
		launchInCallView(CallManager.CallType.INCOMING.ordinal(), peerAddress);
	}

	@Override
	public void volumeDown() {
		CallManager.getInstance(mContext).volumeDown();
	}

	@Override
	public void volumeUp() {
		CallManager.getInstance(mContext).volumeUp();
	}

	@Override
	public boolean isRingingModeSilent() {
		return CallManager.getInstance(mContext).isRingingModeSilent();
	}

	@Override
	public void makeSilent(boolean makeSilent) {
		CallManager.getInstance(mContext).makeSilent(makeSilent);
	}

	@Override
	public ContactInfo getPeerContactInfo() {
		return CallManager.getInstance(mContext).getPeerContactInfo();
	}

	public enum APPSTATE {
		REGISTRATION, INCOMINGCALL, INCALL, OTHER
	}

	@Override
	public String getPeerAddressCarriedFromContact() {
		return CallManager.getInstance(mContext)
				.getPeerAddressCarriedFromContact();

	}

	@Override
	public void setPeerAddressCarriedFromContact(
			String peerAddressCarriedFromContact) {
		CallManager.getInstance(mContext).setPeerAddressCarriedFromContact(
				peerAddressCarriedFromContact);
	}

	@Override
	public boolean isCallStateON() {
		return CallManager.getInstance(mContext).isCallStateON();
	}

	@Override
	public boolean isSpeakerModeOn() {
		return CallManager.getInstance(mContext).isSpeakerModeOn();
	}
	
}
