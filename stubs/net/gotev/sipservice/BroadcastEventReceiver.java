/*
 * Part of the working replacement of net.gotev.sipservice (see SipService).
 */
package net.gotev.sipservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import java.util.ArrayList;

/**
 * Receives the broadcasts that SipService sends and hands each to the matching on* method.
 */
public class BroadcastEventReceiver extends BroadcastReceiver {

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SipService.ACTION_REGISTRATION);
        filter.addAction(SipService.ACTION_INCOMING_CALL);
        filter.addAction(SipService.ACTION_CALL_STATE);
        filter.addAction(SipService.ACTION_CODEC_PRIORITIES);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String accountId = intent.getStringExtra(SipService.EXTRA_ACCOUNT_ID);
        int callId = intent.getIntExtra(SipService.EXTRA_CALL_ID, -1);
        if (SipService.ACTION_REGISTRATION.equals(action)) {
            onRegistration(accountId,
                    (pjsip_status_code) intent.getSerializableExtra(SipService.EXTRA_STATUS));
        } else if (SipService.ACTION_INCOMING_CALL.equals(action)) {
            onIncomingCall(accountId, callId, intent.getStringExtra(SipService.EXTRA_DISPLAY_NAME),
                    intent.getStringExtra(SipService.EXTRA_REMOTE_URI));
        } else if (SipService.ACTION_CALL_STATE.equals(action)) {
            onCallState(accountId, callId,
                    (pjsip_inv_state) intent.getSerializableExtra(SipService.EXTRA_CALL_STATE),
                    intent.getLongExtra(SipService.EXTRA_CONNECT_TIMESTAMP, 0),
                    intent.getBooleanExtra(SipService.EXTRA_HOLD, false),
                    intent.getBooleanExtra(SipService.EXTRA_MUTE, false),
                    (pjsip_status_code) intent.getSerializableExtra(SipService.EXTRA_STATUS));
        } else if (SipService.ACTION_CODEC_PRIORITIES.equals(action)) {
            onReceivedCodecPriorities(
                    (ArrayList<CodecPriority>) intent.getSerializableExtra(SipService.EXTRA_CODECS));
        }
    }

    public void onRegistration(String accountID, pjsip_status_code registrationStateCode) {
    }

    public void onIncomingCall(String accountID, int callID, String displayName, String remoteUri) {
    }

    public void onCallState(String accountID, int callID, pjsip_inv_state callStateCode,
                            long connectTimestamp, boolean isLocalHold, boolean isLocalMute,
                            pjsip_status_code callStatusCode) {
    }

    public void onReceivedCodecPriorities(ArrayList<CodecPriority> codecPriorities) {
    }
}
