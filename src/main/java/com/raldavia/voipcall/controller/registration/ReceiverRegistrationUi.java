/*
 * Turns registration broadcasts into calls on the CallbackRegistration that
 * UserControlUiRegistration holds in a static field, so the UI reacts through whatever callback it
 * last set. A missing account is handled here directly instead: the receiver shows a short toast
 * and opens RegistrationView. Every other handled action first checks that a callback is set, so
 * events that arrive before the UI sets one, or after it is cleared, are dropped. Actions not
 * listed below are ignored.
 */
package com.raldavia.voipcall.controller.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.ui.registration.RegistrationView;

public class ReceiverRegistrationUi extends BroadcastReceiver {

    private static final String TAG = ReceiverRegistrationUi.class.getName();

    /**
     * Apply constants
     */

    public final static String REGISTRATIONSTATUS = "registrationStatus";
    /**
     * Extra key read only for ACTION_REGISTERFAILED to get the failure text passed to
     * registeringFailed.
     */
    public final static String REGFAILED_ERRORMESSAGE = "errorMessage";

    public final static String ACTION_NOACCOUNTINFO = "voipcall.action.NOACCOUNTINFO";
    public final static String ACTION_NETWORKNOTAVAILABLE = "voipcall.action.NETWORKNOTAVAILABLE";
    public final static String ACTION_CONNECTIONERROR = "voipcall.action.CONNECTIONERROR";
    public final static String ACTION_REGISTERING = "voipcall.action.REGISTERING";
    public final static String ACTION_REGISTERDONE = "voipcall.action.REGISTERDONE";
    public final static String ACTION_REGISTERFAILED = "voipcall.action.REGISTERFAILED";

    public final static int STATUS_CONNECTIONERROR = 101;
    public final static int STATUS_NOTREGISTERED = 102;
    public final static int STATUS_ALREADYREGISTERED = 103;
    public final static int STATUS_REGISTERDONE = 104;
    public final static int STATUS_REGISTERFAILED = 105;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        //handle receiver

        if (ACTION_NOACCOUNTINFO.equals(action)) {

            Toast.makeText(context, context.getText(R.string.no_account_found), Toast.LENGTH_SHORT).show();

            Intent intentRegView = new Intent(context, RegistrationView.class);
            // With CLEAR_TOP, if RegistrationView is already in the task, the activities above it
            // are finished rather than a second copy being stacked on top.
            intentRegView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intentRegView);

        } else if (ACTION_NETWORKNOTAVAILABLE.equals(action)) {

            // Network and connection errors reuse registeringFailed with fixed strings, so the UI
            // has to tell them apart by that text.
            if (UserControlUiRegistration.getCallbackRegistration() != null) {
                UserControlUiRegistration.getCallbackRegistration()
                        .registeringFailed("NETWORKNOTAVAILABLE");
            }
        } else if (ACTION_CONNECTIONERROR.equals(action)) {

            if (UserControlUiRegistration.getCallbackRegistration() != null) {
                UserControlUiRegistration.getCallbackRegistration().registeringFailed("CONNECTIONERROR");
            }
        } else if (ACTION_REGISTERING.equals(action)) {

            if (UserControlUiRegistration.getCallbackRegistration() != null) {
                UserControlUiRegistration.getCallbackRegistration().registering();
            }
        } else if (ACTION_REGISTERDONE.equals(action)) {

            if (UserControlUiRegistration.getCallbackRegistration() != null) {
                UserControlUiRegistration.getCallbackRegistration().registeringDone();
            }
        } else if (ACTION_REGISTERFAILED.equals(action)) {
            if (UserControlUiRegistration.getCallbackRegistration() != null) {
                // Read only once a callback exists; if the broadcast lacks this extra,
                // getStringExtra returns null and registeringFailed receives null.
                String errorMessage = intent.getStringExtra(REGFAILED_ERRORMESSAGE);
                UserControlUiRegistration.getCallbackRegistration().registeringFailed(errorMessage);
            }
        }
    }

}
