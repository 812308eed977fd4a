/*
 * Reacts to broadcasts from the SIP service. Registration results are stored in
 * RegistrationManager and rebroadcast as app intents. Codec lists are sent back with G.711 codecs
 * raised to maximum priority. For call state events, onCallState first asks
 * PjSipCallManager.updateCurrentCallState whether the event belongs to the tracked call, then
 * sends CALLING, CONFIRMED and DISCONNECTED to onCalling, onCallEstablished and onCallEnded. These
 * handlers write the shared StateManager entry under StateManager.callId, start or stop ringing,
 * ringback and the call timer in CallManager, and notify the UI callback when one is set.
 */
package com.raldavia.voipcall.model.call;

import android.content.Context;
import android.content.Intent;
import android.net.sip.SipSession;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.StateManager;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.ApplicationClass;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.model.utility.NotifManager;
import com.raldavia.voipcall.ui.call.InCallView;

import java.util.ArrayList;

import net.gotev.sipservice.BroadcastEventReceiver;
import net.gotev.sipservice.CodecPriority;
import net.gotev.sipservice.SipServiceCommand;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Simple broadcast receiver which handle broadcasts from the SipService. 
 */
public class PjSipBroadcastReceiver extends BroadcastEventReceiver {
    private static final String TAG =  PjSipBroadcastReceiver.class.getSimpleName();
    /**
     * Bound to the main looper so that onIncomingCall can start InCallView on the main thread,
     * whatever thread the event arrives on.
     */
    Handler handlerTimer;
    private Context mContext;

    private int mCallCount = 0;

    public PjSipBroadcastReceiver(Context context) {
        // Only the application context is kept. The handlers cast it to ApplicationClass, so the
        // application object must be of that class or they throw ClassCastException.
        mContext = context.getApplicationContext();
        handlerTimer = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onRegistration(String sipProfileName, pjsip_status_code statusCode) {
        // Only PJSIP_SC_OK counts as registered. Every other code is treated as a failure, and its
        // enum name is sent as the errorMessage extra.
        if (statusCode == pjsip_status_code.PJSIP_SC_OK) {
            Intent intentRegisterDone = new Intent("voipcall.action.REGISTERDONE");
            mContext.sendBroadcast(intentRegisterDone);
            RegistrationManager.getInstance(mContext).setRegisterStatus(true);
        } else {
            RegistrationManager.getInstance(mContext).setRegisterStatus(false);

            Intent intentRegisterFailed = new Intent("voipcall.action.REGISTERFAILED");
            intentRegisterFailed.putExtra("errorMessage", statusCode.toString());
            mContext.sendBroadcast(intentRegisterFailed);
        }
    }

    @Override
    public void onReceivedCodecPriorities(ArrayList<CodecPriority> codecPriorities) {
        // Matching is by substring, so every codec whose name contains G.711 gets PRIORITY_MAX and
        // the rest keep their priority. The whole list is sent back to the service, whether or not
        // anything changed.
        for (CodecPriority codec : codecPriorities) {
            if (codec.getCodecName().contains("G.711")) {
                codec.setPriority(CodecPriority.PRIORITY_MAX);
            }
        }
        SipServiceCommand.setCodecPriorities(mContext, codecPriorities);
    }

    @Override
    public void onCallState(String account_id, int callId, pjsip_inv_state callStateCode,
                            long lastStatusCode, boolean isOnHold, boolean isMuted,
                            pjsip_status_code callStatusCode) {
        Log.d(TAG, "onCallState - accountID: " + account_id +
                ", callID: " + callId +
                ", callStateCode: " + callStateCode +
                ", connectTimestamp: " + lastStatusCode +
                ", isLocalHold: " + isOnHold +
                ", isLocalMute: " + isMuted +
                ", callStatusCode: " + callStatusCode);
        // An event for another call while a confirmed call is tracked returns false here and is
        // dropped entirely. States other than the three below only update the manager's state,
        // hold and mute values.
        if (PjSipCallManager.getInstance(mContext).updateCurrentCallState(callStateCode, callId)) {
            PjSipCallManager.getInstance(mContext).setIsOnHold(isOnHold);
            PjSipCallManager.getInstance(mContext).setIsMute(isMuted);
            // CALLING is matched by name and the other two by SWIG value; at most one handler runs
            // per event.
            if (callStateCode.toString().equals(pjsip_inv_state.PJSIP_INV_STATE_CALLING.toString())) {
                onCalling();
            } else if (callStateCode.swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
                onCallEstablished(account_id, callId, callStateCode, lastStatusCode, isOnHold, isMuted);
            } else if (callStateCode.swigValue() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
                onCallEnded(callStatusCode);
            }
        }
    }

    /**
     * Tears the call down: app flags and notification first, then the busy broadcast, history,
     * tones, UI, and finally the reset of dialing address, settings and the shared state entry.
     */
    public void onCallEnded(pjsip_status_code statusCode) {
        if (mContext != null) {
            ((ApplicationClass) mContext).callEnded();
            NotifManager.cancelNotif();
        }
        Logger.log("onCallEnded", PjSipBroadcastReceiver.class);
        // Only a 486 Busy Here end code triggers the busy broadcast; other end codes skip it.
        if (statusCode == pjsip_status_code.PJSIP_SC_BUSY_HERE) {
            Intent intentOnBusyCall = new Intent("voipcall.action.ONCALLBUSY");
            intentOnBusyCall.putExtra("stateCall", SipSession.State.READY_TO_CALL);
            mContext.sendBroadcast(intentOnBusyCall);
        }

        // Read before removeStates runs at the end, so the UI check below sees the state the call
        // last had.
        int states = StateManager.getInstance().getStates(StateManager.callId);
        // The value returned by stopCallTimer is handed to history as the call's end.
        long now = CallManager.getInstance(mContext).stopCallTimer();
        HistoryManager.getInstance(mContext).endCall(now);
        CallManager.getInstance(mContext).stopRinging();
        CallManager.getInstance(mContext).stopRingbackTone();
        Logger.log("call close", PjSipBroadcastReceiver.class);
        Logger.log("call close succuess", PjSipBroadcastReceiver.class);
        // endActiveCall sets DUMMY_STATE and notifies the UI itself, so the disconnected callback
        // is skipped here for that case.
        if (UserControlUiCall.getCallbackCall() != null && (states != StateManager.DUMMY_STATE)) {
            UserControlUiCall.getCallbackCall().callStatusDisconnected();
        }
        // The dialing address is cleared and settings are restored so that CallManager is idle for
        // the next call.
        CallManager.getInstance(mContext).setDialingAddress("");
        CallManager.getInstance(mContext).restoreSettings();
        StateManager.getInstance().removeStates(StateManager.callId);
    }

    /**
     * Runs on CONFIRMED. It marks the call as in progress, stops both tones and records the
     * connect time in CallManager.
     */
    public void onCallEstablished(String account_id, int callId, pjsip_inv_state callStateCode, long lastStatusCode, boolean isOnHold, boolean isMuted) {
        if (mContext != null) {
            ((ApplicationClass) mContext).setCallEstablished(true);
        }
        Logger.log("onCallEstablished  account : " + account_id, PjSipBroadcastReceiver.class);
        StateManager.getInstance().setStates(StateManager.callId, SipSession.State.IN_CALL);
        CallManager.getInstance(mContext).stopRinging();
        CallManager.getInstance(mContext).stopRingbackTone();
        CallManager.getInstance(mContext).setCallClickTime(System.currentTimeMillis());
        // A call confirmed while on local hold starts no timer. Otherwise a muted call is sent an
        // unmute command before the timer starts.
        if (!isOnHold) {
            if (isMuted) {
                SipServiceCommand.setCallMute(mContext, account_id, callId, false);
            }
            CallManager.getInstance(mContext).startCallTimer();
        }

        if (UserControlUiCall.getCallbackCall() != null) {
            UserControlUiCall.getCallbackCall().callStatusConnected();
        }
    }

    /**
     * Runs on CALLING. It sets the shared state to OUTGOING_CALL and applies CallManager settings,
     * which onCallEnded later restores.
     */
    public void onCalling() {
        if (mContext != null) {
            ((ApplicationClass) mContext).setCallEstablished(true);
        }
        Logger.log("onCallingstate : " + pjsip_inv_state.PJSIP_INV_STATE_CALLING.toString(), PjSipBroadcastReceiver.class);
        StateManager.getInstance().setStates(StateManager.callId, SipSession.State.OUTGOING_CALL);
        CallManager.getInstance(mContext).setSettings();
        if (UserControlUiCall.getCallbackCall() != null) {
            UserControlUiCall.getCallbackCall().callStatusCalling();
        } else {
            Log.v(TAG, "onCalling(): UserControlUiCall.getCallbackCall() is null.");
        }
    }


    @Override
    public void onIncomingCall(String accountID, int callID, String displayName, String remoteContact) {
        Logger.log("onIncomingCall - accountID: " + accountID +
                        ", callID: " + callID +
                        ", displayName: " + displayName +
                        ", remoteUri: " + remoteContact,
                PjSipBroadcastReceiver.class);

        StateManager.getInstance().setStates(StateManager.callId, SipSession.State.INCOMING_CALL);
        // The caller is stored as displayName@remoteContact; for example, display name D and
        // contact C give D@C. The same string feeds the dialing address, the InCallView extra and
        // call history.
        String remoteNumber = displayName + "@" + remoteContact;
        CallManager.getInstance(mContext).setDialingAddress(remoteNumber);
        // Only the activity launch is posted. The history, settings and ringing steps below run at
        // once on the current thread, so they can start before the screen appears.
        handlerTimer.post(new Runnable() {
            @Override
            public void run() {
                Intent iCallView = new Intent(mContext, InCallView.class);
                // Required because the activity is started from the application context rather
                // than from an activity.
                iCallView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                iCallView.putExtra("Number", CallManager.getInstance(mContext).getDialingAddress());
                iCallView.putExtra("Status", mContext.getString(R.string.call_ringing));
                iCallView.putExtra("isIncominCall", true);
                iCallView.putExtra("isInBackground", CallManager.getInstance(mContext).isApplicationIsInBackground());
                mContext.startActivity(iCallView);
            }
        });
        HistoryManager.getInstance(mContext).takeCallHistory(remoteNumber);
        CallManager.getInstance(mContext).setSettings();
        CallManager.getInstance(mContext).startRinging();
        if (UserControlUiCall.getCallbackCall() != null) {
            UserControlUiCall.getCallbackCall().callRinging();
        }
    }
}
