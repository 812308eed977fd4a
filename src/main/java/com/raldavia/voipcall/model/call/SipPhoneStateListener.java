/*
 * Tracks the phone's cellular call state on behalf of the SIP call. When the phone rings or goes
 * off-hook, the SIP call is held and CallManager records that a GSM call is on; when the phone
 * goes idle, that record is cleared.
 */
package com.raldavia.voipcall.model.call;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class SipPhoneStateListener extends PhoneStateListener {
    @SuppressWarnings("unused")
	private static final String TAG = SipPhoneStateListener.class.getName();
    private Context mContext = null;

    public SipPhoneStateListener(Context context) {

        this.mContext = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                CallManager.getInstance(mContext).setGSMCallOn(false);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                //  hold the sip call
                if (!CallManager.getInstance(mContext).isGSMCallOn()) {
                    CallManager.getInstance(mContext).holdCall();
                }
                CallManager.getInstance(mContext).setGSMCallOn(true);
                break;

            default:
                break;
        }
    }
}
