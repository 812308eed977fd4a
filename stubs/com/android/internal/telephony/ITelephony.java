/*
 * Compile-time stand-in of the older hidden ITelephony interface, whose endCall() SDK 35 no
 * longer has. At run time the platform's own class is the one loaded.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    boolean endCall() throws RemoteException;
}
