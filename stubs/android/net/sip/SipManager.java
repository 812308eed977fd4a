/*
 * Stand-in for android.net.sip, which SDK 35 no longer has: it behaves as a device without the
 * SIP API. SipManager.newInstance returns null, so the app runs its PjSIP path and never reaches
 * the members below; those that declare SipException throw it.
 */
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class SipManager {
    private SipManager() {
    }

    /** Returns null, as on a device without the SIP API. */
    public static SipManager newInstance(Context context) {
        return null;
    }

    private static SipException unsupported() {
        return new SipException("SIP API not supported on this device");
    }

    public boolean isRegistered(String localProfileUri) throws SipException {
        throw unsupported();
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
            SipRegistrationListener listener) throws SipException {
        throw unsupported();
    }

    public void close(String localProfileUri) throws SipException {
        throw unsupported();
    }

    public void unregister(SipProfile localProfile, SipRegistrationListener listener) throws SipException {
        throw unsupported();
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
            throws SipException {
        throw unsupported();
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
            SipAudioCall.Listener listener, int timeout) throws SipException {
        throw unsupported();
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        throw unsupported();
    }
}
