/*
 * Base activity that keeps subclass screens in step with account registration and Wi-Fi changes,
 * and handles the results of permission requests made through PermissionsUtil. Each resume reports
 * the current registration state through accountRegister or accountNotRegister. It then sets the
 * activity as the static registration callback and as the Wi-Fi listener. Each pause clears both
 * and drops the registration helper.
 */
package com.raldavia.voipcall.model.utility;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.raldavia.voipcall.R;
import com.raldavia.voipcall.controller.registration.CallbackRegistration;
import com.raldavia.voipcall.controller.registration.UserControlUiRegistration;

public abstract class BaseActivity extends FragmentActivity implements CallbackRegistration,
        WiFiListener.WifiListenerInterface, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = BaseActivity.class.getName();
    private UserControlUiRegistration mUserControlUiRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    protected void onResume() {
        super.onResume();

        // The helper is set to null in onPause, so a new one is built on every resume that follows
        // a pause.
        if (mUserControlUiRegistration == null) {
            mUserControlUiRegistration = new UserControlUiRegistration(this);
        }

        // Each resume calls exactly one of the two abstract hooks, before the callback is
        // registered, so subclasses get the initial state even if no registration event follows.
        if(mUserControlUiRegistration.isAccountRegistered()){
            accountRegister();
        } else {
            accountNotRegister();
        }
        UserControlUiRegistration.setCallbackRegistration(this);
        WiFiListener.getInstance(this).setWifiListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the static callback and the Wi-Fi listener here stops either holder from
        // keeping a reference to this activity while it is paused, so pause and resume must stay
        // paired.
        UserControlUiRegistration.setCallbackRegistration(null);
        mUserControlUiRegistration = null;
        WiFiListener.getInstance(this).setWifiListener(null);

    }

    public abstract void accountRegister();

    public abstract void accountNotRegister();

    /**
     * Empty by default; subclasses override it to react to network changes that arrive while the
     * activity is resumed.
     */
    @Override
    public void onNewConnectedNetwork(boolean isOnExplorerNetwork) {

    }

    /**
     * Callback for permissions request handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult() Request code=" + requestCode + ".");

        // Request codes come from PermissionsUtil: 1 for SIP phone, 2 for call history and 3 for
        // logging, and any other code is ignored. verifyPermissions returns false when the result
        // array is empty, as on a cancelled dialog, or when any single entry is not granted.
        switch (requestCode) {

            case PermissionsUtil.REQUEST_FOR_SIP_PHONE:
                // Verify permissions for SIP phone.
                if (PermissionsUtil.verifyPermissions(permissions, grantResults)) {
                    Log.i(TAG, "onRequestPermissionsResult() Permission SIP phone granted.");

                } else {
                    // A SIP denial has no default handling here; it is passed to
                    // onPermissionsDenied for subclasses to handle.
                    onPermissionsDenied(requestCode, permissions, grantResults);
                }

                break;

            case PermissionsUtil.REQUEST_FOR_CALL_HISTORY:

                // Verify permissions for call history.
                if (PermissionsUtil.verifyPermissions(permissions, grantResults)) {
                    // The contact view exists only in some layouts, so it is shown only when the
                    // current layout contains it.
                    if (findViewById(R.id.contact) != null) {
                        findViewById(R.id.contact).setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(this, "Contact permission denied", Toast.LENGTH_LONG).show();
                    Log.i(TAG, "onRequestPermissionsResult() Permission call history denied!");
                }

                break;

            case PermissionsUtil.REQUEST_FOR_LOGGING:

                // Verify permissions for logging.
                if (PermissionsUtil.verifyPermissions(permissions, grantResults)) {
                    Log.i(TAG, "onRequestPermissionsResult() Permission logging granted.");

                    setLoggingValue(true);
                } else {
                    // Denying storage access switches logging off, because log files are written
                    // to external storage.
                    setLoggingValue(false);
                    Toast.makeText(this, "Storage permission denied", Toast.LENGTH_LONG).show();
                    Log.i(TAG, "onRequestPermissionsResult() Permission logging denied!");
                }

                break;

            default:
                break;

        }

    }

    /**
     * Passes the choice to a newly built UserControlUiRegistration, switches Logger on or off, and
     * syncs the log_value checkbox when the current layout has one.
     */
    private void setLoggingValue(boolean isLogEnable) {
        UserControlUiRegistration mUserControlUiRegistration = null;

        if (mUserControlUiRegistration == null) {
            mUserControlUiRegistration = new UserControlUiRegistration(this);
        }
        mUserControlUiRegistration.setLoggerEnable(isLogEnable);

        // Enabling writes a "Logging enabled" line to the log file; disabling writes a closing
        // line only if a file name is already set.
        Logger.setIsLoggingEnabled(isLogEnable);
        if (findViewById(R.id.log_value) != null) {
            ((CheckBox) findViewById(R.id.log_value)).setChecked(isLogEnable);
        }
    }

    /**
     * No-op hook called only for a denied SIP phone request; subclasses override it to respond.
     */
    protected void onPermissionsDenied(int requestCode, String[] permissions,
                                            int[] grantResults) {


    }

}
