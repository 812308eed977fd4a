/*
 * Implements CallManager on the PJSIP SIP service: each user action (dial, accept, reject, hang
 * up, hold, mute, DTMF) becomes a SipServiceCommand for the local account and the tracked call id.
 * PjSipBroadcastReceiver keeps the call id, invite state, hold and mute values current through
 * updateCurrentCallState and the setters. Hold and mute commands, and the mute and hold queries,
 * act only while that state is CONFIRMED. The constructor fills in the audio manager, a
 * once-per-second timer runnable and a main-thread handler inherited from CallManager.
 */
package com.raldavia.voipcall.model.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.sip.SipSession;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raldavia.voipcall.controller.call.StateManager;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationInfo;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.Utility;

import net.gotev.sipservice.SipAccountData;
import net.gotev.sipservice.SipServiceCommand;

import org.pjsip.pjsua2.pjsip_inv_state;

public class PjSipCallManager extends CallManager {
    private static final String TAG = PjSipCallManager.class.getSimpleName();

    /**
     * The account used for commands. makeCall falls back to the last successful registration when
     * it is unset. DTMF, accept, reject, hang-up, hold and mute read this field directly, so it
     * must already be set when they are called.
     */
    private SipAccountData mSipAccountLocal;
    private int mCallID = 0;
    private boolean mIsOnHold = false;
    private boolean mIsMute = false;
    /**
     * Stays NULL until the first accepted state event; isCallStateON treats NULL as no call.
     */
    private pjsip_inv_state mCallStateCode = pjsip_inv_state.PJSIP_INV_STATE_NULL;

    protected PjSipCallManager(Context context) {
        super();
        mContext = context;
        registerUiBroadcastReceiver();

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (mRunableCallTimer == null) {
            // Each run sends the current count to the UI, increments it and reposts itself after
            // 1000 ms. A tick that reads 65 shows 65 and leaves 66 for the next tick.
            mRunableCallTimer = new Runnable() {

                @Override
                public void run() {
                    String strTimeCall = getTimeToDisplay(mCallTimeInSeconds);
                    if (UserControlUiCall.getCallbackCall() != null) {
                        UserControlUiCall.getCallbackCall().onCallTimeReceived(strTimeCall);
                    }
                    mCallTimeInSeconds++;
                    mHandler.postDelayed(mRunableCallTimer, 1000L);
                }
            };
        }

        // The runnable reads mHandler only when it runs, so the handler can be created after the
        // runnable.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

    }

    public static PjSipCallManager getInstance(Context context) {
        // The cast requires CallManager.getInstance to hold an instance of this class.
        return (PjSipCallManager) CallManager.getInstance(context);
    }


    @Override
    public void setGSMCallOn(boolean isGSMCallOn) {
        this.isGSMCallOn = isGSMCallOn;
        // When a GSM call ends while the SIP call is confirmed and held, InCallView is reopened.
        // The hold itself is not lifted here.
        if ( !isGSMCallOn && mCallStateCode == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && mIsOnHold) {
            Log.d(TAG, "setGSMCallOn("+isGSMCallOn+") Launch InCallView.");
            launchInCallView();
        }
    }

    private SipAccountData getSipProfileLocal() {
        return (mSipAccountLocal != null ? mSipAccountLocal : getLastSipProfile());
    }

    /**
     * Builds an account from the domain, name and password of the last successful registration and
     * caches it in mSipAccountLocal. Any exception returns null.
     */
    private SipAccountData getLastSipProfile() {
        SipAccountData ret = null;
        try {
            RegistrationInfo lastProfileInfo = RegistrationManager.getInstance(mContext).getLastSuccessRegInfo();
            mSipAccountLocal = new SipAccountData();
            mSipAccountLocal.setHost(lastProfileInfo.getAccDomain())
                    .setUsername(lastProfileInfo.getAccName())
                    .setPassword(lastProfileInfo.getAccPassword());
            ret = mSipAccountLocal;
        } catch (Exception e) {
            // without registration data there is no profile, so null is returned
        }
        return ret;
    }

    @Override
    public void setSipAccountLocal(SipAccountData sipProfileLocal) {
        this.mSipAccountLocal = sipProfileLocal;
    }


    public void setCallID(int callID) {
        this.mCallID = callID;
    }

    public int getCallID() {
        return this.mCallID;
    }

    public void setIsOnHold(boolean isOnHold) {
        this.mIsOnHold = isOnHold;
    }

    public boolean getIsOnHold() {
        return this.mIsOnHold;
    }

    public void setIsMute(boolean isMute) {
        this.mIsMute = isMute;
    }

    public boolean getIsMute() {
        return this.mIsMute;
    }

    public void setCallState(pjsip_inv_state callStateCode) {
        this.mCallStateCode = callStateCode;
    }

    public pjsip_inv_state getCallState() {
        return this.mCallStateCode;
    }

    @Override
    public boolean isCallMuted() {
        boolean ret = false;

        // Outside CONFIRMED the result is false, even when the stored flag is true; isCallOnHold
        // follows the same rule.
        if (mCallStateCode == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            ret = mIsMute;
        }

        return ret;
    }

    @Override
    public boolean isCallOnHold() {
        boolean ret = false;

        if (mCallStateCode == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            ret = mIsOnHold;
        }

        return ret;
    }

    /**
     * Suppose call 3 is tracked and confirmed. An event for call 5 returns false and changes
     * nothing. An event for call 3 is accepted, and once call 3 has left CONFIRMED, events for any
     * call id are accepted again.
     */
    public boolean updateCurrentCallState(pjsip_inv_state callStateCode, int callId) {
        boolean ret = false;

        //if we already have a confirmed call then we need to ignore other calls to make
        //sure that active call stays active
        if (mCallStateCode != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || callId == mCallID) {
            this.mCallStateCode = callStateCode;
            this.mCallID = callId;

            ret = true;
        }

        return ret;
    }

    /**
     * A call is on from the first INVITE state until it is disconnected.
     */
    @Override
    public boolean isCallStateON() {
        return mCallStateCode != pjsip_inv_state.PJSIP_INV_STATE_NULL
                && mCallStateCode != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    /**
     * Sends the digit to the peer; 10 is "*" and 11 is "#", as the DTMF keypad passes them.
     */
    @Override
    public void setDTMF(int code) {
        // Codes 0 to 9 are sent as their digit, 10 as "*" and 11 as "#". Any other value is sent
        // as its decimal text, so 12 becomes "12".
        String digit = code == 10 ? "*" : code == 11 ? "#" : String.valueOf(code);
        SipServiceCommand.sendDTMF(mContext, mSipAccountLocal.getIdUri(), mCallID, digit);
    }

    @Override
    public void makeCall(String calledNumber) {
        this.mDialingAddress = Utility.removeNonBreakingSpaces(calledNumber);

        // The cleaned number is prefixed with "sip:" to form the destination URI for the local
        // account.
        SipServiceCommand.makeCall(mContext, getSipProfileLocal().getIdUri(), "sip:" + mDialingAddress);

        if (UserControlUiCall.getCallbackCall() != null) {
            UserControlUiCall.getCallbackCall().callStatusCalling();
        }
    }

    /* accept an audio call */
    @Override
    public void acceptAudioCall() {
        // An active cellular call is ended before the SIP call is answered.
        if (isGSMCallOn()) {
            endGSMCall();
        }
        HistoryManager.getInstance(mContext).attendIncomingCall();
        stopRinging();
        SipServiceCommand.acceptIncomingCall(mContext, mSipAccountLocal.getIdUri(), mCallID);

    }


    /* end audio	 */
    @Override
    public void endActiveCall() {
        // Setting DUMMY_STATE here stops onCallEnded from sending a second disconnected callback
        // to the UI.
        SipServiceCommand.hangUpActiveCalls(mContext, mSipAccountLocal.getIdUri());
        StateManager.getInstance().setStates(StateManager.callId, StateManager.DUMMY_STATE);
        Log.d(TAG, "endActiveCall() Dialing call ended.");

        if (UserControlUiCall.getCallbackCall() != null) {
            UserControlUiCall.getCallbackCall().callStatusDisconnected();
        }
        stopRingbackTone();
    }
    @Override
    public void rejectIncomingCall() {
        HistoryManager.getInstance(mContext).attendIncomingCall();
        SipServiceCommand.declineIncomingCall(mContext, mSipAccountLocal.getIdUri(), mCallID);
        StateManager.getInstance().setStates(StateManager.callId, SipSession.State.NOT_DEFINED);
        stopRinging();
        // Tells listeners that the call ended and the app is back to READY_TO_CALL.
        Intent iCancel = new Intent("voipcall.action.ONCALLENDED");
        iCancel.putExtra("stateCall", SipSession.State.READY_TO_CALL);
        mContext.sendBroadcast(iCancel);
    }

    @Override
    public boolean holdCall() {
        return holdUnHoldCall(true);
    }

    @Override
    public boolean unHoldCall() {
        return holdUnHoldCall(false);
    }

    public boolean holdUnHoldCall(boolean isHold) {
        boolean ret = false;
        // The command is sent and the flag updated only while CONFIRMED, and the return value
        // reports that. The UI callback is sent held or connected in every state.
        if (mCallStateCode == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            SipServiceCommand.setCallHold(mContext, mSipAccountLocal.getIdUri(), mCallID, isHold);
            this.mIsOnHold = isHold;
            ret = true;
        }

        if (UserControlUiCall.getCallbackCall() != null) {
            if (isHold) {
                UserControlUiCall.getCallbackCall().callStatusHeld();
            } else {
                UserControlUiCall.getCallbackCall().callStatusConnected();
            }
        }
        return ret;
    }

    @Override
    public void muteCall() {
        // Checking the current flag keeps a repeated mute or unmute from sending a duplicate
        // command.
        if (mCallStateCode == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && !isCallMuted()) {
            setIsMute(true);
            SipServiceCommand.setCallMute(mContext, mSipAccountLocal.getIdUri(), mCallID, true);
        }

    }

    @Override
    public void unMuteCall() {
        if (mCallStateCode == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && isCallMuted()) {
            setIsMute(false);
            SipServiceCommand.setCallMute(mContext, mSipAccountLocal.getIdUri(), mCallID, false);
        }
    }

}
