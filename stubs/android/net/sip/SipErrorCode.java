/*
 * Stand-in for android.net.sip, which SDK 35 no longer has: it behaves as a device without the
 * SIP API. SipManager.newInstance returns null, so the app runs its PjSIP path and never reaches
 * the members below; those that declare SipException throw it.
 */
package android.net.sip;

public class SipErrorCode {
    public static final int NO_ERROR = 0;
    public static final int SOCKET_ERROR = -1;
    public static final int SERVER_ERROR = -2;
    public static final int TRANSACTION_TERMINTED = -3;
    public static final int CLIENT_ERROR = -4;
    public static final int TIME_OUT = -5;
    public static final int INVALID_REMOTE_URI = -6;
    public static final int PEER_NOT_REACHABLE = -7;
    public static final int INVALID_CREDENTIALS = -8;
    public static final int IN_PROGRESS = -9;
    public static final int DATA_CONNECTION_LOST = -10;
    public static final int SERVER_UNREACHABLE = -12;

    public static String toString(int errorCode) {
        return "SIP_ERROR_" + errorCode;
    }
}
