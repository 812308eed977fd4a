/*
 * Part of the working replacement of net.gotev.sipservice (see SipService).
 */
package net.gotev.sipservice;

import android.content.Context;

import java.util.ArrayList;

/**
 * The static commands that the app gives the SIP service. Each runs on SipService at once;
 * results come back as broadcasts to BroadcastEventReceiver.
 */
public class SipServiceCommand {

    public static void setAccount(Context context, SipAccountData account) {
        SipService.get(context).setAccount(account);
    }

    public static void removeAccount(Context context, String accountId) {
        SipService.get(context).removeAccount(accountId);
    }

    public static void stop(Context context) {
        SipService.get(context).stop();
    }

    public static void getCodecPriorities(Context context) {
        SipService.get(context).sendCodecPriorities();
    }

    public static void setCodecPriorities(Context context, ArrayList<CodecPriority> codecPriorities) {
        SipService.get(context).setCodecPriorities(codecPriorities);
    }

    public static void makeCall(Context context, String accountId, String numberToCall) {
        SipService.get(context).makeCall(accountId, numberToCall);
    }

    /**
     * In this stub accountId is dropped here and in the other per-call commands below, so callId
     * alone picks the call, unlike the library, which sends both ids to its service.
     */
    public static void acceptIncomingCall(Context context, String accountId, int callId) {
        SipService.get(context).acceptIncomingCall(callId);
    }

    public static void declineIncomingCall(Context context, String accountId, int callId) {
        SipService.get(context).declineIncomingCall(callId);
    }

    public static void hangUpActiveCalls(Context context, String accountId) {
        SipService.get(context).hangUpActiveCalls(accountId);
    }

    public static void setCallHold(Context context, String accountId, int callId, boolean hold) {
        SipService.get(context).setCallHold(callId, hold);
    }

    public static void setCallMute(Context context, String accountId, int callId, boolean mute) {
        SipService.get(context).setCallMute(callId, mute);
    }

    public static void sendDTMF(Context context, String accountId, int callId, String dtmfTone) {
        SipService.get(context).sendDTMF(callId, dtmfTone);
    }
}
