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

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast registers a new listener. The field keeps only the latest manager, which
        // is the one onDestroy uses.
        SipPhoneStateListener phoneListener = new SipPhoneStateListener(context);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);


    }

    public void onDestroy() {
        // stop receving call back from phone state listener
        if (telephony != null) {
            telephony.listen(null, PhoneStateListener.LISTEN_NONE);
        }
    }
}
