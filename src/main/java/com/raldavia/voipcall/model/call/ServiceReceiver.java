package com.raldavia.voipcall.model.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * This BroadcastReceiver is fired by phone state
 */

public class ServiceReceiver extends BroadcastReceiver {

    TelephonyManager telephony;
    // The listener of the last broadcast; each broadcast gets a new receiver instance.
    static SipPhoneStateListener phoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast registers a new listener, after the one the last broadcast registered
        // is removed. The field keeps only the latest manager, which is the one onDestroy uses.
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneListener != null) {
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneListener = new SipPhoneStateListener(context);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);


    }

    public void onDestroy() {
        // stop receving call back from phone state listener
        if (telephony != null) {
            telephony.listen(null, PhoneStateListener.LISTEN_NONE);
        }
    }
}
