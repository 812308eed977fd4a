/*
 * Passes every intent it receives, unfiltered and unchanged, to CallManager.takeIncomingCall,
 * obtaining the manager through the context it was given.
 */
package com.raldavia.voipcall.model.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands received incoming call intents to the CallManager.
 */
public class ReceiverIncomingCall extends BroadcastReceiver {

    @SuppressWarnings("unused")
	private static final String TAG = ReceiverIncomingCall.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        CallManager.getInstance(context).takeIncomingCall(intent);
    }
}
