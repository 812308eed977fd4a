package com.raldavia.voipcall.model.call;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipSession;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.call.ReceiverCallUi;
import com.raldavia.voipcall.controller.call.SipClientCall;
import com.raldavia.voipcall.controller.call.StateManager;
import com.raldavia.voipcall.controller.call.UserControlUiCall;
import com.raldavia.voipcall.model.contact.ContactInfo;
import com.raldavia.voipcall.model.history.HistoryManager;
import com.raldavia.voipcall.model.registration.RegistrationInfo;
import com.raldavia.voipcall.model.registration.RegistrationManager;
import com.raldavia.voipcall.model.utility.Utility;
import com.raldavia.voipcall.ui.call.InCallView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.gotev.sipservice.SipAccountData;

/**
 * This class is responsible for getting call related data as well as performing
 * call related operations for outgoing and incoming audio calls.
 *
 */
public class CallManager implements SipClientCall {
    /**
     * Keys in the default shared preferences; PREF_RING_URI holds a URI string and PREF_VIB_URI a
     * boolean.
     */
    public static final String PREF_RING_URI = "RingPrefUri";
    public static final String PREF_VIB_URI = "VibPrefUri";
    /**
     * TAG to be used when logging from this class
     */
    private static final String TAG = CallManager.class.getSimpleName();
    /**
     * Instance of the <code>CallManager</code>
     */
    private static CallManager sCallManager;
    /**
     * <code>MediaPlayer</code> to play audio
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Instance of <code>SipManager</code> class
     */
    private SipManager mSipManager;
    /**
     * Instance of <code>SipProfile</code> class
     */
    private SipProfile mSipProfileLocal;
    /**
     * <code>Context</code> of the application
     */
    protected Context mContext;
    /**
     * Instance of <code>AudioManager</code> class
     */
    protected AudioManager mAudioManager;
    /**
     * Instance of the <code>Handler</code> class
     */
    protected Handler mHandler;
    /**
     * <code>Runnable</code> instance to be posted to the <code>mHandler</code>
     * instance to find call time
     */
    protected Runnable mRunableCallTimer;
    /**
     * Call time in seconds
     */
    protected int mCallTimeInSeconds;
    /**
     * <code>ListenerCall</code> instance to listen for call events
     */
    private ListenerCall mListenerCall;
    /**
     * Instance of the <code>SipAudioCall</code> class used to hold active
     * call's SIP data
     */
    private SipAudioCall mSipAudioCallActive;
    /**
     * Address of the <code>SipProfile</code> to which this device is dialing
     */
    protected String mDialingAddress;
    /**
     * <code>Vibrator</code> to vibrate the device when call comes
     */
    private Vibrator vibrator;
    /**
     * <code>Ringtone<code/> for the incoming calls
     */
    private Ringtone mRingtone;
    /**
     * <code>Receiver</code> to listen for, various call events
     */
    private ReceiverCallUi mReceiverCallUi;
    /**
     * Instance of ToneGenerator used to play ringer back tone
     */
    private ToneGenerator mRingbackTone;
    /**
     * Incoming call handler
     */
    private SipAudioCall mSipAudioCallIncoming;
    /**
     * Use this variable to store "Peer contact displayname" which will have to carry in path. There are several scenarios
     * from where call can start. CallDetails carried in path has no need to handle this.
     */
    private String mPeerAddressCarriedFromContact;

    /**
     * Return's active SipAudioCall
     * @return SipAudioCall
     */
    public SipAudioCall getSipAudioCallActive() {
        return mSipAudioCallActive;
    }

    /**
     * Set SipAudioCall active object
     * @param sipAudioCallActive
     */
    public void setSipAudioCallActive(SipAudioCall sipAudioCallActive) {
        this.mSipAudioCallActive = sipAudioCallActive;
    }

    /**
     * Get SipAddress of the contact for whom call will be initiated.
     * @return String
     */
    @Override
    public String getPeerAddressCarriedFromContact() {
        return mPeerAddressCarriedFromContact;
    }

    /**
     * Set SipAddress of the contact for whom call will be initiated.
     * @param peerAddressCarriedFromContact
     */
    @Override
    public void setPeerAddressCarriedFromContact(String peerAddressCarriedFromContact) {
        this.mPeerAddressCarriedFromContact = peerAddressCarriedFromContact;
    }

    /**
     * Constructor for subclasses
     */
    protected CallManager() {

    }

    /**
     * All the applications which make use of this class should call it with
     * application context as it is a singleton and does not allows null parameter.
     *
     * @param context pass the <code>context</code> parameter
     */
    private CallManager(Context context) {
        this.mContext = context;

        if (getSipManager() == null) {
            setSipManager(SipManager.newInstance(mContext));
        }

        // create filter to register for Call UI broadcasts
        registerUiBroadcastReceiver();

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (mRunableCallTimer == null) {

            // Each tick shows the current count and then increments it, so the first tick shows
            // 00:00:00. It reposts itself every 1000 ms until the callbacks are removed. mHandler
            // is read when the tick runs, so creating the handler after this runnable is fine.
            mRunableCallTimer = new Runnable() {

                @Override
                public void run() {
                    String timeToDisplay = getTimeToDisplay(mCallTimeInSeconds);

                    // notify UI on the call time
                    UserControlUiCall.getCallbackCall().onCallTimeReceived(timeToDisplay);

                    ++mCallTimeInSeconds;
                    mHandler.postDelayed(mRunableCallTimer, 1000);
                }
            };
        }

        // Initialize handler
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    protected boolean isGSMCallOn = false;

    public boolean isGSMCallOn() {
        return isGSMCallOn;
    }

    public void setGSMCallOn(boolean isGSMCallOn) {
        this.isGSMCallOn = isGSMCallOn;
        // When a GSM call ends while the SIP call is still on hold, only the call screen is
        // brought back; the call itself is not resumed.
        if (!isGSMCallOn) {
            if (mSipAudioCallActive != null && mSipAudioCallActive.isOnHold()) {
                Log.d(TAG, "setGSMCallOn(" + isGSMCallOn + ") Launch InCallView.");
                launchInCallView();
            }
        }
    }

    /**
     * Fetch address to which this device is dialing
     */
    public String getDialingAddress() {
        return mDialingAddress;
    }

    /**
     * Set address to which this device is dialing
     *
     * @param dialingAddress pass dialing address to set
     */
    public void setDialingAddress(String dialingAddress) {
        this.mDialingAddress = dialingAddress;
    }

    /**
     * Use this method to get local SIP profile.
     * 1. Find active Sip profile details
     *
     * @return SipProfile SIP profile details
     */
    private SipProfile getSipProfileLocal() {

        // Fetch SIP profile of this device on which call will be originated or
        // receive
        if (mSipProfileLocal != null) {
            return mSipProfileLocal;

        } else {

            return getLastSipProfile();

        }
    }

    /**
     * @return SipProfile
     *         <p>
     *         This method is used to check last successfully registered details in which we save.
     *         As per logic may not get current account active information, in that case get latest
     *         successfully registered account details.
     */
    private SipProfile getLastSipProfile() {
        // Any failure, including missing registration info, is swallowed, and null is returned.
        SipProfile profile = null;
        try {
            RegistrationInfo regInfo = RegistrationManager.getInstance(mContext)
                    .getLastSuccessRegInfo();

            String accName = regInfo.getAccName();
            String accPassword = regInfo.getAccPassword();
            String accDomain = regInfo.getAccDomain();

            SipProfile.Builder builder = new SipProfile.Builder(accName, accDomain);

            builder.setPassword(accPassword);

            profile = builder.build();
        } catch (Exception e) {
        }
        return profile;
    }

    /**
     * Use this method to set local SIP profile
     *
     * @param sipProfileLocal pass local SipProfile
     */
    public void setSipProfileLocal(SipProfile sipProfileLocal) {
        this.mSipProfileLocal = sipProfileLocal;
    }

    public void setSipAccountLocal(SipAccountData sipProfileLocal) {

    }

    /**
     * Get local <code>SipManager</code> instance
     *
     * @return SipManager pass SipManager instance
     */
    public SipManager getSipManager() {
        return mSipManager;
    }

    /**
     * Set local <code>SipManager</code> instance
     *
     * @param sipManager pass SipManager instance
     */
    public void setSipManager(SipManager sipManager) {
        this.mSipManager = sipManager;
    }

    /**
     * Generate the time to display on call screen in format of hh:mm:ss.
     *
     * @param timeInSeconds Call time in seconds which will be display in a
     *                      recognizable format hh:mm:ss.
     * @return String
     */
    protected String getTimeToDisplay(long timeInSeconds) {

        // For 3725 seconds h = 1, m = 2 and s = 5, giving "01:02:05". Each part is zero padded to
        // two digits, but hours of 100 or more print in full, e.g. 360000 seconds gives
        // "100:00:00". The value comes from mCallTimeInSeconds, not from timeInSeconds.
        int h = mCallTimeInSeconds / 3600;
        int m = (mCallTimeInSeconds / 60) % 60;
        int s = mCallTimeInSeconds % 60;

        String hh = "";
        String mm = "";
        String ss = "";

        if (h < 10)
            hh = "0" + h;
        else
            hh = "" + h;

        if (m < 10)
            mm = "0" + m;
        else
            mm = "" + m;

        if (s < 10)
            ss = "0" + s;
        else
            ss = "" + s;

        return hh + ":" + mm + ":" + ss;
    }

    /**
     * @param context pass <code>Context</code> parameter
     * @return CallManager instance
     *         <p>
     *         It returns call manager instance
     */
    public static CallManager getInstance(Context context) {

        // Built with the application context, so the singleton never holds an activity. After
        // releaseCallResources clears sCallManager, the next call builds a new instance.
        if (sCallManager == null) {
            sCallManager = new PjSipCallManager(context.getApplicationContext());
        }
        return sCallManager;
    }

    /**
     * Start ringing on receiving incoming call, first to start vibration if
     * setting is ON then to start raging tone as per current device's ringer
     * volume but respecting Silent mode.
     */
    protected void startRinging() {

        if (isVibrate()) startVibration();

        // Vibration above does not depend on ring volume. With ring volume 0, only the vibration
        // runs. A player that already exists is not restarted, so repeated calls do not stack
        // ringtones.
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
            String tonePath = getRingToneUri();
            try {
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();

                    mMediaPlayer.setDataSource(tonePath);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();

                }
            } catch (Exception e) {
                // fall back to the system ringtone player; the failed player is dropped, so
                // stopRinging does not stop it and the next call builds a new one
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(tonePath));
                mRingtone.play();
            }
        }
    }

    /**
     * Stop ringing and stop the <code>Vibrator</code>
     */
    public void stopRinging() {
        // Every field is null checked and all exceptions are swallowed, so this can run when
        // nothing is ringing. The system vibrator is cancelled even if this class did not start
        // it.
        try {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            v.cancel();

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mRingtone != null) {
                if (mRingtone.isPlaying())
                    mRingtone.stop();
                mRingtone = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Start vibration for incoming call
     */
    private void startVibration() {
        // Vibration starts only when no vibrator is stored, so a running pattern is not restarted.
        if (vibrator == null) {

            vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            // Pattern: no delay, vibrate 1000 ms, pause 2000 ms. Repeat index 0 loops the whole
            // pattern until cancel().
            long[] pattern = {0, 1000, 2000};
            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * Start Ringback tone for outgoing call which provide feedback to user
     * during dialing that outgoing call has been initiated
     */
    protected void startRingbackTone() {
        int streamType;
        int volume;
        // The generator is created once and reused until stopRingbackTone releases it. A reused
        // generator stops its current tone first, so two tones never overlap.
        if (mRingbackTone == null) {
            // Volume is read from the DTMF stream, as a percent of its maximum, but the tone plays
            // on the voice-call stream.
            streamType = AudioManager.STREAM_DTMF;
            volume = mAudioManager.getStreamVolume(streamType) * 100 / mAudioManager.getStreamMaxVolume(streamType);
            mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
        } else {
            mRingbackTone.stopTone();
        }

        mRingbackTone.startTone(ToneGenerator.TONE_CDMA_HIGH_PBX_L);
    }

    /**
     * Stop Ringback tone and stop the Tone generator
     */
    protected void stopRingbackTone() {

        try {
            if (mRingbackTone != null) {
                mRingbackTone.stopTone();
                mRingbackTone.release();
                mRingbackTone = null;
            }
        } catch (Exception e) {
            Log.v(TAG, "stopToneGenerator() " + e.getLocalizedMessage());
        }
    }

    /**
     * Play Busy tone when user from other side is busy
     */
    protected void playBusyTone() {
        int streamType = AudioManager.STREAM_DTMF;
        int volume = mAudioManager.getStreamVolume(streamType) * 100 / mAudioManager.getStreamMaxVolume(streamType);
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
        // Plays for 5000 ms on a new generator, with volume taken from the DTMF stream, and
        // releases the generator after that.
        toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 5000);
        releaseToneGenerator(toneGenerator, 5000);
    }

    /**
     * Play Congestion tone when user from other side is busy
     */
    protected void playCongestionTone() {
        int streamType = AudioManager.STREAM_DTMF;
        int volume = mAudioManager.getStreamVolume(streamType) * 100 / mAudioManager.getStreamMaxVolume(streamType);
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);

        // Plays for 4000 ms on a new generator, with volume taken from the DTMF stream, and
        // releases the generator after that.
        toneGenerator.startTone(ToneGenerator.TONE_SUP_CONGESTION, 4000);
        releaseToneGenerator(toneGenerator, 4000);
    }

    private void releaseToneGenerator(final ToneGenerator toneGenerator, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                toneGenerator.release();
            }
        }, delayMillis);
    }

    /**
     * Use this method to make a call. Call will be made to SIP profile whose SIP
     * address is represented by peerAddress.
     *
     * @param peerAddress Use this parameter to pass the SIP address of the peer
     *                    to which call have to be made. EX. peerAddress =
     *                    xyz.abc@pbx.example in this case xyz.abc is
     *                    SIP addressname of the peer and pbx.example
     *                    is the domain name of the peer.
     */
    @Override
    public void makeCall(String peerAddress) {
        try {
            // Non-breaking spaces are removed before "sip:" is prefixed, so a pasted address still
            // forms a usable URI.
            mDialingAddress = Utility.removeNonBreakingSpaces(peerAddress);
            if (mListenerCall == null)
                mListenerCall = new ListenerCall(mContext);

            // The trailing 30 is the SIP transaction timeout in seconds. If getSipProfileLocal()
            // returns null, getUriString throws and the catch below broadcasts ERRORUNABLETOCALL.
            mSipAudioCallActive = getSipManager().makeAudioCall(getSipProfileLocal().getUriString(), "sip:" + mDialingAddress, mListenerCall, 30);
        } catch (Exception sipExc) {

            sipExc.printStackTrace();
            if (mSipAudioCallActive != null) {
                mSipAudioCallActive.close();
                mSipAudioCallActive = null;
            }

            Intent intentError = new Intent("voipcall.action.ERRORUNABLETOCALL");
            mContext.sendBroadcast(intentError);
        }
    }

    public enum CallType {
        INCOMING, OUTGOING
    }

    /**
     * Takes the incoming call carried by the intent on a background thread
     *
     * @param intent
     */
    protected void takeIncomingCall(final Intent intent) {
        Thread threadTakeCalll = new Thread() {
            public void run() {
                // Initializes calling listener {link ListenerCall} to listen
                // various call-events

                if (mListenerCall == null)
                    mListenerCall = new ListenerCall(mContext);


                SipAudioCall incomingCall = null;
                try {

                    // This runs on its own thread, and the fields below are written from that
                    // thread.
                    incomingCall = mSipManager.takeAudioCall(intent, null);

                    // If a call is already ongoing, the new call is ended and closed, and
                    // mSipAudioCallIncoming keeps its current value.
                    if (isCallStateON()) {

                        // Already in a call: drop the new one

                        incomingCall.endCall();
                        incomingCall.close();

                    } else {

                        mSipAudioCallIncoming = incomingCall;
                        // With true, the listener is called at once with the call's current state,
                        // so no early event is missed.
                        mSipAudioCallIncoming.setListener(mListenerCall, true);
                    }

                } catch (SipException e) {
                    Intent intentError = new Intent("voipcall.action.ERRORUNABLETOTAKECALL");
                    mContext.sendBroadcast(intentError);
                    e.printStackTrace();
                    // Only the call that failed is closed; a stored earlier call is kept.
                    if (incomingCall != null) {
                        incomingCall.close();
                        if (mSipAudioCallIncoming == incomingCall)
                            mSipAudioCallIncoming = null;
                    }
                }
            }
        };

        threadTakeCalll.start();
    }

    /**
     * User can call this method to hold an active call
     */
    @Override
    public boolean holdCall() {
        boolean result = false;

        // Hold is tried only for an in-call, not-held call; 30 is the timeout in seconds. False
        // means either nothing to hold or a failure. Only failures broadcast ERRORUNABLETOHOLD.
        if (mSipAudioCallActive != null && !mSipAudioCallActive.isOnHold() && mSipAudioCallActive.isInCall()) {
            try {
                mSipAudioCallActive.holdCall(30);

                result = true;

            } catch (SipException se) {
                Intent intentError = new Intent("voipcall.action.ERRORUNABLETOHOLD");
                mContext.sendBroadcast(intentError);

                result = false;
                se.printStackTrace();
            }
        }

        return result;
    }

    /**
     * User can call this method to unhold an already on hold call
     */
    @Override
    public boolean unHoldCall() {
        boolean result = false;

        // 30 is the timeout in seconds. False also covers the case of no held call, and that case
        // sends no broadcast.
        if (null != mSipAudioCallActive && mSipAudioCallActive.isOnHold()) {
            try {

                mSipAudioCallActive.continueCall(30);

                result = true;

            } catch (SipException se) {
                Intent intentError = new Intent("voipcall.action.ERRORUNABLETOUNHOLD");
                mContext.sendBroadcast(intentError);
                result = false;
                se.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Use this method to send the DTMF code (i.e. play a DTMF tone for the DTMF code bound to
     * the key)
     *
     * @param code
     */

    @Override
    public void setDTMF(int code) {
        if (mSipAudioCallActive != null) {
            mSipAudioCallActive.sendDtmf(code);

        }
    }

    @Override
    public void muteCall() {
        // toggleMute is called only when the state differs, so muteCall and unMuteCall can be
        // repeated.
        if (mSipAudioCallActive != null && !mSipAudioCallActive.isMuted()) {
            mSipAudioCallActive.toggleMute();

        }
    }

    @Override
    public void unMuteCall() {
        if (mSipAudioCallActive != null && mSipAudioCallActive.isMuted()) {
            mSipAudioCallActive.toggleMute();

        }
    }

    @Override
    public void setSpeakerOn(boolean on) {
        if (mAudioManager != null)
            mAudioManager.setSpeakerphoneOn(on);
    }

    @Override
    public boolean isCallMuted() {
        if (mSipAudioCallActive != null)
            return mSipAudioCallActive.isMuted();
        else return false;
    }

    @Override
    public boolean isCallOnHold() {
        if (mSipAudioCallActive != null)
            return mSipAudioCallActive.isOnHold();
        else return false;
    }

    /**
     * Swapping calls is not supported; this method does nothing.
     *
     * @param callToBeSwapped   Call's <code>SipProfile</code> address to be swapped
     * @param holdForThisActive Another call's SipProfile address
     */
    @Override
    public void swapCall(String callToBeSwapped, String holdForThisActive) {
    }

    /**
     * Use this method to end the ongoing active call
     */
    @Override
    public void endActiveCall() {
        if (mSipAudioCallActive != null) {
            try {
                mSipAudioCallActive.endCall();
                StateManager.getInstance().setStates(StateManager.callId,
                        StateManager.DUMMY_STATE);
                StateManager.getInstance().setStates(StateManager.callId,
                        StateManager.DUMMY_STATE);

            } catch (Exception e) {
                Intent intentError = new Intent("voipcall.action.ERRORUNABLETOENDCALL");
                mContext.sendBroadcast(intentError);
                e.printStackTrace();
            }
        }

        Log.d(TAG, "endActiveCall() Dialing call ended.");

        // The UI is told the call disconnected and the ringback stops even when there is no active
        // call or endCall failed. The active call is cleared in every case.
        if (UserControlUiCall.getCallbackCall() != null)
            UserControlUiCall.getCallbackCall().callStatusDisconnected();

        stopRingbackTone();

        mSipAudioCallActive = null;
    }

    /**
     * Call this method to reject an Incoming call
     */
    @Override
    public void rejectIncomingCall() {

        // The history entry is recorded before the call is ended. ONCALLENDED with READY_TO_CALL
        // is broadcast even when no incoming call exists.
        HistoryManager.getInstance(mContext).attendIncomingCall();

        if (mSipAudioCallIncoming != null) {
            try {

                mSipAudioCallIncoming.endCall();

                StateManager.getInstance().setStates(StateManager.callId,
                        SipSession.State.NOT_DEFINED);

            } catch (SipException e) {
                Intent intentError = new Intent("voipcall.action.ERRORUNABLETOENDCALL");
                mContext.sendBroadcast(intentError);
                e.printStackTrace();
            }
        }

        stopRinging();

        Intent intentCallEnded = new Intent("voipcall.action.ONCALLENDED");
        intentCallEnded.putExtra("stateCall", SipSession.State.READY_TO_CALL);
        mContext.sendBroadcast(intentCallEnded);

        mSipAudioCallIncoming = null;
    }

    /**
     * Use this method to accept an Incoming call
     */
    @Override
    public void acceptAudioCall() {

        // A running GSM call is ended before the SIP call is answered. A failure is reported only
        // through the ACTION_ERRORUNABLETOENDGSMCALL broadcast.
        if (isGSMCallOn()) {
            endGSMCall();

        }

        HistoryManager.getInstance(mContext).attendIncomingCall();

        stopRinging();

        // The incoming call becomes the active call before answering. It stays active even if
        // answerCall fails. Ringing stops first, so the tone never plays over the answered call.
        mSipAudioCallActive = mSipAudioCallIncoming;
        mSipAudioCallIncoming = null;
        if (mSipAudioCallActive != null) {
            try {
                mSipAudioCallActive.answerCall(30);
            } catch (SipException e) {
                Intent intentError = new Intent("voipcall.action.ERRORUNABLETOANSWERCALL");
                mContext.sendBroadcast(intentError);
                e.printStackTrace();
            }
        }

    }

    /**
     * Use this method to release all resources used by this class to perform
     * operations on dialing call
     */
    @Override
    public void releaseCallResources() {
        // The receiver is unregistered first. sCallManager is cleared last, so the next
        // getInstance creates a fresh manager with its own receiver and timer.
        unRegisterUiBroadcastReceiver();

        if (mHandler != null && mRunableCallTimer != null) {
            mHandler.removeCallbacks(mRunableCallTimer);
            mRunableCallTimer = null;
        }

        mHandler = null;

        mAudioManager = null;
        sCallManager = null;
    }

    /**
     * Use this method to register a broadcast receiver which receives various
     * call related broadcasts
     */
    protected void registerUiBroadcastReceiver() {

        // Registers only once per instance. The error actions sent by this class's own methods are
        // in this filter, so ReceiverCallUi receives them.
        if (mReceiverCallUi == null) {

            // create filter to register for call UI broadcasts
            IntentFilter intentFilterCall = new IntentFilter();

            intentFilterCall.addAction("voipcall.action.CALL_NETWORKNOTAVAILABLE");
            intentFilterCall.addAction("voipcall.action.ONCALLBUSY");
            intentFilterCall.addAction("voipcall.action.ONCALLENDED");
            intentFilterCall.addAction("voipcall.action.ONCALLESTABLISHED");
            intentFilterCall.addAction("voipcall.action.ONCALLHELD");
            intentFilterCall.addAction("voipcall.action.ONCALLING");
            intentFilterCall.addAction("voipcall.action.ONCHANGED");
            intentFilterCall.addAction("voipcall.action.ONERROR");
            intentFilterCall.addAction("voipcall.action.ONREADYTOCALL");
            intentFilterCall.addAction("voipcall.action.ONRINGING");
            intentFilterCall.addAction("voipcall.action.ONRINGINGBACK");
            intentFilterCall.addAction("voipcall.action.CALLINGSELF");
            intentFilterCall.addAction("voipcall.action.NOTREGISTERED");
            intentFilterCall.addAction("voipcall.action.ERRORUNABLETOCALL");
            intentFilterCall.addAction("voipcall.action.ERRORUNABLETOTAKECALL");
            intentFilterCall.addAction("voipcall.action.ERRORUNABLETOHOLD");
            intentFilterCall.addAction("voipcall.action.ERRORUNABLETOUNHOLD");
            intentFilterCall.addAction("voipcall.action.ERRORUNABLETOENDCALL");
            intentFilterCall.addAction("voipcall.action.ERRORUNABLETOANSWERCALL");
            intentFilterCall.addAction("voipcall.action.CALLTIME");
            intentFilterCall.addAction("voipcall.action.CALLTIMERSTOP");
            intentFilterCall.addAction("voipcall.action.UPDATEDISPLAYNAME");
            intentFilterCall.addAction("voipcall.action.ACTION_ERRORUNABLETOENDGSMCALL");

            mReceiverCallUi = new ReceiverCallUi();

            mContext.registerReceiver(mReceiverCallUi, intentFilterCall);
        }
    }

    /**
     * Use this method to unregister the receiver registered by
     * {@link #registerUiBroadcastReceiver}
     */
    private void unRegisterUiBroadcastReceiver() {
        if (mReceiverCallUi != null) {
            mContext.unregisterReceiver(mReceiverCallUi);
            mReceiverCallUi = null;
        }
    }

    @Override
    public void volumeDown() {

        if (mAudioManager != null) {

            // INCOMING_CALL is also one of the incoming-call states counted by isCallStateON. In
            // that state the ring stream, which the ringtone plays on, is adjusted; otherwise the
            // voice-call stream is.
            if (mSipAudioCallIncoming != null && SipSession.State.INCOMING_CALL == mSipAudioCallIncoming.getState()) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            } else {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            }
        }

    }

    @Override
    public void volumeUp() {

        if (mAudioManager != null) {

            // Same stream choice as volumeDown.
            if (mSipAudioCallIncoming != null && SipSession.State.INCOMING_CALL == mSipAudioCallIncoming.getState()) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            } else {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            }
        }

    }

    @Override
    public boolean isRingingModeSilent() {
        boolean result = false;
        if (mAudioManager != null) {
            if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                result = true;
        }
        return result;

    }

    /**
     * Set the phone's ringer mode to silent or normal
     */
    @Override
    public void makeSilent(boolean isSilent) {

        if (mAudioManager != null) {

            if (isSilent) {

                try {
                    // Switching to silent can throw on some platform versions; the error is only
                    // printed and the ringer mode stays as it was.
                    mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }

    }

    protected void startCallTimer() {

        mCallTimeInSeconds = 0;
        // The runnable is posted at once, so the first display appears without waiting a second.
        // mHandler and mRunableCallTimer must not be null here; releaseCallResources clears both.
        mHandler.post(mRunableCallTimer);
    }

    /**
     * Only removes pending ticks; the count is kept and broadcast in the "callTime" extra. Because
     * each tick increments after it displays, the value is one more than the last time shown:
     * after 00:00:05 it returns 6. If no tick has run yet it returns 0.
     */
    protected long stopCallTimer() {
        if (mHandler != null) {
            if (mRunableCallTimer != null) {
                mHandler.removeCallbacks(mRunableCallTimer);
            }
        }

        Intent intentCallTimerStop = new Intent("voipcall.action.CALLTIMERSTOP");
        intentCallTimerStop.putExtra("callTime", mCallTimeInSeconds);
        mContext.sendBroadcast(intentCallTimerStop);
        return mCallTimeInSeconds;
    }

    /**
     * Return the current peer ContactInfo form HistoryManager
     *
     * @return ContactInfo
     */
    @Override
    public ContactInfo getPeerContactInfo() {
        ContactInfo peerContactInfo = null;

        if (HistoryManager.getInstance(mContext).getHistoryInfo() != null) {

            String contactId = HistoryManager.getInstance(mContext).getHistoryInfo().getCallContactId();
            String displayName = HistoryManager.getInstance(mContext).getHistoryInfo().getCallCachedName();
            String sipNumber = HistoryManager.getInstance(mContext).getHistoryInfo().getCallSipNumber();

            Uri photoUri = HistoryManager.getInstance(mContext).getPhotoByContactId(contactId);

            peerContactInfo = new ContactInfo();
            peerContactInfo.setContactId(contactId);

            // An empty cached name becomes null, so callers need only a null check. The result is
            // null when there is no history info.
            if ("".equals(displayName)) {
                peerContactInfo.setDisplayName(null);
            } else {
                peerContactInfo.setDisplayName(displayName);
            }
            peerContactInfo.setSipNumber(sipNumber);

            peerContactInfo.setPhotoUri(photoUri);

        }
        return peerContactInfo;
    }

    /**
     * End the ongoing GSM call through the hidden ITelephony interface
     */
    protected void endGSMCall() {

        TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        boolean isCallEnded = true;

        try {

            // getITelephony is looked up on the runtime class of the TelephonyManager and made
            // accessible. Any of the exceptions caught below sends ACTION_ERRORUNABLETOENDGSMCALL.
            Class<?> classTelephony = Class
                    .forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony
                    .getDeclaredMethod("getITelephony");

            methodGetITelephony.setAccessible(true);

            ITelephony telephonyService = (ITelephony) methodGetITelephony
                    .invoke(telephonyManager);

            telephonyService.endCall();

        } catch (ClassNotFoundException e) {
            isCallEnded = false;
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            isCallEnded = false;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            isCallEnded = false;
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            isCallEnded = false;
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            isCallEnded = false;
            e.printStackTrace();
        } catch (RemoteException e) {
            isCallEnded = false;
            e.printStackTrace();
        }

        if (!isCallEnded) {
            Intent intentError = new Intent("voipcall.action.ACTION_ERRORUNABLETOENDGSMCALL");
            mContext.sendBroadcast(intentError);
        }
    }

    /**
     * @return boolean true if the active or incoming call is in a state counted as ongoing
     */
    @Override
    public boolean isCallStateON() {

        boolean isOn = false;

        // session state codes counted as a call in progress
        if (mSipAudioCallActive != null) {
            // A non-null active call decides the result by itself; the incoming call is checked
            // only when there is no active call.
            if (SipSession.State.INCOMING_CALL_ANSWERING == mSipAudioCallActive.getState() || SipSession.State.IN_CALL == mSipAudioCallActive.getState() || SipSession.State.OUTGOING_CALL == mSipAudioCallActive.getState() || SipSession.State.OUTGOING_CALL_RING_BACK == mSipAudioCallActive.getState() || SipSession.State.PINGING == mSipAudioCallActive.getState()) {

                isOn = true;
            }
        } else if (mSipAudioCallIncoming != null && (SipSession.State.INCOMING_CALL_ANSWERING == mSipAudioCallIncoming.getState() || SipSession.State.INCOMING_CALL == mSipAudioCallIncoming.getState())) {
            isOn = true;
        }

        return isOn;
    }

    /**
     * return boolean True If the audio will be routed to the speakerphone if the device supports it;
     * false otherwise.
     */
    @Override
    public boolean isSpeakerModeOn() {
        boolean isSpeakerOn = false;
        if (mAudioManager != null)
            isSpeakerOn = mAudioManager.isSpeakerphoneOn();

        return isSpeakerOn;
    }

    /**
     * @return boolean true if the top task belongs to another package
     */
    public boolean isApplicationIsInBackground() {

        boolean isBackground = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is inspected. An empty list counts as foreground.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            if (!topActivity.getPackageName().equals(mContext.getPackageName())) {
                isBackground = true;
            }
        }

        return isBackground;
    }

    /**
     * Snapshot taken by setSettings and applied by restoreSettings.
     */
    private boolean isSilent, isSpeaker;

    /**
     * Restore speaker and ringer settings saved by setSettings()
     */
    public void restoreSettings() {
        //Restore
        setSpeakerOn(isSpeaker);
        makeSilent(isSilent);

        if (mAudioManager != null) {
            // Audio mode always returns to MODE_NORMAL, whatever was saved.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }

    }

    public void setSettings() {
        //Save
        isSilent = isRingingModeSilent();
        isSpeaker = isSpeakerModeOn();

    }

    /**
     * @return saved silent ringer mode
     */
    public boolean silentStatus() {

        return isSilent;
    }

    private long callTime;

    /**
     * get when user clicks on call
     *
     * @return callTime
     */
    public long getCallClickTime() {
        return callTime;
    }

    /**
     * set when user clicks on call
     *
     * @param currentTimeMillis
     */
    public void setCallClickTime(long currentTimeMillis) {
        callTime = currentTimeMillis;

    }

    /**
     * Bring InCallView to the front showing the calling status
     */
    protected void launchInCallView() {
        Intent intent = new Intent(mContext, InCallView.class);
        // mContext is the application context here, which needs NEW_TASK to start an activity.
        // CLEAR_TOP reuses an existing InCallView instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("Status", mContext.getString(R.string.calling));
        mContext.startActivity(intent);
    }

    /**
     * Get the currently set ringtone URI
     *
     * @return
     */
    public String getRingToneUri() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Without a saved value, the system default ringtone URI is used.
        return prefs.getString(PREF_RING_URI, Settings.System.DEFAULT_RINGTONE_URI.toString());
    }

    /**
     * set the provided ringtone URI as current ringtone URI
     *
     * @param uri
     */
    public void setRingToneUri(String uri) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_RING_URI, uri);
        // commit writes synchronously, so the next getRingToneUri sees the new value.
        editor.commit();
    }

    /**
     * Check whether device should vibrate when a call arrives
     *
     * @return
     */
    public boolean isVibrate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Stored as a boolean under PREF_VIB_URI; vibration is on until turned off.
        return prefs.getBoolean(PREF_VIB_URI, true);
    }

    /**
     * set whether vibrator should be enabled when a call arrives
     *
     * @param status
     */
    public void setVibrate(boolean status) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_VIB_URI, status);
        editor.commit();
    }

    public enum CallNature {
        SINGLELINE, CONFERENCE
    }
}
