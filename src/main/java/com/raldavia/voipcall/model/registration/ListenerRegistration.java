/*
 * Turns the platform SIP stack's registration callbacks into app-wide broadcasts and a saved
 * registration status. Each callback logs, then sends one of the REGISTERING, REGISTERDONE or
 * REGISTERFAILED actions through the held context. Success and failure also write true or false
 * through the RegistrationManager singleton, which stores it in shared preferences. On failure the
 * error code is first mapped to a localized message, which goes along as the "errorMessage" extra.
 */
package com.raldavia.voipcall.model.registration;

import android.content.Context;
import android.content.Intent;
import android.net.sip.SipErrorCode;
import android.net.sip.SipRegistrationListener;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.model.utility.Logger;

/**
 * Listener for SIP registration events; stores the registration status and
 * broadcasts the event to the app.
 * 
 */
public class ListenerRegistration implements SipRegistrationListener {
    private final static String TAG = ListenerRegistration.class.getSimpleName();
    // reference to the app context
    private Context mContext;

    /**
     * The context is kept as given and later used for broadcasts, string lookups and fetching the
     * RegistrationManager singleton.
     */
    public ListenerRegistration(Context context) {
        mContext = context;
    }

    @Override
    public void onRegistering(String localProfileUri) {
        Logger.log("onRegistering() localProfileUri=" + localProfileUri, ListenerRegistration.class);

        Intent intentRegistering = new Intent("voipcall.action.REGISTERING");
        mContext.sendBroadcast(intentRegistering);
    }

    @Override
    public void onRegistrationDone(
            String localProfileUri,
            long expiryTime) {

        Logger.log("onRegistrationDone() profileUri=" + localProfileUri, ListenerRegistration.class);

        Intent intentRegistrationDone = new Intent("voipcall.action.REGISTERDONE");
        mContext.sendBroadcast(intentRegistrationDone);

        // getInstance creates the singleton on first use, so this works even if nothing else has
        // touched it yet; the status is written only after the REGISTERDONE broadcast has been
        // sent.
        RegistrationManager.getInstance(mContext).setRegisterStatus(true);
    }

    @Override
    public void onRegistrationFailed(
            String localProfileUri,
            int errorCode,
            String errorMessage) {

        String userMessage = getUserErrorText(errorCode);
        Logger.log("onRegistrationFailed() " + localProfileUri
                + ", errorCode=" + SipErrorCode.toString(errorCode) + " (" + errorCode + ")"
                + ", errorMessage=" + errorMessage + " -> " + userMessage + ".", ListenerRegistration.class);
        
        // On failure the status is cleared before the REGISTERFAILED broadcast goes out, the
        // reverse of the success order.
        RegistrationManager.getInstance(mContext).setRegisterStatus(false);
        
        Intent intentRegistrationFailed = new Intent("voipcall.action.REGISTERFAILED");
        // For any error code not handled in getUserErrorText this extra is an empty string.
        intentRegistrationFailed.putExtra("errorMessage", userMessage); 
        mContext.sendBroadcast(intentRegistrationFailed);
    }
    
    /**
     * Return a user message that defines the error.
     * @param errorCode the error code
     * @return the user message error
     */
    private String getUserErrorText(int errorCode) {
        String message = "";
        // Unlisted codes leave message empty. For example, TIME_OUT yields the timeout text, while
        // INVALID_CREDENTIALS and TRANSACTION_TERMINTED both yield the bad-credentials text.
        switch (errorCode) {
        case SipErrorCode.SERVER_UNREACHABLE: {
            message = mContext.getString(R.string.registration_failed_server_unreachable);
            break;
        }
        case SipErrorCode.PEER_NOT_REACHABLE: {
            message = mContext.getString(R.string.registration_failed_peer_unreachable);
            break;
        }
        case SipErrorCode.INVALID_REMOTE_URI: {
            message = mContext.getString(R.string.registration_failed_bad_uri);
            break;
        }
        case SipErrorCode.SOCKET_ERROR: {
            message = mContext.getString(R.string.registration_failed_socket_error);
            break;
        }
        case SipErrorCode.SERVER_ERROR: {
            message = mContext.getString(R.string.registration_failed_server_error);
            break;
        }
        case SipErrorCode.TIME_OUT: {
            message = mContext.getString(R.string.registration_failed_timeout);
            break;
        }
        case SipErrorCode.INVALID_CREDENTIALS:
        case SipErrorCode.TRANSACTION_TERMINTED: {
            message = mContext.getString(R.string.registration_failed_bad_credentials);
            break;
        }
        }
        return message;
    }
}
