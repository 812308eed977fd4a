package com.raldavia.voipcall.controller.history;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the actions for a call made, taken or attended by the user.
 * None of these actions is handled yet.
 *
 */
public class ReceiverHistoryUi extends BroadcastReceiver {

    /* TAG to identify messages from this class */
    private static final String TAG = ReceiverHistoryUi.class.getName();

    /* This action is broadcasted to indicate that a call is made to broadcast receiver */
    public final static String ACTION_MAKECALL = "voipcall.action.MAKECALL";
    /* This action is broadcasted to indicate that a call is Attended to broadcast receiver */
    public final static String ACTION_ATTENDINCOMINGCALL = "voipcall.action.ATTENDINCOMINGCALL";
    /* This action is broadcasted to indicate that a call is taken to broadcast receiver */
    public final static String ACTION_TAKEINCOMINGCALL = "voipcall.action.TAKEINCOMINGCALL";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The action may be null; calling equals on the constants keeps a null action from
        // throwing.
        String action = intent.getAction();

        // Every recognised action falls into an empty branch, so receiving any of them, or any
        // other action, currently changes nothing.
        if (ACTION_MAKECALL.equals(action)) {

        } else if (ACTION_TAKEINCOMINGCALL.equals(action)) {

        } else if (ACTION_ATTENDINCOMINGCALL.equals(action)) {

        }
    }

}
