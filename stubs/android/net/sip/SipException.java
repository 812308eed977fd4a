/*
 * Stand-in for android.net.sip, which SDK 35 no longer has: it behaves as a device without the
 * SIP API. SipManager.newInstance returns null, so the app runs its PjSIP path and never reaches
 * the members below; those that declare SipException throw it.
 */
package android.net.sip;

public class SipException extends Exception {
    public SipException(String message) {
        super(message);
    }
}
