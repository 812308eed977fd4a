package com.raldavia.voipcall.model.call;

import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipErrorCode;
import android.net.sip.SipProfile;
import android.net.sip.SipSession;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.CallEndListner;
import com.raldavia.voipcall.controller.call.StateManager;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.utility.Logger;
import com.raldavia.voipcall.ui.call.InCallView;

/**
 * Reacts to SIP audio call events. It keeps the call state in StateManager under
 * StateManager.callId, drives tones and ringing through CallManager, records history through
 * HistoryManager, and passes status to the static UI callback when one is set. Callbacks run on
 * the SIP service thread; only the in-call screen launch is posted to the main thread.
 */
public class ListenerCall extends SipAudioCall.Listener {
    /**
     * Interface for processing various events from SipManager.
     */

    private static final String TAG = ListenerCall.class.getSimpleName();

   	boolean isProcess = true;

   	Handler handlerTimer;

    private Context mContext;

    public ListenerCall(Context context) {
		mContext = context;
		// A main-looper handler lets onRinging start the in-call activity on the main thread, even
		// though it is invoked on the SIP thread.
		handlerTimer = new Handler(Looper.getMainLooper());
	}

    @Override
    public void onCallBusy(SipAudioCall call) {
    	// A busy event that arrives after the peer has already rung back is ignored. Only a busy
    	// before ring-back tears the call down.
    	if(StateManager.getInstance().getStates(StateManager.callId) != SipSession.State.OUTGOING_CALL_RING_BACK)
    	{
    		/* Log for the call state */
        	Logger.log("onCallBusy state : " + call.toString(), ListenerCall.class);

            /* Set the state to call busy */
            StateManager.getInstance().setStates(StateManager.callId, call.getState());

            /* Notify call busy action */
            Intent intentCallBusy = new Intent("voipcall.action.ONCALLBUSY");
            // Receivers get the raw SIP session state in the stateCall extra.
            intentCallBusy.putExtra("stateCall", call.getState());
            mContext.sendBroadcast(intentCallBusy);

            /* Stop ringbacktone and play busy tone */
            CallManager.getInstance(mContext).stopRingbackTone();
            // The ring-back tone is stopped first so it does not play together with the busy tone.
            CallManager.getInstance(mContext).playBusyTone();

    		/* For updating call end time in call log when call end */
    	    HistoryManager.getInstance(mContext).endCall(0L);

    	    /* Restore to previous setting */
            CallManager.getInstance(mContext).restoreSettings();

            // The superclass is called only after history and settings are handled, and before the
            // active call is cleared.
            super.onCallBusy(call);

            /* Calling service set sip audio call active null */
            if (CallManager.getInstance(mContext).getSipAudioCallActive() != null)
                CallManager.getInstance(mContext).setSipAudioCallActive(null);
    	}
    	else
    	{
    		Logger.log("onCallBusy ignore busy comming after ringing", ListenerCall.class);
    	}
    }

    /**
     * Called when the established call is ended due to error or user's action.
     * This method runs in SIP service thread.
     *
     * public void onCallEnded(SipAudioCall call)
     * Parameters:
     *      call - the call object that carries out the audio call
     */

    public void onCallEnded(SipAudioCall call) {

        /* Log the call state */
    	Logger.log("onCallEnded state : " + call.toString(), ListenerCall.class);

        /* Get stored states to check for local and remote call end */
        int state = StateManager.getInstance().getStates(StateManager.callId);
        // The state was read before any cleanup. A DUMMY_STATE value skips the disconnect callback
        // below, and the stored state is removed only at the very end.
        CallEndListner.getInstance().notifyCallEnded();

        /* Stop call timer and retrive call duration */
        long callDuration = CallManager.getInstance(mContext).stopCallTimer();

        /* For updating call end time in call log when call end */
        HistoryManager.getInstance(mContext).endCall(callDuration);
        // Both ringing and ring-back are stopped because the call can end while still ringing in
        // either direction.
        CallManager.getInstance(mContext).stopRinging();
        CallManager.getInstance(mContext).stopRingbackTone();
        Logger.log("call close", ListenerCall.class);
        // The call object is closed before the UI is told and before the active call reference is
        // cleared.
        call.close();
        Logger.log("call close succuess", ListenerCall.class);

       /* Notify remote end disconnected and ignore local end */
        if (UserControlUiCall.getCallbackCall() != null && state != StateManager.DUMMY_STATE)
            UserControlUiCall.getCallbackCall().callStatusDisconnected(); /*Receive call end*/
        // Cleared so that a later call or error retry does not reuse this peer's address.
        CallManager.getInstance(mContext).setDialingAddress("");
        /* Restore to previous setting */
        CallManager.getInstance(mContext).restoreSettings();

        if (CallManager.getInstance(mContext).getSipAudioCallActive() != null)
            CallManager.getInstance(mContext).setSipAudioCallActive(null);

        /* Remove the callId */
        StateManager.getInstance().removeStates(StateManager.callId);
    }

    /**
     * Called when the call is established.
     * This method runs in SIP service thread.
     *
     * public void onCallEstablished(SipAudioCall call)
     * Parameters:
     *      call - the call object that carries out the audio call
     */
    @Override
    public void onCallEstablished(SipAudioCall call) {

        // The superclass is called first here, unlike most handlers in this class, which call it
        // last.
        super.onCallEstablished(call);

        /* Log for the call state */
        Logger.log("onCallEstablished " + " state : " + call.toString(), ListenerCall.class);

        /* Save state for future use */
        StateManager.getInstance().setStates(StateManager.callId,call.getState());

        /* Stop ringing */
        CallManager.getInstance(mContext).stopRinging();

        /* Stop ringback tone*/
        CallManager.getInstance(mContext).stopRingbackTone();

        /* Record time when call gets connected */
        CallManager.getInstance(mContext).setCallClickTime(System.currentTimeMillis());

        /* Only when the call is not yet marked as in call */
        if (!call.isInCall()) {
            /*  Make sure that the audio for this call is not muted */
            if (call.isMuted()) {
                // toggleMute flips the current state, so it is guarded by isMuted to make sure the
                // call ends up unmuted.
                call.toggleMute();
            }
            // The mute reset and timer start happen only while the call is not yet marked in call,
            // so a call that is already running keeps its timer.
            CallManager.getInstance(mContext).startCallTimer();
        }
        // Audio is started on every establishment, even when the block above is skipped.
        call.startAudio();

        /* Send callback to UI class */
        if (UserControlUiCall.getCallbackCall() != null)
            UserControlUiCall.getCallbackCall().callStatusConnected();

    }

    /**
     * Called when the call is on hold.
     * This method runs in SIP service thread.
     * public void onCallHeld(SipAudioCall call)
     * Parameters:
     *      call - the call object that carries out the audio call
     */
    @Override
    public void onCallHeld(SipAudioCall call) {

        /* Log for the call state */
        Logger.log("onCallHeld state : " + call.toString(), ListenerCall.class);

        /* Save state for future use */
        StateManager.getInstance().setStates(StateManager.callId,call.getState());

        /* Send callback to UI class */
        if (UserControlUiCall.getCallbackCall() != null)
            UserControlUiCall.getCallbackCall().callStatusHeld();

        super.onCallHeld(call);
    }


    /**
     * Voip call on calling this callback from underlying layer
     */
    @Override
    public void onCalling(SipAudioCall call) {

        /* Log for the call state */
        Logger.log("onCallingstate : " + call.toString(), ListenerCall.class);

        /* Save state for future use */
        StateManager.getInstance().setStates(StateManager.callId,call.getState());

        /* Set calling tone and mute function */
        CallManager.getInstance(mContext).setSettings();

        /* Send callback to UI class */
        if (UserControlUiCall.getCallbackCall() != null)
            UserControlUiCall.getCallbackCall().callStatusCalling();
        else
            Log.v(TAG, "onCalling() State=" + call.getState() + " UserControlUiCall.getCallbackCall() is null.");

        super.onCalling(call);
    }

    @Override
    public void onChanged(SipAudioCall call) {
        super.onChanged(call);
    }

    /* Number of consecutive errors used to retry the call */
    private int mCallCount = 0;

    /**
    * Called when an error occurs. This method runs in SIP service thread.
    * public void onError(SipAudioCall call, int errorCode, String errorMessage)
    * public abstract void onError(SipAudioCall call, int errorCode, String errorMessage)
    * Parameters:
    *	call - the call object that carries out the audio call
    *	errorCode - error code of this error
    *	errorMessage - error message
    */
    @Override
    public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        /* Get state to check for error callback */
        int state = StateManager.getInstance().getStates(StateManager.callId);
        // Defaults to the stack's own message. Some codes below replace it with a fixed text.
        String messageForUser = errorMessage;
        boolean isShown = false;
        // The counter is reset only when no retry is made. After a retry that succeeds, the raised
        // count carries over to the errors of the next call.
        mCallCount++;
        // Allows at most two redials: because of the earlier increment, errors 1 and 2 retry and
        // error 3 falls through. A server error, and any state other than outgoing or
        // ready-to-call, never retries.
        if(mCallCount< 3 && errorCode!= SipErrorCode.SERVER_ERROR  && (state == SipSession.State.OUTGOING_CALL || state == SipSession.State.READY_TO_CALL))
        {
            Logger.log("onError() Again making call in error", ListenerCall.class);
            // The redial uses the stored dialing address. Nothing is broadcast or logged to
            // history for the failed attempt.
            CallManager.getInstance(mContext).makeCall( CallManager.getInstance(mContext).getDialingAddress());
        }
        else
        {
            // Reset so the next failure sequence starts with a full retry budget.
            mCallCount = 0;
            Logger.log("onError() ErrorCode=" + errorCode + " errorMessage=" + errorMessage, ListenerCall.class);

            // Codes not listed here keep the stack message with isShown false. INVALID_CREDENTIALS
            // behaves the same way.
            switch (errorCode)
            {
                /* If there is a client error */
                case SipErrorCode.CLIENT_ERROR :
                    messageForUser = "Error : CLIENT_ERROR";
                    break;

                /* If indicates a server error */
                case SipErrorCode.SERVER_ERROR :
                    isShown = true;
                    break;

                /* If the server is not reachable */
                case SipErrorCode.SERVER_UNREACHABLE :
                    isShown = true;
                    break;

                /* If the data connection is lost */
                case SipErrorCode.DATA_CONNECTION_LOST :
                    isShown = true;
                    break;

                /* If there is a socket error */
                case SipErrorCode.SOCKET_ERROR :
                    messageForUser = "Error : SOCKET_ERROR";
                    break;

                /* If client request times out */
                case SipErrorCode.TIME_OUT :
                    isShown = true;
                    break;

                /* If local sip stack has terminated the transaction */
                case SipErrorCode.TRANSACTION_TERMINTED :
                    messageForUser = "Error : TRANSACTION_TERMINTED";
                    break;

                /* If the remote URI is invalid */
                case SipErrorCode.INVALID_REMOTE_URI :
                    messageForUser = "Error : INVALID_REMOTE_URI";
                    isShown = true;
                    break;

                /* If the peer is not reachable */
                case SipErrorCode.PEER_NOT_REACHABLE :
                    isShown = true;
                    break;

                /* If indicates an invalid credential. */
                case SipErrorCode.INVALID_CREDENTIALS:
                    break;

                /* If the operation is still in progress */
                case SipErrorCode.IN_PROGRESS:
                    isShown = true;
                    break;
            }

            /* Send broadcast to indicate error on call */
            Intent intentError = new Intent("voipcall.action.ONERROR");
            intentError.putExtra("errorMessageCall", messageForUser);
            intentError.putExtra("stateCall", call.getState());
            intentError.putExtra("isShown", isShown);
            mContext.sendBroadcast(intentError);

            /* Stop ringback and play call congestion tone on error */
            CallManager.getInstance(mContext).stopRinging();
            CallManager.getInstance(mContext).stopRingbackTone();
            // Ringing and ring-back are stopped first so that only the congestion tone sounds.
            CallManager.getInstance(mContext).playCongestionTone();

            /* Restore devcie settings */
            CallManager.getInstance(mContext).restoreSettings();

            /* Stop timer and retrieve call duration */
            long callDuration = CallManager.getInstance(mContext).stopCallTimer();

            /* For updating call end time in call log when call end */
            HistoryManager.getInstance(mContext).endCall(callDuration);

            // The superclass is called after history is updated and before the active call is
            // cleared.
            super.onError(call, errorCode, errorMessage);

            /* Calling service set sip audio call active null */
            if (CallManager.getInstance(mContext).getSipAudioCallActive() != null)
                CallManager.getInstance(mContext).setSipAudioCallActive(null);
        }
    }

    /**
     * Called when the call object is ready to make another call
     * public void onReadyToCall(SipAudioCall call)
     * Parameters:
     *      call - the call object that carries out the audio call
     */
    @Override
    public void onReadyToCall(SipAudioCall call)
    {
        /* Log for the call state */
    	Logger.log("onReadyToCall :" + call.toString(), ListenerCall.class);

        /* Send call ready state to UI */
        if (UserControlUiCall.getCallbackCall() != null) {
            UserControlUiCall.getCallbackCall().callStatusReady();
        }

        super.onReadyToCall(call);
    }

    /**
     * Called when a new call comes in. This method is
     * triggered for ringing tone and status.
     * This method runs in SIP service thread.
     * public void onRinging(SipAudioCall call, SipProfile caller)
     * Parameters:
     *	call - the call object that carries out the audio call
     *	caller - the profile of the caller
     */
    @Override
    public void onRinging(SipAudioCall call, final SipProfile caller)
    {
        /* Log for the call state */
    	Logger.log("onRinging  state : " + call.toString(), ListenerCall.class);

        /* Save state for future use */
        StateManager.getInstance().setStates(StateManager.callId, call.getState());

        /* Get peer address */
        final String peerAddress = caller.getUserName() + "@" + caller.getSipDomain();
        // The peer address is user@domain, built from the caller profile. It becomes the dialing
        // address read by the in-call screen and by onError retries.
        CallManager.getInstance(mContext).setDialingAddress(peerAddress);

        /* Open the in-call screen on the main thread */
        handlerTimer.post(new Runnable() {
            // The screen opens asynchronously, so the history, settings and ringing steps below
            // may run before it starts.
            @Override
            public void run() {
                Intent intentCallView = new Intent(mContext, InCallView.class);
                // NEW_TASK is required because the activity is started from a context that is not
                // an activity.
                intentCallView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The address is read when the runnable runs, so a change made before then is what
                // the screen shows.
                intentCallView.putExtra("Number", CallManager.getInstance(mContext).getDialingAddress());
                intentCallView.putExtra("Status", mContext.getString(R.string.call_ringing));
                intentCallView.putExtra("isIncominCall", true);
                intentCallView.putExtra("isInBackground", CallManager.getInstance(mContext).isApplicationIsInBackground());
                mContext.startActivity(intentCallView);
            }
        });

        /* Save incoming call in to call log*/
        HistoryManager.getInstance(mContext).takeCallHistory(peerAddress);

        /* Set ringtone and mute function */
        CallManager.getInstance(mContext).setSettings();

        /* Start ring on incoming call */
        CallManager.getInstance(mContext).startRinging();

        /* Send ringing state to UI */
        if (UserControlUiCall.getCallbackCall() != null) {
            UserControlUiCall.getCallbackCall().callRinging();
        }

        super.onRinging(call, caller);
    }

    /**
     * Called when the peer starts to ring on call initiated by the local user.
     *
     * public void onRingingBack(SipAudioCall call)
     * Parameters:
     *      call - the call object that carries out the audio call
     */
    @Override
    public void onRingingBack(SipAudioCall call) {

        /* Log for the call state */
    	Logger.log("onRingingBack() " + call.toString(), ListenerCall.class);

        /* Set the state to ring-back, which onCallBusy checks */
        StateManager.getInstance().setStates(StateManager.callId, call.getState());

        /* Send ring back   call state */
        if (UserControlUiCall.getCallbackCall() != null) {
            UserControlUiCall.getCallbackCall().callStatusRingingBack();
        }
        else
            Log.v(TAG, "onRingingBack() State=" + call.getState()+" UserControlUiCall.getCallbackCall() is null.");

        // The ring-back tone starts whether or not a UI callback is set.
        CallManager.getInstance(mContext).startRingbackTone();

        super.onRingingBack(call);
    }
}
