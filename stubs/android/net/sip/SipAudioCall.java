/*
 * Stand-in for android.net.sip, which SDK 35 no longer has: it behaves as a device without the
 * SIP API. SipManager.newInstance returns null, so the app runs its PjSIP path and never reaches
 * the members below; those that declare SipException throw it.
 */
package android.net.sip;

public class SipAudioCall {
    private static SipException unsupported() {
        return new SipException("SIP API not supported on this device");
    }

    public int getState() {
        return 0;
    }

    public boolean isInCall() {
        return false;
    }

    public boolean isOnHold() {
        return false;
    }

    public boolean isMuted() {
        return false;
    }

    public void toggleMute() {
    }

    public void startAudio() {
    }

    public void sendDtmf(int code) {
    }

    public void close() {
    }

    public void setListener(Listener listener, boolean callbackImmediately) {
    }

    public void endCall() throws SipException {
        throw unsupported();
    }

    public void holdCall(int timeout) throws SipException {
        throw unsupported();
    }

    public void continueCall(int timeout) throws SipException {
        throw unsupported();
    }

    public void answerCall(int timeout) throws SipException {
        throw unsupported();
    }

    public static class Listener {
        public void onReadyToCall(SipAudioCall call) {
        }

        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }
}
