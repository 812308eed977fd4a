/*
 * Turns call-related broadcasts into user feedback by matching the intent's action against the
 * constants below. The matching branch shows a toast, starts the in-call screen, forwards the
 * event to the callback held in UserControlUiCall, or does a mix of these. That callback is static
 * and may be unset, so nearly every forward sits behind a null check and is skipped when no screen
 * has registered. Extras keyed by these constants carry the call state, error text and call time.
 * An action matching no branch, and a few that match empty branches, produce nothing.
 */
package com.raldavia.voipcall.controller.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipSession;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.model.call.CallManager;
import com.raldavia.voipcall.ui.call.InCallView;

public class ReceiverCallUi extends BroadcastReceiver {

	private static final String TAG = ReceiverCallUi.class.getName();
	public static final String STATUS = "status";
	/**
	 * Extra key for an int SipSession state; only the busy branch reads it.
	 */
	public static final String STATE_CALL = "stateCall";
	public static final String TYPE_CALL = "typeCall";
	/**
	 * Extra key read only by the network-not-available and ONERROR branches; the fixed error
	 * branches send their own string resources instead.
	 */
	public static final String ERRORMESSAGE_CALL = "errorMessageCall";
	public static final String PEER_ADDRESS = "peerAddress";
	public static final String ACTION_CALL_NETWORKNOTAVAILABLE = "voipcall.action.CALL_NETWORKNOTAVAILABLE";
	public static final String ACTION_CALLINGSELF = "voipcall.action.CALLINGSELF";
	public static final String ACTION_ONCALLBUSY = "voipcall.action.ONCALLBUSY";
	public static final String ACTION_ONCALLENDED = "voipcall.action.ONCALLENDED";
	public static final String ACTION_ONCALLHELD = "voipcall.action.ONCALLHELD";
	public static final String ACTION_ONCALLESTABLISHED = "voipcall.action.ONCALLESTABLISHED";
	public static final String ACTION_ONCALLING = "voipcall.action.ONCALLING";
	public static final String ACTION_ONCHANGED = "voipcall.action.ONCHANGED";
	public static final String ACTION_ONERROR = "voipcall.action.ONERROR";
	public static final String ACTION_ONREADYTOCALL = "voipcall.action.ONREADYTOCALL";
	public static final String ACTION_ONRINGING = "voipcall.action.ONRINGING";
	public static final String ACTION_ONRINGINGBACK = "voipcall.action.ONRINGINGBACK";
	public static final String ACTION_ERRORUNABLETOANSWERCALL = "voipcall.action.ERRORUNABLETOANSWERCALL";
	public static final String ACTION_ERRORUNABLETOTAKECALL = "voipcall.action.ERRORUNABLETOTAKECALL";
	public static final String ACTION_ERRORUNABLETOCALL = "voipcall.action.ERRORUNABLETOCALL";
	public static final String ACTION_ERRORUNABLETOENDCALL = "voipcall.action.ERRORUNABLETOENDCALL";
	/**
	 * Unlike its siblings, this string carries an extra ACTION_ prefix, so senders must use the
	 * constant rather than build the action string by pattern.
	 */
	public static final String ACTION_ERRORUNABLETOENDGSMCALL = "voipcall.action.ACTION_ERRORUNABLETOENDGSMCALL";
	public static final String ACTION_ERRORUNABLETOHOLD = "voipcall.action.ERRORUNABLETOHOLD";
	public static final String ACTION_ERRORUNABLETOUNHOLD = "voipcall.action.ERRORUNABLETOUNHOLD";
	public static final String ACTION_CALLTIME = "voipcall.action.CALLTIME";
	/**
	 * An extra key, not an action: it holds the elapsed time string sent with ACTION_CALLTIME.
	 */
	public static final String CALLTIME = "callTime";
	public static final String ACTION_CALLTIMERSTOP = "voipcall.action.CALLTIMERSTOP";
	public static final String ACTION_NOTREGISTERED = "voipcall.action.NOTREGISTERED";
	public static final String ACTION_UPDATEDISPLAYNAME = "voipcall.action.UPDATEDISPLAYNAME";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Defaults to -1 when the sender omits the state, so a missing state never equals
		// READY_TO_CALL and a busy event then reports busy.
		int callState = intent.getIntExtra(STATE_CALL, -1);

		// The self-call and not-registered cases only toast; no callback is told, so a registered
		// screen sees no state change.
		if (ACTION_CALLINGSELF.equals(action)) {
			Toast.makeText(context,
					context.getString(R.string.cannotcall_self),
					Toast.LENGTH_SHORT).show();
		} else if (ACTION_NOTREGISTERED.equals(action)) {
			Toast.makeText(context, context.getString(R.string.cannotcall_notregistered),
					Toast.LENGTH_SHORT).show();
		} else if (ACTION_CALL_NETWORKNOTAVAILABLE.equals(action)) {
			// The error text comes from the intent and is null if the sender left it out; it is
			// forwarded as is. The toast below still shows when no callback is registered.
			if (UserControlUiCall.getCallbackCall() != null) {
				String errorMessage = intent
						.getStringExtra(ERRORMESSAGE_CALL);
				UserControlUiCall.getCallbackCall()
						.callStatusError(errorMessage);
				
			}
			Toast.makeText(context, context.getString(R.string.network_not_available),
					Toast.LENGTH_SHORT).show();
		} else if (ACTION_ONCALLBUSY.equals(action)) {
			if (UserControlUiCall.getCallbackCall() != null) {
				// A busy event carrying READY_TO_CALL is reported as a disconnect, not as busy. Unlike
				// the network branch, the toast here shows only when a callback is registered.
				if (callState == SipSession.State.READY_TO_CALL) {
					UserControlUiCall.getCallbackCall().callStatusDisconnected();
				} else {
					UserControlUiCall.getCallbackCall().callStatusBusy();
				}
				Toast.makeText(context, context.getString(R.string.call_busy),
						Toast.LENGTH_SHORT).show();
			}
		} else if (ACTION_ONCALLENDED.equals(action)) {
			// Ended, established, held, ready and ringing-back events are pure forwards with no
			// toast, so they are lost if no callback is set when the broadcast arrives.
			if (UserControlUiCall.getCallbackCall() != null) {
				UserControlUiCall.getCallbackCall().callStatusDisconnected();
			}
		} else if (ACTION_ONCALLESTABLISHED.equals(action)) {
			if (UserControlUiCall.getCallbackCall() != null) {
				UserControlUiCall.getCallbackCall().callStatusConnected();
			}
		} else if (ACTION_ONCALLHELD.equals(action)) {
			if (UserControlUiCall.getCallbackCall() != null) {
				UserControlUiCall.getCallbackCall().callStatusHeld();
			}
		} else if (ACTION_ONCALLING.equals(action)) {
		} else if (ACTION_ONCHANGED.equals(action)) {
		} else if (ACTION_ONERROR.equals(action)) {
			// The message is read before the callback check so the optional toast below can show
			// it even when no screen is registered.
			String errorMessage = intent.getStringExtra(ERRORMESSAGE_CALL);
			if (UserControlUiCall.getCallbackCall() != null) {
				UserControlUiCall.getCallbackCall().callStatusError(errorMessage);
			}

			// The "isShown" key is a literal, not a constant, so the sender must match its
			// spelling exactly; when the key is absent it is false and no toast appears.
			boolean isShown = intent.getBooleanExtra("isShown", false);
			if (isShown == true) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			}
		} else if (ACTION_ONREADYTOCALL.equals(action)) {
			if (UserControlUiCall.getCallbackCall() != null) {
				UserControlUiCall.getCallbackCall().callStatusReady();
			}
		} else if (ACTION_ONRINGING.equals(action)) {
			// Ringing opens InCallView whether or not a callback exists, and only afterwards
			// notifies any callback, so the screen is started first even when one is registered.
			Intent intentCallView = new Intent(context, InCallView.class);
			// setFlags replaces all flags and addFlags then ORs in CLEAR_TASK; reversing the two
			// calls would drop CLEAR_TASK. NEW_TASK is needed to start an activity from a
			// non-activity context.
			intentCallView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentCallView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// The number shown is whatever CallManager currently holds as its dialing address, not
			// an extra from this broadcast.
			intentCallView.putExtra("Number", CallManager
					.getInstance(context).getDialingAddress());
			intentCallView.putExtra("Status",
					context.getString(R.string.call_ringing));
			// These literal extra keys must match exactly what InCallView reads.
			intentCallView.putExtra("isIncominCall", true);
			intentCallView.putExtra("isInBackground", 
					CallManager.getInstance(context).isApplicationIsInBackground());
			context.startActivity(intentCallView);

			if (UserControlUiCall.getCallbackCall() != null) {
				UserControlUiCall.getCallbackCall().callRinging();
			}
		} else if (ACTION_ONRINGINGBACK.equals(action)) {
			if (UserControlUiCall.getCallbackCall() != null) {
				UserControlUiCall.getCallbackCall().callStatusRingingBack();
			}
		} else if (ACTION_ERRORUNABLETOANSWERCALL.equals(action)) {
			// Each fixed error branch toasts a string resource and hands the same localized text
			// to the callback, ignoring any ERRORMESSAGE_CALL extra on the intent.
			Toast.makeText(context,
					context.getString(R.string.error_unabletoanswercall),
					Toast.LENGTH_SHORT).show();
			if (UserControlUiCall.getCallbackCall() != null) {
				String errorMessage = context
						.getString(R.string.error_unabletoanswercall);
				UserControlUiCall.getCallbackCall()
						.callStatusError(errorMessage);
			}
		} else if (ACTION_ERRORUNABLETOTAKECALL.equals(action)) {
			Toast.makeText(context,
					context.getString(R.string.error_unabletotakecall),
					Toast.LENGTH_SHORT).show();
			if (UserControlUiCall.getCallbackCall() != null) {
				String errorMessage = context
						.getString(R.string.error_unabletotakecall);
				UserControlUiCall.getCallbackCall()
						.callStatusError(errorMessage);
			}
		} else if (ACTION_ERRORUNABLETOCALL.equals(action)) {
			// A failed outgoing call uses the generic error_occured text rather than a
			// call-specific message.
			Toast.makeText(context,
					context.getString(R.string.error_occured),
					Toast.LENGTH_SHORT).show();
			if (UserControlUiCall.getCallbackCall() != null) {
				String errorMessage = context
						.getString(R.string.error_occured);
				UserControlUiCall.getCallbackCall()
						.callStatusError(errorMessage);
			}
		} else if (ACTION_ERRORUNABLETOENDCALL.equals(action)) {
			Toast.makeText(context,
					context.getString(R.string.error_unabletoendcall),
					Toast.LENGTH_SHORT).show();
			if (UserControlUiCall.getCallbackCall() != null) {
				String errorMessage = context
						.getString(R.string.error_unabletoendcall);
				UserControlUiCall.getCallbackCall()
						.callStatusError(errorMessage);
			}
		} else if (ACTION_ERRORUNABLETOHOLD.equals(action)) {
			Toast.makeText(context,
					context.getString(R.string.error_unabletohold),
					Toast.LENGTH_SHORT).show();
			if (UserControlUiCall.getCallbackCall() != null) {
				String errorMessage = context
						.getString(R.string.error_unabletohold);
				UserControlUiCall.getCallbackCall().callStatusError(errorMessage);
			}
		} else if (ACTION_ERRORUNABLETOUNHOLD.equals(action)) {
			Toast.makeText(context,
					context.getString(R.string.error_unabletounhold),
					Toast.LENGTH_SHORT).show();
			if (UserControlUiCall.getCallbackCall() != null) {
				String errorMessage = context
						.getString(R.string.error_unabletounhold);
				UserControlUiCall.getCallbackCall().callStatusError(errorMessage);
			}
		} else if (ACTION_CALLTIME.equals(action)) {
			if (UserControlUiCall.getCallbackCall() != null) {
				// The time string is passed through unchanged; any formatting is done by the
				// sender.
				String callTimeInHHMMSS = intent.getStringExtra(CALLTIME);
				UserControlUiCall.getCallbackCall().onCallTimeReceived(callTimeInHHMMSS);
			}
		} else if (ACTION_CALLTIMERSTOP.equals(action)) {
			if (UserControlUiCall.getCallbackCall() != null) {
			}
		} else if (ACTION_UPDATEDISPLAYNAME.equals(action)) {
			if (UserControlUiCall.getCallbackCall() != null) {
				// The display name arrives under the literal key "display_name", not a constant,
				// and is null if absent.
				String displayName = intent.getStringExtra("display_name");
				UserControlUiCall.getCallbackCall().onUpdateDisplayName(displayName);
			}
		} else if (ACTION_ERRORUNABLETOENDGSMCALL.equals(action)) {
			// A failure to end a GSM call only toasts; no callback is told.
			Toast.makeText(context,
					context.getString(R.string.error_unabletoendgsmcall),
					Toast.LENGTH_SHORT).show();
		}
	}
}
